package com.talnebex.manmamanam.content.common.entity;

import java.util.Date;

/**
 * Day header above the messages of one day. A header made stale by an insert is flagged removed
 * before it leaves the list.
 */
public class ChatDate extends ChatElement {
    public Date date;
    public boolean removed;
}
