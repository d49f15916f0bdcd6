/*
 * Stand-in for Crashlytics (com.crashlytics.android, a crash-reporting service that is not served):
 * keeps the user identifier that crash reports would carry.
 */
package com.crashlytics.android;

public class Crashlytics {

    private static volatile String userIdentifier;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static String getUserIdentifier() {
        return userIdentifier;
    }
}
