/*
 * Binds a voice message to a key, a progress bar and a time label, which are driven from two
 * sources: the shared VoicePlayer through playerListener, and a media download through
 * VoiceDownloadCallback. bind picks one of three states: the player's current media, a download in
 * progress, or idle. A tap on the key then plays, pauses or starts a download, depending on which
 * state applies. Because rows are reused, every callback first checks with shows() that the cell
 * still displays the media the event is about, and otherwise leaves the views alone.
 */
package com.talnebex.manmamanam.content.android.module.chat.cell.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.DownloadCallback;
import com.talnebex.manmamanam.content.android.DownloadTask;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.chat.widgets.voice.VoicePlayer;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.Media;

import java.io.File;

/**
 * Voice part of a chat bubble. The key plays and pauses the message through VoicePlayer; the bar
 * and the time follow the playback. A message whose file is not on the device yet is downloaded
 * first (to its local path) and then played. A message being sent plays from its recorded file.
 */
public class VoiceChatCell extends LinearLayout implements BindingCell {

    /**
     * Key background colours: green when a tap will play, orange when it will pause, and blue when
     * the file must be downloaded first.
     */
    private static final int PLAY_COLOR = 0xFF43A047;
    private static final int PAUSE_COLOR = 0xFFFB8C00;
    private static final int DOWNLOAD_COLOR = 0xFF1E88E5;

    private TextView playBtn;
    private ProgressBar progressBar;
    private TextView durationTxt;
    private Media media;
    private VoiceDownloadCallback downloadCallback;
    private MediaController mediaController = MediaController.getInstance();

    /**
     * One listener per cell. It is handed to VoicePlayer when this cell starts playback, and taken
     * back on bind when the player holds this cell's media.
     */
    private final VoicePlayer.VoicePlayerListener playerListener = new VoicePlayer.VoicePlayerListener() {
        @Override
        public void onProgress(Media played, int position, int duration) {
            if (shows(played)) {
                progressBar.setMax(duration);
                progressBar.setProgress(position);
                // The bar uses the player's own units, and the label shows position / 1000
                // truncated. For example, position 65400 with duration 120000 puts the bar at
                // 65400 of 120000 and passes 65 to formatTime.
                durationTxt.setText(VoicePlayer.formatTime(position / 1000));
            }
        }

        @Override
        public void onStopped(Media played) {
            if (shows(played))
                showIdle();
        }
    };

    public VoiceChatCell(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.chat_cell_voice, this);
        playBtn = (TextView) findViewById(R.id.voicePlayBtn);
        progressBar = (ProgressBar) findViewById(R.id.voiceProgress);
        durationTxt = (TextView) findViewById(R.id.voiceDuration);

        playBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VoicePlayer player = VoicePlayer.getInstance();
                // Pauses if this media is playing. Otherwise, but only when no download of it is
                // running, it plays a local file or, if there is none and mediaUrl is set, starts
                // a download. A tap while a download runs does nothing.
                if (player.isPlaying(media)) {
                    player.pause();
                    setKey(R.string.voice_play, PLAY_COLOR);
                } else if (mediaController.getDownloadTask(media) == null) {
                    String path = getPlayablePath();
                    if (path != null) {
                        // The key changes to pause only when play returns true; on false it keeps
                        // its earlier look.
                        if (player.play(media, path, playerListener))
                            setKey(R.string.voice_pause, PAUSE_COLOR);
                    } else if (media.mediaUrl != null) {
                        download();
                    }
                }
            }
        });
    }

    @Override
    public void bind(ChatMessage message) {
        media = message.media;
        VoicePlayer player = VoicePlayer.getInstance();
        DownloadTask downloadTask = mediaController.getDownloadTask(media);
        // Rebinding a row to the media the player holds moves the listener to this cell, so
        // progress goes to the row now showing the message.
        if (player.isCurrent(media)) {
            player.setListener(playerListener);
            if (player.isPlaying(media))
                setKey(R.string.voice_pause, PAUSE_COLOR);
            else
                setKey(R.string.voice_play, PLAY_COLOR);
        } else if (downloadTask != null) {
            setKey(R.string.voice_download, DOWNLOAD_COLOR);
            progressBar.setMax(100);
            progressBar.setProgress(downloadTask.getProgress());
            durationTxt.setText(VoicePlayer.formatTime(media.Info.duration));
            // Attaches to a download that is already running, perhaps one started from another
            // row. downloadCallback() reuses this cell's callback when it is for the same media,
            // so rebinding adds no duplicate.
            downloadTask.addDownloadCallback(downloadCallback());
        } else {
            showIdle();
        }
    }

    /**
     * Resets the bar to 0 of 100 and shows the message's full length. The key offers play when a
     * playable file is found and download otherwise.
     */
    private void showIdle() {
        progressBar.setMax(100);
        progressBar.setProgress(0);
        durationTxt.setText(VoicePlayer.formatTime(media.Info.duration));
        if (getPlayablePath() != null)
            setKey(R.string.voice_play, PLAY_COLOR);
        else
            setKey(R.string.voice_download, DOWNLOAD_COLOR);
    }

    private void setKey(int text, int color) {
        playBtn.setText(text);
        playBtn.setBackgroundColor(color);
    }

    /**
     * The downloaded (or, once sent, moved) file at the media's local path; while a recording is
     * being sent, mediaUrl still names the recorded file.
     */
    private String getPlayablePath() {
        // A file in MediaController's store wins over mediaUrl. mediaUrl is used only when it
        // names an existing regular file, and null means there is nothing local to play.
        if (mediaController.existsInFiles(media))
            return ApplicationContext.getInstance().getLocalPath(media);
        if (media.mediaUrl != null && new File(media.mediaUrl).isFile())
            return media.mediaUrl;
        return null;
    }

    private void download() {
        // Prepares the app's directories first, then asks MediaController to fetch the file. The
        // task is looked up after the call; if none is found, the bar stays as it was and no
        // callback is added.
        ApplicationContext.getInstance().prepareDirectories();
        mediaController.loadMediaFileFromServer(getContext(), media, null);
        DownloadTask downloadTask = mediaController.getDownloadTask(media);
        if (downloadTask != null) {
            progressBar.setMax(100);
            progressBar.setProgress(0);
            downloadTask.addDownloadCallback(downloadCallback());
        }
    }

    /**
     * The cell's one callback for the download of its media, made anew only when the cell shows
     * another media, so that binding again during a download adds no second one.
     */
    private VoiceDownloadCallback downloadCallback() {
        // For example, a cell bound to media A during A's download and rebound to A keeps its
        // callback. Rebound to B, it gets a new callback for B, while the old one stays on A's
        // task and ignores its events because shows(A) is now false.
        if (downloadCallback == null || !shows(downloadCallback.downloaded))
            downloadCallback = new VoiceDownloadCallback(media);
        return downloadCallback;
    }

    /**
     * Every check in this cell for stale events goes through this one test, VoicePlayer.sameMedia.
     */
    private boolean shows(Media other) {
        return VoicePlayer.sameMedia(media, other);
    }

    /**
     * Shows the download of one media while this cell still shows it, and plays it when done.
     */
    private class VoiceDownloadCallback implements DownloadCallback {
        /**
         * Fixed when the callback is made, so once the cell is bound to other media, this
         * callback's events no longer touch the views.
         */
        private final Media downloaded;

        VoiceDownloadCallback(Media downloaded) {
            this.downloaded = downloaded;
        }

        @Override
        public void downloadStarted() {
        }

        @Override
        public void downloadProgress(int progress) {
            if (shows(downloaded))
                progressBar.setProgress(progress);
        }

        @Override
        public void downloadCompleted() {
            // When the download ends and the cell still shows it, the cell resets and starts
            // playback at once, so one tap leads from download to play. If no playable path is
            // found, the cell stays idle.
            if (shows(downloaded)) {
                showIdle();
                String path = getPlayablePath();
                if (path != null && VoicePlayer.getInstance().play(media, path, playerListener))
                    setKey(R.string.voice_pause, PAUSE_COLOR);
            }
        }

        @Override
        public void downloadFailed() {
            // Resets to idle; that state shows the download key again when no playable file is
            // found, so the user can tap to try again.
            if (shows(downloaded))
                showIdle();
        }
    }
}
