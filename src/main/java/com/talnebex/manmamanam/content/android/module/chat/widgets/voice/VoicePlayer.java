package com.talnebex.manmamanam.content.android.module.chat.widgets.voice;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.logger.Log;

import java.io.IOException;
import java.util.Locale;

/**
 * Plays one voice message of the chat at a time from its local file. The listener (the cell that
 * shows the message) hears the position every 100 ms while it plays, and the stop at the end or
 * when another message starts. A paused message stays loaded and resumes where it was.
 */
public class VoicePlayer {

    public interface VoicePlayerListener {
        void onProgress(Media media, int position, int duration);

        void onStopped(Media media);
    }

    private static final int PROGRESS_INTERVAL = 100;

    private static VoicePlayer instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private Media media;
    private VoicePlayerListener listener;

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                if (listener != null)
                    listener.onProgress(media, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public static synchronized VoicePlayer getInstance() {
        if (instance == null)
            instance = new VoicePlayer();
        return instance;
    }

    /**
     * Stops the playing message and frees the player; the next getInstance makes a new one.
     */
    public static synchronized void releaseVoicePlayer() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean isPlaying(Media media) {
        return isPlaying() && isCurrent(media);
    }

    /**
     * True when media is the loaded message, playing or paused.
     */
    public boolean isCurrent(Media media) {
        return mediaPlayer != null && sameMedia(this.media, media);
    }

    /**
     * Whether other is the voice message known: the same object, or the same MediaId once the
     * server has given one.
     */
    public static boolean sameMedia(Media known, Media other) {
        return known != null && other != null && (known == other || (other.MediaId != 0 && known.MediaId == other.MediaId));
    }

    /**
     * A length in seconds as m:ss in Persian digits.
     */
    public static String formatTime(int seconds) {
        return Utils.persianNumbers(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
    }

    public void setListener(VoicePlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Resumes media when it is the loaded message; otherwise stops the loaded one and plays media
     * from the file at path. Returns false when the file cannot be played.
     */
    public boolean play(Media media, String path, VoicePlayerListener listener) {
        if (!isCurrent(media)) {
            stop();
            MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(path);
                player.prepare();
            } catch (IOException | RuntimeException e) {
                Log.w("VoicePlayer", "Unable to play " + path + ": " + e);
                player.release();
                return false;
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                }
            });
            mediaPlayer = player;
            this.media = media;
        }
        this.listener = listener;
        mediaPlayer.start();
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
        return true;
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * Frees the loaded message, if any, and tells the listener.
     */
    public void stop() {
        handler.removeCallbacks(progressRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            Media stopped = media;
            media = null;
            VoicePlayerListener stoppedListener = listener;
            listener = null;
            if (stoppedListener != null)
                stoppedListener.onStopped(stopped);
        }
    }
}
