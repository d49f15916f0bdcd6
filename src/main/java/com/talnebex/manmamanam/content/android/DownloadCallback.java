package com.talnebex.manmamanam.content.android;

/**
 * Events of one transfer, reported on the main thread. Uploads report through the same
 * interface. Exactly one of downloadCompleted and downloadFailed ends a transfer; a cancelled
 * transfer ends with downloadFailed.
 */
public interface DownloadCallback {
    void downloadStarted();

    /**
     * Percentage from 0 to 100.
     */
    void downloadProgress(int progress);

    void downloadCompleted();

    void downloadFailed();
}
