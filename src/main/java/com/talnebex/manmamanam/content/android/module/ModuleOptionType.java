package com.talnebex.manmamanam.content.android.module;

/**
 * The modules of the app, named by the "Name" attribute of a module entry.
 */
public enum ModuleOptionType {
    LOGIN, CONTENT, CHAT, PROFILE, WALLET
}
