package com.talnebex.manmamanam.content.common;

/**
 * Application wide constant switches.
 */
public final class Constants {
    /**
     * Whether the saved login session is written to the preferences encrypted.
     */
    public static final boolean ENCRYPT_SHARED_PREFERENCES = true;
}
