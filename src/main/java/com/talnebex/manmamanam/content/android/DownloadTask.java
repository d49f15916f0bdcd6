/*
 * Runs one HTTP GET inside the TransferTask lifecycle on a command pool worker. It reports
 * publishStarted only after a 2xx response, then publishPercent as bytes are written. The boolean
 * result lets TransferTask.onPostExecute choose between downloadCompleted and downloadFailed.
 */
package com.talnebex.manmamanam.content.android;

import android.content.Context;

import com.talnebex.manmamanam.content.common.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies the resource at the given URL into the output stream, which it closes when done. Progress
 * is reported in whole percents when the server sends a length. Callbacks run on the main thread;
 * more can be added while the download runs.
 */
public class DownloadTask extends TransferTask {
    private static final String TAG = "DownloadTask";

    private final OutputStream outputStream;

    public DownloadTask(Context context, OutputStream outputStream, DownloadCallback callback) {
        super(context, callback);
        this.outputStream = outputStream;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // A non-2xx status fails before publishStarted, so the callbacks hear downloadFailed
            // without ever hearing downloadStarted.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "Download failed with HTTP " + code + ": " + urls[0]);
                return false;
            }
            // This is -1 when the server sends no length, and then no percentages are published at
            // all.
            long total = connection.getContentLength();
            in = connection.getInputStream();
            publishStarted();

            byte[] buffer = new byte[8192];
            long done = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked between reads, so a cancel takes effect only after the current read
                // returns.
                if (isCancelled())
                    return false;
                outputStream.write(buffer, 0, read);
                done += read;
                if (total > 0)
                    publishPercent((int) (done * 100 / total));
            }
            outputStream.flush();
            // Set without publishing, so getProgress reads 100 even when no length was sent, but
            // the callbacks hear no final 100.
            progress = 100;
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Download failed: " + urls[0] + " reason: " + e);
            return false;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException ignored) {
            }
            try {
                // Closed on every path, success or failure, so the caller cannot write to the
                // stream afterwards.
                outputStream.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }
    }
}
