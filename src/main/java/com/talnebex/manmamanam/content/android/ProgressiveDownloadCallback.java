/*
 * Drives an optional ProgressBar from download events on a 0 to 100 scale: it resets the bar on
 * start, clamps each progress value, and hides the bar on completion. With a null bar, each event
 * does nothing.
 */
package com.talnebex.manmamanam.content.android;

import android.view.View;
import android.widget.ProgressBar;

public class ProgressiveDownloadCallback implements DownloadCallback {
    ProgressBar progressBar;

    public ProgressiveDownloadCallback(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void downloadStarted() {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setMax(100);
        }
    }

    @Override
    public void downloadProgress(int progress) {
        if (progressBar != null) {
            // Out-of-range values are clamped, so 130 shows as 100 and -5 as 0. Each update also
            // takes the bar out of indeterminate mode.
            if (progress > 100)
                progress = 100;
            else if (progress < 0)
                progress = 0;
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
            progressBar.setMax(100);
        }
    }

    @Override
    public void downloadCompleted() {
        if (progressBar != null) {
            progressBar.setProgress(100);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void downloadFailed() {

    }
}
