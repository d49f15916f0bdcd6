package com.talnebex.manmamanam.content.android;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What DownloadTask and UploadTask share: the DownloadCallbacks (more can be added while the
 * transfer runs) hear on the main thread when the transfer starts, each new whole percent, and
 * how it ends.
 */
public abstract class TransferTask extends CAsyncTask<String, Integer, Boolean> {
    private static final int STARTED = -1;

    private final List<DownloadCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean started;
    protected volatile int progress;

    /**
     * The context is what the callers hand on; the transfer itself needs none.
     */
    protected TransferTask(Context context, DownloadCallback callback) {
        addDownloadCallback(callback);
    }

    public void addDownloadCallback(DownloadCallback callback) {
        if (callback != null && !callbacks.contains(callback))
            callbacks.add(callback);
    }

    public boolean isStarted() {
        return started;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Called on the worker thread when the transfer starts.
     */
    protected void publishStarted() {
        started = true;
        publishProgress(STARTED);
    }

    /**
     * Called on the worker thread; the callbacks hear only a percent that differs from the last.
     */
    protected void publishPercent(int percent) {
        if (percent != progress) {
            progress = percent;
            publishProgress(percent);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        for (DownloadCallback callback : callbacks) {
            if (values[0] == STARTED)
                callback.downloadStarted();
            else
                callback.downloadProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        for (DownloadCallback callback : callbacks) {
            if (success != null && success)
                callback.downloadCompleted();
            else
                callback.downloadFailed();
        }
    }

    @Override
    protected void onCancelled() {
        for (DownloadCallback callback : callbacks)
            callback.downloadFailed();
    }
}
