/*
 * Drives the one-to-one chat screen, opened with the peer User in the User_To_Chat extra, against
 * the server fixture, with raw ChatClient connections playing the peer and a third user. The
 * account logged in last owns the screen. The tests cover the sent, seen and answered path with
 * typing statuses, a message the server refuses, a server list fetch that must stop once the
 * screen is closed, and paging back to older messages. One-to-one peers are addressed as peer(1,
 * userId), while groups and consultations use kind 2.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.chat.widgets.EmojiV2;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpQueryBuilder;
import com.talnebex.manmamanam.content.model.server.cloud.socket.PacketMessage;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.RequestMessage;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.ResponseMessage;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A chat with one user: sending, seen and received messages, typing both ways, a refused message,
 * and the older page.
 */
public class SingleChatTest extends ChatScreens {

    static SingleChatActivity openChat(User peer) {
        Intent intent = new Intent(ApplicationContext.getInstance(), SingleChatActivity.class).putExtra("User_To_Chat", peer);
        return open(SingleChatActivity.class, intent);
    }

    @Test
    public void aMessageIsSentSeenAndAnsweredWhileTypingShows() throws Exception {
        LoginResponse sara = logIn(SARA);
        LoginResponse stranger = logIn(newPhoneNumber());
        LoginResponse me = logIn(newPhoneNumber());
        try (ChatClient her = connectChat(sara); ChatClient third = connectChat(stranger)) {
            // server().user fetches the peer's profile from the fixture, and the header shows its
            // name.
            SingleChatActivity chat = openChat(server().user(sara.UserId));
            assertEquals("سارا", chat.peerNameTxt.getText().toString());

            String text = "سلام سارا " + me.UserId;
            chat.chatTxt.setText(text);
            // Setting the text alone makes the app send a PeerStatus with status 1 from this user,
            // before the send button is pressed.
            ResponseMessage.PeerStatus typing = her.await("PeerStatus", ResponseMessage.PeerStatus.class);
            assertEquals(me.UserId, typing.sender.id);
            assertEquals(1, typing.status);
            chat.chatSendBtn.performClick();
            PacketMessage.Message received = her.await("NewMessage", ResponseMessage.NewMessage.class).message;
            assertEquals(text, received.text);
            waitForStatus(chat, text, R.drawable.ic_chat_message_sent_green_24dp);

            // The peer marks the message seen by sending a MessageStatus addressed to this user
            // with the received message; the row's icon then changes from sent to seen.
            RequestMessage.MessageStatus seen = new RequestMessage.MessageStatus();
            seen.peer = peer(1, me.UserId);
            seen.message = received;
            her.send(seen);
            waitForStatus(chat, text, R.drawable.ic_chat_message_seen_green_24dp);

            // Another user typing to me belongs to another chat; the peer's typing shows here.
            type(third, stranger, peer(1, me.UserId));
            type(her, sara, peer(1, me.UserId));
            idleUntil(() -> chat.peerStatusTxt.getText().toString().equals("سارا در حال تایپ..."));
            String answer = "سلام، خوبی؟ " + me.UserId;
            say(her, sara, peer(1, me.UserId), answer);
            waitForRow(chat, answer);
            // The answer clears the typing label, which returns to online.
            assertEquals("آنلاین", chat.peerStatusTxt.getText().toString());
            // Showing the answer makes the screen report it seen back to the peer.
            assertEquals(answer, her.await("MessageSeen", ResponseMessage.MessageSeen.class).message.text);
        }
    }

    @Test
    public void aMessageTheServerRefusesIsMarkedNotSentAndOffersAResend() {
        logIn(newPhoneNumber());
        User nobody = new User();
        // No user with this id can take the message, so the send ends with the danger icon.
        nobody.UserId = 987654321;
        nobody.Nickname = "ناشناس";
        SingleChatActivity chat = openChat(nobody);
        chat.chatTxt.setText("کسی هست؟");
        chat.chatSendBtn.performClick();
        waitForStatus(chat, "کسی هست؟", R.drawable.ic_danger_red_24dp);
        // A refused row's menu offers resend first; choosing it fails again and keeps a single row
        // instead of adding another.
        assertEquals("ارسال مجدد", menu(row(chat, "کسی هست؟")).get(0));
        choose("ارسال مجدد");
        waitForStatus(chat, "کسی هست؟", R.drawable.ic_danger_red_24dp);
        assertEquals(1, chat.chatMessages.getChatMessages().size());
    }

    @Test
    public void theServerListRetryEndsWithTheScreen() {
        LoginResponse sara = logIn(SARA);
        logIn(newPhoneNumber());
        User peer = server().user(sara.UserId);
        // The emoji set comes first from the server, so it is had before the server goes away.
        EmojiV2.loadEmojies(null);
        idleUntil(() -> EmojiV2.data.length > 0, 20000);
        // Clearing the cached server list and pointing HTTP at an unreachable address make the
        // screen's fetch fail and show the error in its header.
        UserConfig.zigorServers = null;
        HttpQueryBuilder.setServerAddress(unreachableAddress());
        SingleChatActivity chat = launch(SingleChatActivity.class, new Intent(ApplicationContext.getInstance(), SingleChatActivity.class).putExtra("User_To_Chat", peer));
        idleUntil(() -> "نشانی سرورها دریافت نشد".contentEquals(chat.peerStatusTxt.getText()));
        // Closing the screens must stop the retries; the real address is restored only afterwards.
        closeScreens();
        // A retry after the screen closed would now get the list.
        HttpQueryBuilder.setServerAddress(server().address());
        // The main looper is advanced three seconds and then kept idle for two seconds of wall
        // time, so any pending retry could run; the list still being null shows none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        long end = System.currentTimeMillis() + 2000;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(UserConfig.zigorServers);
    }

    @Test
    public void scrollingUpLoadsTheOlderPage() throws Exception {
        LoginResponse sara = logIn(SARA);
        LoginResponse me = logIn(newPhoneNumber());
        try (ChatClient her = connectChat(sara)) {
            // Sixty messages come from the peer, and its client is closed by the try block before
            // the screen opens.
            for (int i = 1; i <= 60; i++)
                say(her, sara, peer(1, me.UserId), "پیام " + i);
        }
        SingleChatActivity chat = openChat(server().user(sara.UserId));
        // The screen loads the newest 50, so its first row is message 11 (60 - 50 + 1).
        assertEquals(50, chat.chatMessages.getChatMessages().size());
        assertEquals("پیام 11", chat.chatMessages.getChatMessages().get(0).messageText);
        // Each 300-pixel scroll up may load the older page; up to 100 tries are made until all 60
        // are there.
        for (int i = 0; i < 100 && chat.chatMessages.getChatMessages().size() < 60; i++) {
            chat.chatListView.scrollBy(0, -300);
            idleUntil(() -> true);
        }
        idleUntil(() -> chat.chatMessages.getChatMessages().size() == 60);
        // Scrolling back down, the rows follow each other with none lost or shown twice.
        for (int step = 0; step < 12; step++) {
            List<Integer> shown = new ArrayList<>();
            // The message numbers are read from each visible child in order, and each must be one
            // more than the one above it.
            for (int i = 0; i < chat.chatListView.getChildCount(); i++) {
                Matcher number = Pattern.compile("پیام (\\d+)").matcher(allText(chat.chatListView.getChildAt(i)));
                if (number.find())
                    shown.add(Integer.parseInt(number.group(1)));
            }
            for (int i = 1; i < shown.size(); i++)
                assertEquals(shown.toString(), shown.get(i - 1) + 1, (int) shown.get(i));
            chat.chatListView.scrollBy(0, 150);
            // After each 150-pixel scroll the looper is idled so the list lays out its new rows
            // before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After scrolling back down, the oldest message's row is still shown.
        assertTrue(waitForRow(chat, "پیام 1").isShown());
    }
}
