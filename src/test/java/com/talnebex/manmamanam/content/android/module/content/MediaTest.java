/*
 * Robolectric tests, run against the test server that ServerTest provides, cover a post's media.
 * They check that audio plays and can be steered from its notification and from media-button
 * broadcasts. They check that audio downloads to local storage, asks for storage permission when
 * needed, and is cancelled from its notification or by leaving the screen. They also check that
 * images load through MediaController's memory, disk and server layers. Each test first logs in
 * with a fresh phone number. The notification and media-key helpers idle the main looper after
 * every broadcast, so the receivers have run before the next assertion. Tests that must act
 * mid-download hold the server's media response with a latch and release it in a finally block.
 */
package com.talnebex.manmamanam.content.android.module.content;

import static com.talnebex.manmamanam.content.android.module.content.ContentItemTest.openPost;
import static com.talnebex.manmamanam.content.android.module.content.ContentItemTest.shownPage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.MusicPlayerReceiver;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

public class MediaTest extends ServerTest {
    /**
     * Media id of the post's audio: it builds the audio URL, keys the player map and names the
     * server response that gets held.
     */
    private static final long AUDIO = 4;

    private static String audioUrl() {
        // The same URL the app requests, so the media info registered for ShadowMediaPlayer and
        // the path from getLocalPath(audio()) match what the app itself uses.
        return server().address() + "media/" + AUDIO;
    }

    private static Notification notification(int id) {
        Context app = ApplicationContext.getInstance();
        // Returns null when nothing is posted under that id, which later assertions rely on to
        // prove a notification was removed.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static void send(PendingIntent intent) throws PendingIntent.CanceledException {
        intent.send();
        // Sending only queues the broadcast on the main looper; idling runs the receiver before
        // the caller asserts on player state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void mediaKey(int keyCode) {
        // Sends the same broadcast a headset or media key would, carrying only a key-down event,
        // then idles the looper for the same reason send does.
        ApplicationContext.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aPostsAudioPlaysUnderTheControlOfItsNotificationAndTheMediaKeys() throws Exception {
        logIn(newPhoneNumber());
        Context app = ApplicationContext.getInstance();
        // Registers the audio's data source with a 60000 ms duration and a 100 ms preparation
        // delay; without this entry the shadow player has no media info for the URL the app plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(audioUrl())), new ShadowMediaPlayer.MediaInfo(60000, 100));
        View page = shownPage(openPost(24));
        View play = page.findViewById(R.id.mediaPlayBtn);
        assertTrue(play.isShown());
        play.performClick();
        // Takes the exact player the click created from MediaPlayerController's map, which is
        // keyed by media id.
        MediaPlayer player = MediaPlayerController.getInstance().mediaPlayableMediaMap.get(AUDIO).mediaPlayer;
        // Preparation is asynchronous, so playback starts only after the looper has run.
        idleUntil(player::isPlaying);
        // The player's bar sits below the action bar.
        assertEquals(page.getResources().getDimensionPixelSize(R.dimen.actionBarSize), page.findViewById(R.id.videoHolder).getPaddingTop());
        Notification playing = notification(111);
        assertEquals("ویتامین\u200cها در بارداری (24)", String.valueOf(playing.extras.getCharSequence(Notification.EXTRA_TITLE)));

        // Its buttons: backward, play/pause, forward, close.
        send(playing.actions[1].actionIntent);
        // Action 1 toggles play/pause; the notification is rebuilt, so its label is read from a
        // fresh notification(111) rather than from the one captured earlier.
        assertFalse(player.isPlaying());
        assertEquals("پخش", notification(111).actions[1].title.toString());
        // The player is paused here, so the position does not drift between the seeks and the sums
        // below are exact, e.g. at = 2000 gives 12000 after forward, then 2000 after backward.
        int at = player.getCurrentPosition();
        send(playing.actions[2].actionIntent);
        assertEquals(at + 10000, player.getCurrentPosition());
        send(playing.actions[0].actionIntent);
        assertEquals(at, player.getCurrentPosition());
        send(notification(111).actions[1].actionIntent);
        assertTrue(player.isPlaying());

        // PLAY_PAUSE toggles whichever state the player is in, while PAUSE and PLAY each force one
        // state.
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player.isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player.isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player.isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player.isPlaying());

        // Close removes the notification, stops the player and leaves its position back at 0.
        send(notification(111).actions[3].actionIntent);
        assertNull(notification(111));
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
    }

    /**
     * Mirrors the post's audio so getLocalPath resolves to the same file the download writes and
     * the cancel tests check for.
     */
    private static Media audio() {
        Media media = new Media();
        media.MediaId = AUDIO;
        media.Type = Media.TYPE_AUDIO;
        media.mediaUrl = audioUrl();
        return media;
    }

    @Test
    public void aDownloadedAudioIsKeptForTheGallery() throws Exception {
        logIn(newPhoneNumber());
        // With storage permissions already granted, the tap downloads straight away instead of
        // asking for them, as the next test shows.
        shadowOf(ApplicationContext.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View page = shownPage(openPost(24));
        page.findViewById(R.id.mediaDownloadBtn).performClick();
        // The download layout is hidden once the download has finished.
        idleUntil(() -> page.findViewById(R.id.mediaDownloadLayout).getVisibility() == View.GONE);

        File saved = new File(ApplicationContext.getInstance().getLocalPath(audio()));
        // The saved file must match the test server's bytes exactly, so a truncated or partial
        // write fails here.
        assertArrayEquals(served(AUDIO), Files.readAllBytes(saved.toPath()));
        // Notification 100 is the one shown while downloading; after completion it must be gone.
        assertNull(notification(100));
        // The app must announce the file to the media scanner; get() throws when no such broadcast
        // was sent, failing the test.
        Intent scan = shadowOf(ApplicationContext.getInstance()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        assertEquals(Uri.fromFile(saved), scan.getData());
    }

    @Test
    public void withoutStorageAccessTheDownloadAsksForIt() {
        logIn(newPhoneNumber());
        ContentItemViewPagerActivity activity = openPost(24);
        View page = shownPage(activity);
        page.findViewById(R.id.mediaDownloadBtn).performClick();
        // With no permission granted, the first tap only requests the storage permissions and
        // downloads nothing.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(ApplicationContext.STORAGE_PERMISSIONS, request.requestedPermissions);

        // Once refused, a tap explains where to grant it.
        for (String permission : ApplicationContext.STORAGE_PERMISSIONS)
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        // With the rationale flag set, the tap shows the explanatory dialog instead of starting
        // anything, so the download button stays and no notification appears.
        page.findViewById(R.id.mediaDownloadBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(page.getContext().getString(R.string.PermissionNoStorage),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(page.findViewById(R.id.mediaDownloadBtn).isShown());
        assertNull(notification(100));

        // Granted, the download starts.
        shadowOf(ApplicationContext.getInstance()).grantPermissions(ApplicationContext.STORAGE_PERMISSIONS);
        // Replays the system's answer for the recorded request; each 0 is
        // PackageManager.PERMISSION_GRANTED, one per requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        idleUntil(() -> page.findViewById(R.id.mediaDownloadLayout).getVisibility() == View.GONE);
    }

    @Test
    public void theDownloadNotificationCancelsTheDownload() throws Exception {
        logIn(newPhoneNumber());
        Context app = ApplicationContext.getInstance();
        shadowOf(ApplicationContext.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContentItemViewPagerActivity activity = openPost(24);
        View page = shownPage(activity);
        // An earlier download's notification, for another media.
        Media earlier = audio();
        // An id other than AUDIO, so the notification started below belongs to another media while
        // this post's audio downloads.
        earlier.MediaId = 5;
        ViewPager pager = (ViewPager) activity.findViewById(R.id.contentItemViewPager);
        ((ContentItemFragment) ((ContentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())).startDownloadNotification(new Content(), earlier);
        // The server withholds the rest of the audio until the latch is counted down, keeping the
        // download in progress while the test acts on it.
        CountDownLatch rest = server().holdMedia(AUDIO);
        try {
            page.findViewById(R.id.mediaDownloadBtn).performClick();
            // Waits until both the notification and the in-page cancel button show that the
            // download is running.
            idleUntil(() -> notification(100) != null && page.findViewById(R.id.mediaCancelDownloadBtn).isShown());
            // The close button of the notification.
            send(PendingIntent.getBroadcast(app, 0, new Intent(ContentItemFragment.NOTIFY_DOWNLOAD_CLOSE, null, app, MusicPlayerReceiver.class),
                    PendingIntent.FLAG_NO_CREATE));
        } finally {
            // Released in finally so the held server response is freed even when a wait or send
            // above fails.
            rest.countDown();
        }
        // The cancelled download restores the download button, shows the error toast, removes its
        // notification and leaves no partial file behind.
        idleUntil(() -> page.findViewById(R.id.mediaDownloadBtn).isShown());
        assertEquals("خطا در دریافت فایل", ShadowToast.getTextOfLatestToast());
        assertFalse(page.findViewById(R.id.mediaCancelDownloadBtn).isShown());
        assertNull(notification(100));
        assertFalse(new File(ApplicationContext.getInstance().getLocalPath(audio())).exists());
    }

    @Test
    public void leavingDuringADownloadAsksFirstThenCancelsIt() {
        logIn(newPhoneNumber());
        shadowOf(ApplicationContext.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContentItemViewPagerActivity activity = openPost(24);
        View page = shownPage(activity);
        CountDownLatch rest = server().holdMedia(AUDIO);
        try {
            page.findViewById(R.id.mediaDownloadBtn).performClick();
            idleUntil(() -> page.findViewById(R.id.mediaCancelDownloadBtn).isShown());
            // A back press during a download asks first: No keeps the activity open, and Ok
            // finishes it and cancels the download.
            activity.onBackPressed();
            ShadowDialog.getLatestDialog().findViewById(R.id.txtNo).performClick();
            assertFalse(activity.isFinishing());
            activity.onBackPressed();
            ShadowDialog.getLatestDialog().findViewById(R.id.txtOk).performClick();
            assertTrue(activity.isFinishing());
        } finally {
            rest.countDown();
        }
        // The cancelled transfer ends only after the latch is released, so the test waits for its
        // error toast before checking the file.
        idleUntil(() -> "خطا در دریافت فایل".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(ApplicationContext.getInstance().getLocalPath(audio())).exists());
    }

    @Test
    public void imagesComeFromTheServerOnceThenFromMemoryOrDisk() throws Exception {
        logIn(newPhoneNumber());
        MediaController images = MediaController.getInstance();
        // Emptying the memory cache forces the first load to fetch from the server.
        images.releaseAll();
        ImageView image = (ImageView) shownPage(openPost(3)).findViewById(R.id.image);
        // A TransitionDrawable marks an image faded in after loading, while a memory hit shows a
        // plain BitmapDrawable, as checked below.
        idleUntil(() -> image.getDrawable() instanceof TransitionDrawable);
        // Describes the post's featured image only to compute its disk cache path.
        Media featured = new Media();
        featured.MediaId = 1;
        featured.Type = Media.TYPE_IMAGE;
        featured.mediaUrl = server().address() + "media/1";
        File cached = new File(images.getMediaCachePath(featured));
        assertArrayEquals(served(featured.MediaId), Files.readAllBytes(cached.toPath()));

        // Held in memory, the image shows at once.
        ImageView again = (ImageView) shownPage(openPost(3)).findViewById(R.id.image);
        assertTrue(again.getDrawable() instanceof BitmapDrawable);

        // Without it in memory, the file on disk is read: here a larger picture put in its place.
        images.releaseAll();
        // A 32x32 PNG overwrites the cached bytes, so an intrinsic width of 32 shows the page drew
        // what it read from disk.
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(picture, "png", cached);
        ImageView fromDisk = (ImageView) shownPage(openPost(3)).findViewById(R.id.image);
        // Another view of the same media (a page icon, a related row) may read the file first and
        // keep it in memory; the page then shows it without a fade.
        idleUntil(() -> fromDisk.getDrawable() != null && MediaController.shownDrawable(fromDisk).getIntrinsicWidth() == 32);
    }

    @Test
    public void aPictureStillDownloadingReachesEveryViewOfItsVariantOnceWhole() throws Exception {
        logIn(newPhoneNumber());
        MediaController images = MediaController.getInstance();
        images.releaseAll();
        Media full = new Media();
        full.MediaId = 1;
        full.Type = Media.TYPE_IMAGE;
        full.mediaUrl = server().address() + "media/1";
        // Both the full picture and its thumbnail variant are deleted from disk so each must be
        // downloaded.
        new File(images.getMediaCachePath(full)).delete();
        new File(images.getMediaCachePath(images.cloneThumbnailMedia(full))).delete();
        Context app = ApplicationContext.getInstance();
        ImageView first = new ImageView(app), second = new ImageView(app), thumbnail = new ImageView(app);
        // Holds the full picture's response midway, leaving a partly written download.
        CountDownLatch rest = server().holdMedia(1);
        try {
            images.loadImage(first, full);
            // Progress above zero means part of the picture has arrived and the download is still
            // open.
            idleUntil(() -> images.getDownloadTask(full).getProgress() > 0);
            // A second view of the half-written picture waits for it, and a thumbnail finished
            // meanwhile leaves both waiting.
            images.loadImage(second, full);
            images.loadThumbnail(thumbnail, full);
            idleUntil(() -> thumbnail.getDrawable() instanceof TransitionDrawable);
            // The second view must not read the half-written file; it stays empty even after the
            // separate thumbnail finished.
            assertNull(second.getDrawable());
        } finally {
            rest.countDown();
        }
        // Once the rest is served, both views of the full picture receive it and fade it in.
        idleUntil(() -> first.getDrawable() instanceof TransitionDrawable && second.getDrawable() instanceof TransitionDrawable);
    }
}
