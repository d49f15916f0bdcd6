package com.talnebex.manmamanam.content.common.entity;

/**
 * Loader row at the bottom of a chat list, shown while newer messages are loading.
 */
public class ChatBottomOnDemandLoading extends ChatElement {
    public boolean visible;
    public boolean inProgress;
}
