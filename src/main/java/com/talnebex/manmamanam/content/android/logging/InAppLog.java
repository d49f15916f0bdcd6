package com.talnebex.manmamanam.content.android.logging;

import com.talnebex.manmamanam.content.common.logger.Log;

/**
 * Writes state keys (such as the open chat group) to the application log, so a problem report
 * shows the state the screen was in.
 */
public class InAppLog {
    private static final String TAG = "InAppLog";

    public static void setKey(String key, Object value) {
        Log.i(TAG, key + " = " + value);
    }
}
