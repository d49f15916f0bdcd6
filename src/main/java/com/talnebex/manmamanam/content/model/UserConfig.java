package com.talnebex.manmamanam.content.model;

import com.talnebex.manmamanam.content.common.entity.UserSession;
import com.talnebex.manmamanam.content.common.entity.ZigorServer;

import java.util.List;

/**
 * The state of the logged-in user for the whole process.
 */
public class UserConfig {
    /**
     * Turns on detailed logs and messages meant for developers.
     */
    public static boolean DEBUG_MODE = false;

    /**
     * The current session; null when nobody is logged in.
     */
    public static volatile UserSession currentUserSession;

    /**
     * This device's key, registered with the server at verification.
     */
    public static byte[] CMC;

    public static CacheSettings cacheSettings = new CacheSettings();

    public static ChatSettings chatSettings = new ChatSettings();

    /**
     * Chat servers fetched once after login; null until then.
     */
    public static List<ZigorServer> zigorServers;
}
