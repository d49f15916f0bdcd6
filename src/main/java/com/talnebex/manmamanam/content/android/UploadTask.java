package com.talnebex.manmamanam.content.android;

import android.content.Context;

import com.talnebex.manmamanam.content.common.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one resource (a bitmap or a file) to an upload slot URL given by the server, as the raw
 * application/octet-stream body of a POST, as RemoteServerManager.upload does; the slot URL
 * itself admits the upload. The resource stays reachable through getResource, so a failed upload can be
 * sent again. Progress and the end of the transfer go to the DownloadCallbacks on the main thread.
 * The mode is the caller's: 1 is an upload that waits for the user, others start on their own.
 */
public abstract class UploadTask<T> extends TransferTask {
    private static final String TAG = "UploadTask";

    private final T resource;
    private int mode;

    public UploadTask(Context context, DownloadCallback callback, T resource) {
        super(context, callback);
        this.resource = resource;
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

    @Override
    protected Boolean doInBackground(String... uploadUris) {
        HttpURLConnection connection = null;
        try {
            publishStarted();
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
                publishPercent((int) ((offset + Math.min(chunk, bytes.length - offset)) * 100L / bytes.length));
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
}
