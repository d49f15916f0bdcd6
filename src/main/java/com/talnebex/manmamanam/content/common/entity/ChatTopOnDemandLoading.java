package com.talnebex.manmamanam.content.common.entity;

/**
 * Loader row at the top of a chat list, shown while older messages may exist.
 */
public class ChatTopOnDemandLoading extends ChatElement {
    public boolean visible;
    public boolean inProgress;
}
