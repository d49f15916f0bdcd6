/*
 * Drives a real single chat screen against the test server while a raw ChatClient logged in as the
 * peer plays the other side. Each test logs in the peer and then a second user; the peer's replies
 * are addressed to that second user, who is the one the screen chats as. Outgoing media is checked
 * where it lands: the raw client awaits the NewMessage packet, and served() returns the stored
 * bytes. Incoming media goes the other way: sendMedia uploads and announces it, awaitMedia waits
 * for the app to fetch its address, and cellOfLast finds the bubble's view. The HTTP server
 * address is set globally through HttpQueryBuilder, so a test that points it at an unreachable
 * address sets it back before going on.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.DownloadTask;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.chat.cell.view.ImageChatCell;
import com.talnebex.manmamanam.content.android.module.chat.cell.view.VoiceChatCell;
import com.talnebex.manmamanam.content.android.module.chat.cell.view.single.IncomingSingleChatCell;
import com.talnebex.manmamanam.content.android.module.chat.cell.view.single.OutgoingSingleChatCell;
import com.talnebex.manmamanam.content.android.module.chat.widgets.EmojiV2;
import com.talnebex.manmamanam.content.android.module.chat.widgets.voice.VoicePlayer;
import com.talnebex.manmamanam.content.android.module.photo.ImageViewDialog;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.entity.ChatElement;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.common.entity.MediaUploadSlot;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpQueryBuilder;
import com.talnebex.manmamanam.content.model.server.cloud.http.RemoteServerManager;
import com.talnebex.manmamanam.content.model.server.cloud.socket.PacketMessage;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.RequestMessage;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.ResponseMessage;
import com.talnebex.manmamanam.content.service.ChatService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Images, voice messages and the emoji panel, in a single chat between the app and a second user
 * on a raw chat connection.
 */
public class ChatMediaTest extends ChatScreens {

    /** The app's single chat with peer, once its (empty) history has loaded. */
    static SingleChatActivity openChat(LoginResponse peer) {
        // Delegates to SingleChatTest.openChat, passing the server's own record of the peer rather
        // than the login response.
        return SingleChatTest.openChat(server().user(peer.UserId));
    }

    /**
     * Walks backwards from the end of the list, skipping elements that are not ChatMessage.
     * Returns null on an empty list or when no element is a message, which the permission test
     * relies on to show that nothing was sent.
     */
    static ChatMessage lastMessage(ChatActivity<?> chat) {
        for (int i = chat.chatMessages.size() - 1; i >= 0; i--) {
            ChatElement element = chat.chatMessages.get(i);
            if (element instanceof ChatMessage)
                return (ChatMessage) element;
        }
        return null;
    }

    /** The view of the type in the bubble of the latest message, scrolled into view. */
    static <V extends View> V cellOfLast(ChatActivity<?> chat, Class<? extends View> bubble, Class<V> type) {
        // Scrolls so the latest message's row is laid out, then idles the main looper so the
        // adapter binds it. find searches depth first and returns the first match.
        chat.chatListView.getLayoutManager().scrollToPosition(chat.chatMessages.indexOf(lastMessage(chat)));
        shadowOf(Looper.getMainLooper()).idle();
        return find(find(chat.chatListView, bubble), type);
    }

    /**
     * new BufferedImage starts with all pixels zero, so this is an all-black JPEG of the given
     * size, for example 2000 by 1000 to exercise scaling on send.
     */
    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The bytes go to a fresh upload slot, and the other user sends them to the app's user as a message. */
    static long sendMedia(ChatClient other, LoginResponse from, LoginResponse to, int type, byte[] bytes) throws Exception {
        // The slot comes from the app's ChatService, but the upload is a direct HTTP call. A null
        // result fails the test before any message is sent.
        MediaUploadSlot slot = ApplicationContext.getInstance().getService(ChatService.class).getUploadUri(type);
        assertNotNull(new RemoteServerManager().upload(slot.uploadUri, bytes));
        // Peer type 1 addresses a single chat with the user whose id is given; the group helpers
        // in ChatScreens use type 2.
        RequestMessage.SendMessage send = messageFrom(from, peer(1, to.UserId));
        send.message.media = new PacketMessage.Attachment();
        send.message.media.id = slot.media.MediaId;
        send.message.media.guid = Util.toHex(slot.media.mGUID);
        send.message.media.type = type;
        // Width, height and duration are fixed values written into the packet, whatever the bytes
        // hold.
        send.message.media.width = 400;
        send.message.media.height = 300;
        send.message.media.duration = 2;
        other.send(send);
        // The id is returned so awaitMedia can tell this message from earlier media in the same
        // chat.
        return slot.media.MediaId;
    }

    /** Waits until the received media message's address has been fetched. */
    static void awaitMedia(ChatActivity<?> chat, long mediaId) {
        // All three checks are needed: the last element may be an earlier or text message, and the
        // media record may exist before its address has been fetched.
        idleUntil(() -> lastMessage(chat).media != null && lastMessage(chat).media.MediaId == mediaId && lastMessage(chat).media.mediaUrl != null);
    }

    /** Taps a button of the attachment sheet. */
    static void attach(ChatActivity<?> chat, int button) {
        // The sheet opens as the latest dialog, and its buttons are found by a tag equal to their
        // label string, so button is a string resource id.
        chat.attachBtn.performClick();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(chat.getString(button)).performClick();
    }

    @Test
    public void anImageGoesBothWaysIsSavedAndOpensInTheViewer() throws Exception {
        LoginResponse peer = logIn(newPhoneNumber());
        LoginResponse me = logIn(newPhoneNumber());
        // Storage is granted before the screen opens, so the gallery pick starts the picker
        // instead of asking for permission (code 5, as in the permission test).
        shadowOf(ApplicationContext.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SingleChatActivity chat = openChat(peer);
        long replyMedia;
        try (ChatClient other = connectChat(peer)) {
            // A picture from the gallery goes out at most 1500 px wide.
            attach(chat, R.string.ChatGallery);
            // The gallery button starts an activity for result. The test answers it with a file
            // URI instead of a real picker.
            ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
            File picture = new File(ApplicationContext.getInstance().getCacheDir(), "picked.jpg");
            Files.write(picture.toPath(), jpeg(2000, 1000));
            shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            ChatMessage sent = lastMessage(chat);
            idleUntil(() -> sent.messageStatus == ChatMessage.Status.SENT);
            PacketMessage.Attachment received = other.await("NewMessage", ResponseMessage.NewMessage.class).message.media;
            // Type 1 is the picture type. 2000 by 1000 scaled to 1500 wide keeps the 2:1 ratio, so
            // the height is 750.
            assertEquals(Arrays.asList(1, 1500, 750), Arrays.asList(received.type, received.width, received.height));
            // The decoded upload is checked as well, so the scaling happened to the bytes and not
            // only to the declared size.
            byte[] uploaded = served(received.id);
            assertEquals(1500, ImageIO.read(new ByteArrayInputStream(uploaded)).getWidth());

            // The sender saves the picture just sent to the gallery.
            find(chat.chatListView, OutgoingSingleChatCell.class).performClick();
            // Tapping the sender's own bubble opens a menu dialog, and choose picks its item and
            // idles the looper.
            choose("ذخیره در گالری");
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("در گالری ذخیره شد.", ShadowToast.getTextOfLatestToast());
            // The saved file has the uploaded length, so the gallery copy is the scaled bytes
            // stored at the media's local path.
            assertEquals(uploaded.length, new File(ApplicationContext.getInstance().getLocalPath(sent.media)).length());

            // The reply is sent while the raw client is still connected; try-with-resources closes
            // it afterwards.
            replyMedia = sendMedia(other, peer, me, 1, jpeg(400, 300));
        }
        // Without automatic download the received picture waits for a tap on its download key.
        awaitMedia(chat, replyMedia);
        // The cell's children are read by index: 0 is the picture, 1 the download key, 2 the
        // progress ring and 3 the cancel key.
        ImageChatCell cell = cellOfLast(chat, IncomingSingleChatCell.class, ImageChatCell.class);
        ImageView image = (ImageView) cell.getChildAt(0);
        View download = cell.getChildAt(1);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        // Bound again once the download has started, the cell shows its progress ring (child 2).
        DownloadTask task = MediaController.getInstance().getDownloadTask(lastMessage(chat).media);
        // The download does not run on the main looper, so the test sleeps on the real thread, up
        // to 1000 times 10 ms, about ten seconds.
        for (int i = 0; i < 1000 && !task.isStarted(); i++)
            Thread.sleep(10);
        // The cell is bound again by hand so it reads the started task's state and shows the ring.
        cell.bind(lastMessage(chat));
        assertEquals(View.VISIBLE, cell.getChildAt(2).getVisibility());
        // The download key hides as the download starts; its cancel key (child 3) hides once it is done.
        idleUntil(() -> image.getDrawable() != null && download.getVisibility() == View.GONE
                && cell.getChildAt(3).getVisibility() == View.GONE);
        // Only a loaded picture is tapped here, and the tap opens the full-screen ImageViewDialog.
        image.performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer instanceof ImageViewDialog && viewer.isShowing());
        assertNotNull(((ImageView) viewer.findViewById(R.id.fullImage)).getDrawable());
    }

    @Test
    public void aVoiceMessageIsRecordedSentReceivedAndPlayed() throws Exception {
        LoginResponse peer = logIn(newPhoneNumber());
        LoginResponse me = logIn(newPhoneNumber());
        shadowOf(ApplicationContext.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SingleChatActivity chat = openChat(peer);
        // The bytes need not be audio: the server stores whatever is uploaded, and playback length
        // comes from play().
        byte[] voice = "recorded voice".getBytes("UTF-8");
        long replyMedia;
        try (ChatClient other = connectChat(peer)) {
            // Holding the key records for three seconds; letting go on it sends.
            press(chat, MotionEvent.ACTION_DOWN, 20);
            File[] recording = new File(ApplicationContext.getInstance().getTempPath()).listFiles((dir, name) -> name.startsWith("VOICE_"));
            assertEquals(1, recording.length);
            // The recorder's file is overwritten with known bytes so the upload can be compared
            // byte for byte.
            Files.write(recording[0].toPath(), voice);
            // Advancing the looper three seconds gives the recording its duration; the packet
            // below carries 3.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            press(chat, MotionEvent.ACTION_UP, 20);
            ChatMessage sent = lastMessage(chat);
            idleUntil(() -> sent.messageStatus == ChatMessage.Status.SENT);
            PacketMessage.Attachment received = other.await("NewMessage", ResponseMessage.NewMessage.class).message.media;
            // Type 64 is the voice type, and the duration is the held time in seconds.
            assertEquals(Arrays.asList(64, 3), Arrays.asList(received.type, received.duration));
            assertTrue(Arrays.equals(voice, served(received.id)));
            // The recording now lies at the media's own path, where the sender plays it from.
            String path = ApplicationContext.getInstance().getLocalPath(sent.media);
            // The temp file is gone and a file of the same length sits at the media's path, so the
            // recording was moved, not copied.
            assertTrue(!recording[0].exists() && new File(path).length() == voice.length);
            play(cellOfLast(chat, OutgoingSingleChatCell.class, VoiceChatCell.class), path);
            assertTrue(VoicePlayer.getInstance().isPlaying(sent.media));

            // The reply reuses the same bytes; sendMedia declares a duration of 2 in its packet.
            replyMedia = sendMedia(other, peer, me, 64, voice);
        }
        // A received voice message is fetched by its first tap, then plays.
        awaitMedia(chat, replyMedia);
        ChatMessage received = lastMessage(chat);
        VoiceChatCell cell = cellOfLast(chat, IncomingSingleChatCell.class, VoiceChatCell.class);
        String path = ApplicationContext.getInstance().getLocalPath(received.media);
        // For an incoming voice message the first tap starts the fetch, so playing is awaited
        // instead of asserted at once.
        play(cell, path);
        idleUntil(() -> VoicePlayer.getInstance().isPlaying(received.media));
        // The fetched file holds exactly the uploaded bytes.
        assertTrue(Arrays.equals(voice, Files.readAllBytes(new File(path).toPath())));
    }

    @Test
    public void aPressWithoutPermissionAsksForItAndSlidingOffTheKeyCancels() throws Exception {
        LoginResponse peer = logIn(newPhoneNumber());
        logIn(newPhoneNumber());
        // Both permission groups are refused so each entry point has to ask for them.
        shadowOf(ApplicationContext.getInstance()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(ApplicationContext.getInstance()).denyPermissions(ApplicationContext.STORAGE_PERMISSIONS);
        SingleChatActivity chat = openChat(peer);
        // A gallery pick without storage access asks for it (code 5) when it was never refused.
        attach(chat, R.string.ChatGallery);
        // Request code 5 is the storage request made by the gallery button.
        assertEquals(5, shadowOf(chat).getLastRequestedPermission().requestCode);
        // Without the record permission a press does not start recording and asks with request
        // code 8 instead.
        press(chat, MotionEvent.ACTION_DOWN, 20);
        assertTrue(!chat.recordVoiceView.isRecording);
        assertEquals(8, shadowOf(chat).getLastRequestedPermission().requestCode);

        shadowOf(ApplicationContext.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once granted, the same press starts recording, and both the view's flag and the screen's
        // flag turn on.
        press(chat, MotionEvent.ACTION_DOWN, 20);
        assertTrue(chat.recordVoiceView.isRecording && chat.isRecordingVoice.get());
        // Releasing at -200,-200 is off the key, which cancels: both flags clear and no VOICE_
        // file remains.
        press(chat, MotionEvent.ACTION_UP, -200);
        assertTrue(!chat.recordVoiceView.isRecording && !chat.isRecordingVoice.get());
        assertEquals(0, new File(ApplicationContext.getInstance().getTempPath()).listFiles((dir, name) -> name.startsWith("VOICE_")).length);
        // Idling a second leaves time for any delayed send. lastMessage staying null shows that no
        // message was added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, lastMessage(chat));
    }

    static void press(ChatActivity<?> chat, int action, float at) {
        // Down time and event time are both now, and x and y are both set to at, relative to the
        // record key.
        chat.recordVoiceView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, at, at, 0));
    }

    /** Taps the play key of the voice cell; the player knows the file at path as 3 s long. */
    static void play(VoiceChatCell cell, String path) {
        // The shadow player needs media info for a data source before it can prepare it; here it
        // is 3000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        cell.findViewById(R.id.voicePlayBtn).performClick();
    }

    @Test
    public void aChosenEmojiGoesIntoTheTextAndOutWithTheMessage() throws Exception {
        LoginResponse peer = logIn(newPhoneNumber());
        logIn(newPhoneNumber());
        SingleChatActivity chat = openChat(peer);
        try (ChatClient other = connectChat(peer)) {
            // The caret is set after "سلام " (four letters and a space, so offset 5), so the emoji
            // go at the end.
            chat.chatTxt.setText("سلام ");
            chat.chatTxt.setSelection(5);
            chat.emojiButton.performClick();
            assertTrue(chat.isEmojiPopupShowing());
            GridView grid = chat.emojiView.findViewById(R.id.emojiGrid);
            // Items 2 and 3 of the first page are picked, matching EmojiV2.data[0][2] and [0][3].
            grid.performItemClick(null, 2, 2);
            grid.performItemClick(null, 3, 3);
            assertEquals("سلام " + EmojiV2.data[0][2] + EmojiV2.data[0][3], chat.chatTxt.getText().toString());
            // The set comes from the server: each chosen emoji shows as its picture.
            assertEquals(2, chat.chatTxt.getText().getSpans(0, chat.chatTxt.length(), ImageSpan.class).length);
            // The panel's delete key takes the last emoji away whole.
            chat.emojiView.findViewById(R.id.emojiBackspace).performClick();
            // Backspace removes the last emoji as a whole, however many characters it takes,
            // leaving the first one.
            assertEquals("سلام " + EmojiV2.data[0][2], chat.chatTxt.getText().toString());
            // Back closes the panel before it leaves the chat.
            chat.onBackPressed();
            // The first back press only closes the panel; the screen is not finishing.
            assertTrue(!chat.isEmojiPopupShowing() && !chat.isFinishing());

            chat.chatSendBtn.performClick();
            idleUntil(() -> lastMessage(chat) != null && lastMessage(chat).messageStatus == ChatMessage.Status.SENT);
            // The sent text holds only the emoji left in the field.
            assertEquals("سلام " + EmojiV2.data[0][2], other.await("NewMessage", ResponseMessage.NewMessage.class).message.text);
        }
    }

    @Test
    public void aCameraPictureWithoutAnUploadSlotIsResentFromItsUploadKey() throws Exception {
        LoginResponse peer = logIn(newPhoneNumber());
        logIn(newPhoneNumber());
        shadowOf(ApplicationContext.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SingleChatActivity chat = openChat(peer);
        try (ChatClient other = connectChat(peer)) {
            // The camera writes to a file the app shares through its content provider.
            attach(chat, R.string.ChatCamera);
            ShadowActivity.IntentForResult capture = shadowOf(chat).getNextStartedActivityForResult();
            // The camera is given a content URI, not a file URI, as its output.
            Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("content", output.getScheme());
            // The test plays the camera, writing a JPEG under the images path with the name taken
            // from the URI's last segment.
            Files.write(new File(ApplicationContext.getInstance().getImagesPath(), output.getLastPathSegment()).toPath(), jpeg(600, 800));

            // The HTTP server does not answer: the picture stays on screen, not sent.
            HttpQueryBuilder.setServerAddress(unreachableAddress());
            shadowOf(chat).receiveResult(capture.intent, Activity.RESULT_OK, null);
            ChatMessage message = lastMessage(chat);
            idleUntil(() -> message.messageStatus == ChatMessage.Status.NOT_SENT);
            // The address is restored before the retry, so the upload key's tap can reach the
            // server.
            HttpQueryBuilder.setServerAddress(server().address());
            ImageChatCell cell = cellOfLast(chat, OutgoingSingleChatCell.class, ImageChatCell.class);
            // On an outgoing image cell, child 1 is the upload key, shown while the message is not
            // sent.
            View upload = cell.getChildAt(1);
            assertEquals(View.VISIBLE, upload.getVisibility());
            upload.performClick();
            idleUntil(() -> message.messageStatus == ChatMessage.Status.SENT);
            PacketMessage.Attachment received = other.await("NewMessage", ResponseMessage.NewMessage.class).message.media;
            // The resent message carries the media id the app kept for the picture, and the server
            // holds a decodable image for it.
            assertEquals(message.media.MediaId, received.id);
            assertNotNull(ImageIO.read(new ByteArrayInputStream(served(received.id))));
        }
    }
}
