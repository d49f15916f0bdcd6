package com.talnebex.manmamanam.content.common.entity;

/**
 * Outcome of asking the server to place a consultation call, with the server's message if any.
 */
public class CallRequestResponse {
    public boolean isSuccessful;
    public String msg;
}
