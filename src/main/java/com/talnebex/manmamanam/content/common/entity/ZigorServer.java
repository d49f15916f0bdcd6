package com.talnebex.manmamanam.content.common.entity;

/**
 * Address of one chat server, as listed by the HTTP server. The chat connects to the first one that
 * answers.
 */
public class ZigorServer extends StandardEntity {
    public String Host;
    public int Port;
}
