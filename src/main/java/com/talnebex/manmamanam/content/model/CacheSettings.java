package com.talnebex.manmamanam.content.model;

/**
 * The user's local cache choices.
 */
public class CacheSettings {
    /**
     * Whether loaded posts are kept in the local database.
     */
    public boolean contentCacheEnabled = true;
}
