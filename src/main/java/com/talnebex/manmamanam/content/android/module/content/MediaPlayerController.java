package com.talnebex.manmamanam.content.android.module.content;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import com.belvotix.core.android.widget.CVideoController;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.MusicPlayerReceiver;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.callback.delegate.CallbackObserver;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.logger.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide player of the audio and video of contents. Every media gets one PlayableMedia,
 * kept by MediaId, so audio goes on playing after its page is gone and the page finds it again.
 * One media plays at a time. While a media is played, notification 111 shows it with backward,
 * play/pause, forward and close buttons; they and the media keys reach MusicPlayerReceiver, whose
 * events come back here.
 */
public class MediaPlayerController implements CallbackObserver
{
    private static final String TAG = "MediaPlayerController";
    public static final int NOTIFICATION_ID = 111;
    /**
     * Forward and backward jump this many milliseconds.
     */
    private static final int SEEK_STEP = 10000;
    private static MediaPlayerController instance;

    public Map<Long, PlayableMedia> mediaPlayableMediaMap = new HashMap<>();
    /**
     * The media played last; once set it is never null again.
     */
    public PlayableMedia currentPlayingMedia;
    private Context context;

    private MediaPlayerController()
    {
        CallbackCenter.getInstance().registerObserver(CallbackCenter.mediaDidPlayed, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.mediaDidPaused, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.mediaDidStop, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.mediaDidForward, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.mediaDidBackward, this);
    }

    public static synchronized MediaPlayerController getInstance()
    {
        if (instance == null)
            instance = new MediaPlayerController();
        return instance;
    }

    /**
     * Registers the media's player, replacing and releasing an earlier player of the same media,
     * and starts preparing it.
     */
    public void init(Context context, PlayableMedia playableMedia)
    {
        this.context = context.getApplicationContext();
        PlayableMedia previous = mediaPlayableMediaMap.put(playableMedia.media.MediaId, playableMedia);
        if (previous != null && previous != playableMedia)
        {
            previous.mediaPlayer.release();
            previous.prepared = false;
            previous.playRequested = false;
        }
        playableMedia.prepare();
    }

    /**
     * Plays the media whose player init registered, pausing any other media first.
     */
    public void play(Media media, MediaPlayer mediaPlayer)
    {
        PlayableMedia playableMedia = mediaPlayableMediaMap.get(media.MediaId);
        if (playableMedia == null)
            return;
        if (currentPlayingMedia != null && currentPlayingMedia != playableMedia && currentPlayingMedia.isPlaying())
            pause(currentPlayingMedia.media);
        currentPlayingMedia = playableMedia;
        playableMedia.startPlayer();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(new ComponentName(context, MusicPlayerReceiver.class));
        showNotification(playableMedia);
    }

    public void pause(Media media)
    {
        PlayableMedia playableMedia = mediaPlayableMediaMap.get(media.MediaId);
        if (playableMedia == null)
            return;
        playableMedia.pausePlayer();
        showNotification(playableMedia);
    }

    /**
     * Pauses and rewinds the media and removes its notification; the player stays usable.
     */
    private void stop(PlayableMedia playableMedia)
    {
        playableMedia.pausePlayer();
        if (playableMedia.prepared)
            playableMedia.mediaPlayer.seekTo(0);
        playableMedia.updateController();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(context, MusicPlayerReceiver.class));
    }

    /**
     * Events of MusicPlayerReceiver. args[0] is the media; the media keys of a headset carry none
     * and act on the media played last.
     */
    @Override
    public void callback(int key, Object... args)
    {
        Media media = args.length > 0 && args[0] instanceof Media ? (Media) args[0] : null;
        PlayableMedia playableMedia = media != null ? mediaPlayableMediaMap.get(media.MediaId) : currentPlayingMedia;
        if (playableMedia == null)
            return;
        if (key == CallbackCenter.mediaDidPlayed)
            play(playableMedia.media, playableMedia.mediaPlayer);
        else if (key == CallbackCenter.mediaDidPaused)
            pause(playableMedia.media);
        else if (key == CallbackCenter.mediaDidStop)
            stop(playableMedia);
        else if (key == CallbackCenter.mediaDidForward)
            playableMedia.seekTo(Math.min(playableMedia.getCurrentPosition() + SEEK_STEP, playableMedia.getDuration()));
        else if (key == CallbackCenter.mediaDidBackward)
            playableMedia.seekTo(Math.max(playableMedia.getCurrentPosition() - SEEK_STEP, 0));
    }

    private void showNotification(PlayableMedia playableMedia)
    {
        boolean playing = playableMedia.isPlaying();
        String title = playableMedia.content != null ? playableMedia.content.Title : "";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_logo_manmamanam)
                .setContentTitle(title)
                .setOngoing(playing)
                .setContentIntent(receiverIntent("navigation", playableMedia))
                .addAction(android.R.drawable.ic_media_rew, "عقب", receiverIntent("backward", playableMedia))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "توقف" : "پخش", receiverIntent(playing ? "pause" : "play", playableMedia))
                .addAction(android.R.drawable.ic_media_ff, "جلو", receiverIntent("forward", playableMedia))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "بستن", receiverIntent("close", playableMedia));
        // The page's featured image, once loaded, becomes the notification's picture.
        Drawable drawable = playableMedia.imageView != null ? MediaController.shownDrawable(playableMedia.imageView) : null;
        if (drawable instanceof BitmapDrawable)
            builder.setLargeIcon(((BitmapDrawable) drawable).getBitmap());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * An explicit broadcast to MusicPlayerReceiver: implicit broadcasts no longer reach receivers
     * of the manifest from Android 8 on.
     */
    private PendingIntent receiverIntent(String action, PlayableMedia playableMedia)
    {
        Intent intent = new Intent("com.talnebex.manmamanam.android.musicplayer." + action, null, context, MusicPlayerReceiver.class);
        intent.putExtra("media", playableMedia.media);
        intent.putExtra("content", playableMedia.content);
        return PendingIntent.getBroadcast(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * One media with its MediaPlayer. The player is prepared from uri in the background; a play
     * asked for before it is ready starts it once ready. The page showing the media supplies the
     * full-screen behaviour.
     */
    public abstract static class PlayableMedia implements CVideoController.MediaPlayerControl
    {
        public Media media;
        public MediaPlayer mediaPlayer;
        Context context;
        CVideoController controller;
        Uri uri;
        ImageView imageView;
        Content content;
        SurfaceHolder surfaceHolder;
        boolean prepared = false;
        boolean playRequested = false;

        public PlayableMedia(Context context, Media media, MediaPlayer mediaPlayer, CVideoController controller, Uri uri, ImageView imageView, Content content, SurfaceHolder surfaceHolder)
        {
            this.context = context;
            this.media = media;
            this.mediaPlayer = mediaPlayer;
            this.controller = controller;
            this.uri = uri;
            this.imageView = imageView;
            this.content = content;
            this.surfaceHolder = surfaceHolder;
        }

        public void setController(CVideoController controller)
        {
            this.controller = controller;
            controller.setMediaPlayer(this);
        }

        public abstract void setFullScreen(boolean isFullScreen);

        void prepare()
        {
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    prepared = true;
                    // A surface made before this player existed gets no surfaceCreated call.
                    if (surfaceHolder != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid())
                        mediaPlayer.setDisplay(surfaceHolder);
                    if (playRequested)
                        mediaPlayer.start();
                    updateController();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    playRequested = false;
                    updateController();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    Log.w(TAG, "Unable to play media " + media.MediaId + ": what=" + what + " extra=" + extra);
                    prepared = false;
                    playRequested = false;
                    updateController();
                    return true;
                }
            });
            try
            {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(context, uri);
                mediaPlayer.prepareAsync();
            } catch (IOException | RuntimeException e)
            {
                Log.w(TAG, "Unable to open media " + uri + ": " + e);
            }
        }

        void startPlayer()
        {
            playRequested = true;
            if (prepared)
                mediaPlayer.start();
            updateController();
        }

        void pausePlayer()
        {
            playRequested = false;
            if (prepared && mediaPlayer.isPlaying())
                mediaPlayer.pause();
            updateController();
        }

        void updateController()
        {
            if (controller != null)
                controller.updatePausePlay();
        }

        /**
         * The controls' play button: goes through the controller so other media pause and the
         * notification follows.
         */
        @Override
        public void start()
        {
            getInstance().play(media, mediaPlayer);
        }

        @Override
        public void pause()
        {
            getInstance().pause(media);
        }

        @Override
        public int getDuration()
        {
            return prepared ? mediaPlayer.getDuration() : 0;
        }

        @Override
        public int getCurrentPosition()
        {
            return prepared ? mediaPlayer.getCurrentPosition() : 0;
        }

        @Override
        public void seekTo(int position)
        {
            if (prepared)
                mediaPlayer.seekTo(position);
        }

        /**
         * True also while a requested play waits for the player to be ready.
         */
        @Override
        public boolean isPlaying()
        {
            return prepared ? mediaPlayer.isPlaying() : playRequested;
        }
    }
}
