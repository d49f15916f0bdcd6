package com.talnebex.manmamanam.content.common.entity;

/**
 * One row of a chat list: a message, a day header, a service message or one of the two loader
 * rows that bracket the list.
 */
public abstract class ChatElement {
}
