/*
 * Turns media-button key events and the actions of the player and download notifications into
 * CallbackCenter notifications, each carrying the Media and, where sent, the Content read from the
 * intent extras. The close action also removes the player notification, and the navigation action
 * builds a NotificationData payload and opens LoginActivity at once through a PendingIntent. Play,
 * pause, stop, backward, forward and download-cancel are all reported through observers, and the
 * receiver holds no state beyond the current broadcast.
 */
package com.talnebex.manmamanam.content.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.talnebex.manmamanam.content.android.module.content.ContentItemFragment;
import com.talnebex.manmamanam.content.android.module.content.MediaPlayerController;
import com.talnebex.manmamanam.content.android.module.login.LoginActivity;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.NotificationData;

public class MusicPlayerReceiver extends BroadcastReceiver {

    /**
     * Both fields are set from the extras of the broadcast being handled and are read only within
     * that same onReceive call.
     */
    Media media;
    Content content;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        //for lock screen
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {

            // Media-button broadcasts that carry no extras are ignored.
            if (extras != null) {
                KeyEvent keyEvent = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);
                // A key event may arrive without a media extra. media is then null, and it is
                // passed as null with each notification in this switch.
                media = (Media) extras.getSerializable("media");

                // Only the key-down half of a press is handled, so one press sends one
                // notification rather than two.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyEvent.getKeyCode()) {
                        // Headset hook and play/pause toggle: they pause the media while it plays
                        // (the media played last when the key carries none) and play it otherwise.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            MediaPlayerController.PlayableMedia playing = media != null ? MediaPlayerController.getInstance().mediaPlayableMediaMap.get(media.MediaId) : MediaPlayerController.getInstance().currentPlayingMedia;
                            CallbackCenter.getInstance().notifyObservers(playing != null && playing.isPlaying() ? CallbackCenter.mediaDidPaused : CallbackCenter.mediaDidPlayed, media);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            CallbackCenter.getInstance().notifyObservers(CallbackCenter.mediaDidStop, media);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            CallbackCenter.getInstance().notifyObservers(CallbackCenter.mediaDidPlayed, media);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            CallbackCenter.getInstance().notifyObservers(CallbackCenter.mediaDidPaused, media);
                            break;
                        default:
                            break;
                    }
                }
            }
            //for notification
        } else if (intent.getAction().equals("com.talnebex.manmamanam.android.musicplayer.play")) {
            // Each notification action reads media and content from the extras. Play, backward and
            // forward pass both to observers, while pause passes only media.
            media = (Media) extras.getSerializable("media");
            content = (Content) extras.getSerializable("content");
            CallbackCenter.getInstance().notifyObservers(CallbackCenter.mediaDidPlayed, media, content);

        } else if (intent.getAction().equals("com.talnebex.manmamanam.android.musicplayer.pause")) {
            media = (Media) extras.getSerializable("media");
            content = (Content) extras.getSerializable("content");
            CallbackCenter.getInstance().notifyObservers(CallbackCenter.mediaDidPaused, media);

        } else if (intent.getAction().equals("com.talnebex.manmamanam.android.musicplayer.close")) {
            media = (Media) extras.getSerializable("media");
            content = (Content) extras.getSerializable("content");

            // Removes the player notification; the navigation branch uses the same id as the
            // notification id and request code.
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(MediaPlayerController.NOTIFICATION_ID);

            // Observers receive the Context as the second argument, after media.
            CallbackCenter.getInstance().notifyObservers(CallbackCenter.mediaDidStop, media, context);

        } else if (intent.getAction().equals("com.talnebex.manmamanam.android.musicplayer.backward")) {
            media = (Media) extras.getSerializable("media");
            content = (Content) extras.getSerializable("content");
            CallbackCenter.getInstance().notifyObservers(CallbackCenter.mediaDidBackward, media, content);

        } else if (intent.getAction().equals("com.talnebex.manmamanam.android.musicplayer.forward")) {
            media = (Media) extras.getSerializable("media");
            content = (Content) extras.getSerializable("content");
            CallbackCenter.getInstance().notifyObservers(CallbackCenter.mediaDidForward, media, content);

        } else if (intent.getAction().equals("com.talnebex.manmamanam.android.musicplayer.navigation")) {
            media = (Media) extras.getSerializable("media");
            content = (Content) extras.getSerializable("content");

            // This builds the payload a tapped player notification carries: typed
            // mediaPlayerNotification, using the player notification id and holding the content,
            // and handed to LoginActivity in the NOTIFICATION_DATA extra.
            NotificationData notificationData = new NotificationData();
            notificationData.typeName="mediaPlayerNotification";
            NotificationData.MediaPlayerActionData mediaPlayerActionData = new NotificationData.MediaPlayerActionData();
            mediaPlayerActionData.content = content;
            notificationData.actionData = mediaPlayerActionData;
            notificationData.id = MediaPlayerController.NOTIFICATION_ID;

            Intent i = new Intent(ApplicationContext.getInstance(), LoginActivity.class);
            // If LoginActivity is already in the task, the activities above it are removed and the
            // existing instance receives this intent through onNewIntent instead of a new one
            // being created.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("FROM_NOTIFICATION", true);
            i.putExtra("NOTIFICATION_DATA", notificationData);
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so
            // the newest content is delivered.
            PendingIntent contentIntent =  PendingIntent.getActivity(ApplicationContext.getInstance(), MediaPlayerController.NOTIFICATION_ID, i, PendingIntent.FLAG_CANCEL_CURRENT);

            try {
                // send() launches the activity immediately from within the receiver; a cancelled
                // PendingIntent is only printed.
                contentIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }

        } else if (intent.getAction().equals(ContentItemFragment.NOTIFY_DOWNLOAD_CLOSE)) {
            // The cancel button of the download notification: the page that started the download
            // reads the media at index 1 and cancels its download.
            media = (Media) extras.getSerializable("media");
            content = (Content) extras.getSerializable("content");
            CallbackCenter.getInstance().notifyObservers(CallbackCenter.cancelDownloadMedia, content, media);
        }
    }
}
