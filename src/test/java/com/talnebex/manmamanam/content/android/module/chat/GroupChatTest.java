/*
 * Drives the public group screen, opened through a "Group:" loopback link, against the chat server
 * fixture and raw ChatClient connections that play the other members. The account logged in last
 * owns the screen: a fresh member in most tests, the DOCTOR admin in the test where kicks are made
 * from the screen. Group 3 serves ordinary messaging, group 1 the notice, presence and kicks, and
 * group 2 is closed. Texts that other tests could also send carry the user id, so rows left in the
 * same group by earlier runs do not match, and the online label is compared with the server's live
 * count rather than a fixed number.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.model.server.cloud.socket.PacketMessage;
import com.talnebex.manmamanam.content.model.server.cloud.socket.SocketServerManager;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.RequestMessage;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.ResponseMessage;
import com.telerik.widget.list.RadListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Public groups: entering, sending and receiving, the message menu and selection, the notice,
 * presence and being kicked, an admin's kicks, a lost connection, and a closed group.
 */
public class GroupChatTest extends ChatScreens {

    /**
     * The count is formatted with %d in Locale.US and then converted by Util.persianNumbers; a
     * count of 2, for example, becomes "2 نفر" before its digits are converted.
     */
    static String onlineText(long groupId) {
        return Util.persianNumbers(String.format(Locale.US, "%d نفر", chatServer().onlineUsers(groupId)));
    }

    @Test
    public void aMemberEntersAGroupSendsAndReceives() throws Exception {
        LoginResponse sara = logIn(SARA);
        LoginResponse me = logIn(newPhoneNumber());
        try (ChatClient her = connectChat(sara)) {
            assertEquals("OK", subscribe(her, 3));
            PublicGroupsChatActivity group = openGroupByLink(3);
            assertEquals("خواب کودک", group.peerNameTxt.getText().toString());
            // At least two are online, the SARA client and this user, but the label is checked
            // against the live count, which may be higher.
            idleUntil(() -> chatServer().onlineUsers(3) >= 2 && group.peerStatusTxt.getText().toString().equals(onlineText(3)));

            String text = "سلام به همه " + me.UserId;
            group.chatTxt.setText(text);
            group.chatSendBtn.performClick();
            List<ChatMessage> shown = group.chatMessages.getChatMessages();
            // The row is added at once with SENDING status, before the server answers, and turns
            // to the sent icon once the server confirms it.
            assertEquals(ChatMessage.Status.SENDING, shown.get(shown.size() - 1).messageStatus);
            waitForStatus(group, text, R.drawable.ic_chat_message_sent_green_24dp);
            // The other member receives the text with this user as sender.
            PacketMessage.Message received = her.await("NewMessage", ResponseMessage.NewMessage.class).message;
            assertEquals(text, received.text);
            assertEquals(me.UserId, received.sender.id);

            say(her, sara, peer(2, 3), "خوش آمدی " + me.UserId);
            waitForRow(group, "خوش آمدی " + me.UserId);
        }
    }

    static PublicGroupsChatActivity openGroupByLink(long groupId) {
        return openByLoopback("Group:" + groupId, PublicGroupsChatActivity.class);
    }

    @Test
    public void theMessageMenuRepliesReportsCopiesAndDeletes() throws Exception {
        LoginResponse sara = logIn(SARA);
        LoginResponse me = logIn(newPhoneNumber());
        try (ChatClient her = connectChat(sara)) {
            // Both messages are sent to group 3 before the screen opens, so they are in the
            // history it loads.
            subscribe(her, 3);
            String question = "سوال " + me.UserId, more = "و یک سوال دیگر " + me.UserId;
            PacketMessage.Message asked = say(her, sara, peer(2, 3), question);
            say(her, sara, peer(2, 3), more);
            PublicGroupsChatActivity group = openGroupByLink(3);

            // A member may copy, reply to and report another's message, but neither delete it
            // nor kick its sender.
            assertEquals(Arrays.asList("کپی", "پاسخ", "گزارش تخلف"), menu(waitForRow(group, question)));
            // Choosing reply opens the reply bar, and the next send goes out as a REPLY whose
            // origin is the question.
            choose("پاسخ");
            assertEquals(View.VISIBLE, group.replyLayoutContainer.getVisibility());
            String answer = "جواب " + me.UserId;
            group.chatTxt.setText(answer);
            group.chatSendBtn.performClick();
            PacketMessage.Message reply = her.await("NewMessage", ResponseMessage.NewMessage.class).message;
            assertEquals(answer, reply.text);
            assertEquals("REPLY", reply.originType);
            assertEquals(question, reply.origin.text);

            // The menu is opened again for the report; its confirm dialog appears later, so the
            // test waits before tapping send.
            menu(waitForRow(group, question));
            choose("گزارش تخلف");
            idleUntil(() -> latestDialogText().contains("ارسال گزارش"));
            tapInDialog("ارسال گزارش");
            // The server's reports are matched by reporter and by the message's random, which
            // picks out the reported message.
            idleUntil(() -> chatServer().reports().stream().anyMatch(r -> r.reporterId == me.UserId && r.message.random == asked.random));

            // Selecting both of her messages copies them with her name, oldest first.
            waitForRow(group, question).performLongClick();
            // A long click starts select mode with that row selected; a plain click adds the
            // second row, making the shown count two.
            idleUntil(() -> group.selectMode);
            waitForRow(group, more).performClick();
            idleUntil(() -> Util.persianNumbers("2").contentEquals(group.selectedCount.getText()));
            group.copySelectedBtn.performClick();
            ClipboardManager clipboard = (ClipboardManager) group.getSystemService(Context.CLIPBOARD_SERVICE);
            // Each copied message is the sender's name, a colon and newline, the text and a
            // newline.
            assertEquals("سارا:\n" + question + "\nسارا:\n" + more + "\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            // Her own reply she may delete; the row goes once the server confirms.
            assertTrue(menu(waitForRow(group, answer)).contains("حذف"));
            choose("حذف");
            // The reply row stays until the server confirms the delete; the history check then
            // shows it is gone there too.
            idleUntil(() -> row(group, answer) == null);
            assertTrue(chatServer().history(3).stream().noneMatch(m -> answer.equals(m.text)));
        }
    }

    @Test
    public void theNoticeAndPresenceShowAndAKickEndsTheChat() throws Exception {
        LoginResponse doctor = logIn(DOCTOR);
        LoginResponse me = logIn(newPhoneNumber());
        PublicGroupsChatActivity group = openGroupByLink(1);
        // The notice badge shows while the notice is unread; opening it and confirming clears the
        // badge.
        idleUntil(() -> group.pinnedMessageBadge.getVisibility() == View.VISIBLE);
        group.btnPinnedMessage.performClick();
        assertTrue(latestDialogText().contains("به گروه مادران باردار خوش آمدید."));
        tapInDialog("تائید");
        assertEquals(View.GONE, group.pinnedMessageBadge.getVisibility());

        try (ChatClient admin = connectChat(doctor)) {
            subscribe(admin, 1);
            // The admin joining shows both in the screen's user list and in the online label.
            idleUntil(() -> group.userList.stream().anyMatch(u -> u.user.UserId == doctor.UserId)
                    && group.peerStatusTxt.getText().toString().equals(onlineText(1)));
            // Tapping the header opens the group profile dialog, which lists the admin; it is
            // dismissed here before presence is checked again.
            group.peerTitleHeaderLayout.performClick();
            idleUntil(() -> latestDialogText().contains("دکتر احمدی"));
            group.groupProfileDialog.dismiss();
            // Leaving by unsubscribe removes the admin from the user list and lowers the online
            // count.
            RequestMessage.Unsubscribe leave = new RequestMessage.Unsubscribe();
            leave.peer = peer(2, 1);
            admin.send(leave);
            idleUntil(() -> group.userList.stream().noneMatch(u -> u.user.UserId == doctor.UserId)
                    && group.peerStatusTxt.getText().toString().equals(onlineText(1)));

            // A kick sent from the admin's raw client for this user shows the kicked dialog;
            // confirming it finishes the screen.
            RequestMessage.Kick kick = new RequestMessage.Kick();
            kick.peer = peer(2, 1);
            kick.userId = me.UserId;
            admin.send(kick);
            idleUntil(() -> latestDialogText().contains("شما از گروه اخراج شدید."));
            tapInDialog("تائید");
            assertTrue(group.isFinishing());
        }
        // Back in the group, the server no longer lets me in.
        PublicGroupsChatActivity again = launch(PublicGroupsChatActivity.class, loopback("Group:1", PublicGroupsChatActivity.class));
        idleUntil(() -> again.peerStatusTxt.getText().toString().equals("اجازه صادر نشد."));
    }

    /** Taps the member's row in the open group profile dialog; returns the row. */
    static View tapMember(PublicGroupsChatActivity group, long userId) {
        // The members list may fill after the dialog opens, so the wait comes before the search.
        RadListView members = group.groupProfileDialog.findViewById(R.id.membersList);
        idleUntil(() -> group.userList.stream().anyMatch(u -> u.user.UserId == userId));
        // The row's position is the user's index in group.userList; the loop needs no bound
        // because the wait above found the user there.
        int position = 0;
        while (group.userList.get(position).user.UserId != userId)
            position++;
        // at is a final copy of position so the lambdas below can capture it.
        int at = position;
        // Scrolling brings the row into view so its view holder exists before it is clicked.
        members.scrollToPosition(at);
        idleUntil(() -> members.findViewHolderForAdapterPosition(at) != null);
        View row = members.findViewHolderForAdapterPosition(at).itemView;
        row.performClick();
        return row;
    }

    @Test
    public void anAdminKicksFromTheMemberListAndByAMessage() throws Exception {
        // The first two signed up in the app: they are shown by their entered names.
        LoginResponse first = logInWithProfile(newPhoneNumber(), "نگار", "صادقی");
        LoginResponse second = logInWithProfile(newPhoneNumber(), "مینا", "کاظمی");
        LoginResponse third = logIn(newPhoneNumber());
        // DOCTOR logs in last, so the screen is the admin's and the three members are raw clients.
        LoginResponse doctor = logIn(DOCTOR);
        try (ChatClient one = connectChat(first); ChatClient two = connectChat(second); ChatClient three = connectChat(third)) {
            PublicGroupsChatActivity group = openGroupByLink(1);
            subscribe(one, 1);
            subscribe(two, 1);
            subscribe(three, 1);
            String rude = "پیام نامناسب " + second.UserId;
            say(two, second, peer(2, 1), rude);

            // From the member list: the first member is kicked from this group.
            group.peerTitleHeaderLayout.performClick();
            assertTrue(allText(tapMember(group, first.UserId)).contains("نگار صادقی"));
            choose("اخراج از گروه");
            assertTrue(latestDialogText().contains("آیا از اخراج نگار صادقی از این گروه"));
            tapInDialog("بله");
            assertEquals("نگار صادقی از گروه اخراج شد.", ShadowToast.getTextOfLatestToast());
            // The kicked client receives a Kicked packet of kind 4, and its next subscribe to
            // group 1 is DENIED.
            assertEquals(4, one.await("Kicked", ResponseMessage.Kicked.class).kind);
            assertEquals("DENIED", subscribe(one, 1));

            // The third is kicked from every group, and only with a reason.
            tapMember(group, third.UserId);
            choose("اخراج از همه گروه ها");
            tapInDialog("بله");
            // The first confirm without a reason is refused with a toast; the reason is then typed
            // into the dialog's EditText and confirmed again.
            assertEquals("لطفا دلیل اخراج را بنویسید!", ShadowToast.getTextOfLatestToast());
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("تبلیغات");
            tapInDialog("بله");
            assertTrue(three.await("Kicked", ResponseMessage.Kicked.class).text.contains("تبلیغات"));
            // Group 3 is checked here, a group this member was not kicked from directly, to show
            // the kick reaches every group.
            assertEquals("DENIED", subscribe(three, 3));
            group.groupProfileDialog.dismiss();

            // An admin's menu on a message also deletes and kicks: the sender goes, and so does the message.
            View rudeRow = waitForRow(group, rude);
            assertTrue(allText(rudeRow).contains("مینا کاظمی"));
            List<String> actions = menu(rudeRow);
            // The menu's actions are printed if the check fails.
            assertTrue(actions.toString(), actions.containsAll(Arrays.asList("حذف", "اخراج فرستنده پیام")));
            choose("اخراج فرستنده پیام");
            assertTrue(latestDialogText().contains("آیا از اخراج مینا کاظمی از گروه"));
            tapInDialog("بله");
            assertEquals("مینا کاظمی از گروه اخراج شد.", ShadowToast.getTextOfLatestToast());
            assertEquals(4, two.await("Kicked", ResponseMessage.Kicked.class).kind);
            // Kicking the sender also removes the message: the row disappears and group 1's server
            // history no longer holds it.
            idleUntil(() -> row(group, rude) == null);
            assertTrue(chatServer().history(1).stream().noneMatch(m -> rude.equals(m.text)));
        }
    }

    @Test
    public void afterALostConnectionAHeldMessageIsResentAndMissedOnesFetched() throws Exception {
        LoginResponse sara = logIn(SARA);
        LoginResponse me = logIn(newPhoneNumber());
        try (ChatClient her = connectChat(sara)) {
            subscribe(her, 3);
            PublicGroupsChatActivity group = openGroupByLink(3);
            String before = "پیش از قطع " + me.UserId, offline = "در قطعی " + me.UserId, missed = "از دست رفته " + me.UserId;
            group.chatTxt.setText(before);
            group.chatSendBtn.performClick();
            // The first message is confirmed before the drop, so it is the newest message the
            // screen has.
            waitForStatus(group, before, R.drawable.ic_chat_message_sent_green_24dp);

            // The fixture drops this user's sockets; the wait needs the manager to stop listening
            // and the screen's sooskiState to be set.
            chatServer().dropConnections(me.UserId);
            idleUntil(() -> !SocketServerManager.getInstance().isListening() && group.sooskiState);
            // missed is sent while this user is cut off, so only a fetch after reconnecting can
            // show it.
            say(her, sara, peer(2, 3), missed);
            group.chatTxt.setText(offline);
            // Sending while disconnected leaves the message held by the screen.
            group.chatSendBtn.performClick();

            // Reconnected and subscribed again, the screen resends the refused message with its
            // identity and asks for what came after the last message it has.
            waitForStatus(group, offline, R.drawable.ic_chat_message_sent_green_24dp);
            waitForRow(group, missed);
            // The held message reaches the history exactly once, so the resend is not duplicated.
            assertEquals(1, chatServer().history(3).stream().filter(m -> offline.equals(m.text)).count());
        }
    }

    @Test
    public void aClosedGroupLocksItsInput() {
        logIn(newPhoneNumber());
        // Group 2 is closed: the muted button shows and the input layout is gone.
        PublicGroupsChatActivity group = openGroupByLink(2);
        assertEquals(View.VISIBLE, group.mutedBtn.getVisibility());
        assertEquals(View.GONE, group.inputLayout.getVisibility());
    }
}
