package com.talnebex.manmamanam.content.android;

import android.content.Context;

import com.talnebex.manmamanam.content.common.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends one resource (a bitmap or a file) to an upload slot URL given by the server, as the raw
 * application/octet-stream body of a POST, as RemoteServerManager.upload does; the slot URL
 * itself admits the upload. The resource stays reachable through getResource, so a failed upload can be
 * sent again. Progress and the end of the transfer go to the DownloadCallbacks on the main thread.
 * The mode is the caller's: 1 is an upload that waits for the user, others start on their own.
 */
public abstract class UploadTask<T> extends CAsyncTask<String, Integer, Boolean> {
    private static final String TAG = "UploadTask";
    private static final int STARTED = -1;

    protected final Context context;
    private final T resource;
    private final List<DownloadCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean started;
    private volatile int progress;
    private int mode;

    public UploadTask(Context context, DownloadCallback callback, T resource) {
        this.context = context;
        this.resource = resource;
        addDownloadCallback(callback);
    }

    /**
     * The bytes that go out, read from the resource on the worker thread.
     */
    protected abstract byte[] getBytes() throws IOException;

    public T getResource() {
        return resource;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public boolean isStarted() {
        return started;
    }

    public int getProgress() {
        return progress;
    }

    public void addDownloadCallback(DownloadCallback callback) {
        if (callback != null && !callbacks.contains(callback))
            callbacks.add(callback);
    }

    @Override
    protected Boolean doInBackground(String... uploadUris) {
        HttpURLConnection connection = null;
        try {
            started = true;
            publishProgress(STARTED);
            byte[] bytes = getBytes();

            connection = (HttpURLConnection) new URL(uploadUris[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(bytes.length);

            OutputStream out = connection.getOutputStream();
            int chunk = 8192;
            for (int offset = 0; offset < bytes.length; offset += chunk) {
                if (isCancelled()) {
                    out.close();
                    return false;
                }
                out.write(bytes, offset, Math.min(chunk, bytes.length - offset));
                int percent = (int) ((offset + Math.min(chunk, bytes.length - offset)) * 100L / bytes.length);
                if (percent != progress) {
                    progress = percent;
                    publishProgress(percent);
                }
            }
            out.close();

            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null)
                in.close();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "Upload failed with HTTP " + code + ": " + uploadUris[0]);
                return false;
            }
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Upload failed: " + uploadUris[0] + " reason: " + e);
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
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
