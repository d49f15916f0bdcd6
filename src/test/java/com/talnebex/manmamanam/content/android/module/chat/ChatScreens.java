package com.talnebex.manmamanam.content.android.module.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.module.chat.cell.view.OutgoingFooterChatCell;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.model.server.cloud.socket.PacketMessage;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.RequestMessage;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.ResponseMessage;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Drives the chat screens as a user would, and speaks for the other side of a chat through a raw
 * chat client.
 */
abstract class ChatScreens extends ServerTest {
    /** Seeded users: the group admin and expert, and a plain member with a nickname. */
    static final String DOCTOR = "09100000500", SARA = "09100000501";

    /** Dispatches a loopback action as a link in the app would, and returns the screen it starts, with its first history shown. */
    static <A extends ChatActivity<?>> A openByLoopback(String data, Class<A> screen) {
        return open(screen, loopback(data, screen));
    }

    /** The intent of the screen that the loopback action starts. */
    static Intent loopback(String data, Class<?> screen) {
        Intent started = nextStarted(dispatchFromPlainScreen(clickAction(-2, data), null));
        if (!started.getComponent().getClassName().equals(screen.getName()))
            throw new AssertionError("Started " + started.getComponent());
        return started;
    }

    /** The chat screens a test opened: closed after it, so none of them hears the next test's chat. */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        screens.clear();
    }

    static <A extends ChatActivity<?>> A open(Class<A> screen, Intent intent) {
        A activity = launch(screen, intent);
        idleUntil(() -> activity.initiated, 20000);
        return activity;
    }

    static <A extends ChatActivity<?>> A launch(Class<A> screen, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The row of the message with this text, scrolled into view, or null. */
    static View row(ChatActivity<?> activity, String text) {
        for (ChatMessage message : new ArrayList<>(activity.chatMessages.getChatMessages())) {
            if (text.equals(message.messageText)) {
                activity.chatListView.getLayoutManager().scrollToPosition(activity.chatMessages.indexOf(message));
                shadowOf(Looper.getMainLooper()).idle();
                for (int i = 0; i < activity.chatListView.getChildCount(); i++) {
                    View child = activity.chatListView.getChildAt(i);
                    if (allText(child).contains(text))
                        return child;
                }
            }
        }
        return null;
    }

    static View waitForRow(ChatActivity<?> activity, String text) {
        idleUntil(() -> row(activity, text) != null);
        return row(activity, text);
    }

    /** Waits until the outgoing row with this text shows the status icon. */
    static void waitForStatus(ChatActivity<?> activity, String text, int icon) {
        idleUntil(() -> {
            View row = row(activity, text);
            return row != null && shadowOf(find(find(row, OutgoingFooterChatCell.class), ImageView.class).getDrawable()).getCreatedFromResId() == icon;
        }, 20000);
    }

    static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the row and returns the labels of the menu it opens. */
    static List<String> menu(View row) {
        Dialog before = ShadowDialog.getLatestDialog();
        row.performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            labels.add(items.getAdapter().getItem(i).toString());
        return labels;
    }

    /** Picks the item with this label in the latest menu dialog. */
    static void choose(String label) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (label.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("No " + label + " in the menu");
    }

    /** Taps the view showing exactly this text in the latest dialog. */
    static void tapInDialog(String text) {
        View found = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (found == null)
            throw new AssertionError("No " + text + " in " + allText(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        found.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown())
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static RequestMessage.Peer peer(int type, long id) {
        RequestMessage.Peer peer = new RequestMessage.Peer();
        peer.type = type;
        peer.peer_id = id;
        return peer;
    }

    /** Subscribes the raw client to the group and returns the server's answer. */
    static String subscribe(ChatClient client, long groupId) throws IOException {
        RequestMessage.Subscribe subscribe = new RequestMessage.Subscribe();
        subscribe.peer = peer(2, groupId);
        client.send(subscribe);
        return client.await("SubscribeResponse", ResponseMessage.SubscribeResponse.class).status;
    }

    /** A message from the user to the chat, stamped now, for a raw client to send once filled in. */
    static RequestMessage.SendMessage messageFrom(LoginResponse user, RequestMessage.Peer chat) {
        RequestMessage.SendMessage send = new RequestMessage.SendMessage();
        send.message = new PacketMessage.Message();
        send.message.peer = chat;
        send.message.sender = new PacketMessage.Member();
        send.message.sender.id = user.UserId;
        send.message.random = new Random().nextInt();
        send.message.sentTime = send.message.dateTime = System.currentTimeMillis();
        return send;
    }

    /** The raw client's user sends a text to the chat; returns it once the server has stored it. */
    static PacketMessage.Message say(ChatClient client, LoginResponse user, RequestMessage.Peer chat, String text) throws IOException {
        RequestMessage.SendMessage send = messageFrom(user, chat);
        send.message.text = text;
        client.send(send);
        return client.await("MessageSent", ResponseMessage.MessageSent.class).message;
    }

    /** The raw client's user tells the receiver it is typing. */
    static void type(ChatClient client, LoginResponse user, RequestMessage.Peer receiver) throws IOException {
        RequestMessage.Peer_UpdateStatus status = new RequestMessage.Peer_UpdateStatus();
        status.sender = peer(1, user.UserId);
        status.receiver = receiver;
        status.status = 1;
        client.send(status);
    }
}
