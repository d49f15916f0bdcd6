package com.talnebex.manmamanam.content.model;

/**
 * The user's chat choices.
 */
public class ChatSettings {
    public boolean isAutoScrollEnable = true;
    public boolean isAutoDownloadEnabled = false;
}
