package com.talnebex.manmamanam.content.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.module.content.CommentActivity;
import com.talnebex.manmamanam.content.android.module.content.ContentActivity;
import com.talnebex.manmamanam.content.android.module.content.ContentItemViewPagerActivity;
import com.talnebex.manmamanam.content.android.module.content.CommentActivity.RepliesFragment;
import com.talnebex.manmamanam.content.android.module.login.LoginActivity;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.common.entity.NotificationData;
import com.talnebex.manmamanam.content.common.widget.ClickAction;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PushTest extends ServerTest {

    /** Starts the launcher with the intent and collects the activities it starts until count of them are there. */
    private static List<Intent> launch(Intent intent, int count) {
        // The launcher is set up first. Then, on each idle step, every intent the application has
        // queued is moved into started, in the order getNextStartedActivity gives them out. The
        // list can end with more than count entries when several start in one step.
        Robolectric.buildActivity(LoginActivity.class, intent).setup();
        final ShadowApplication app = shadowOf(ApplicationContext.getInstance());
        final List<Intent> started = new ArrayList<>();
        // Intents are drained inside the condition because background work may start activities
        // only after several looper steps. If fewer than count have started after idleUntil's
        // default 10000 ms, the test fails.
        idleUntil(() -> {
            for (Intent next; (next = app.getNextStartedActivity()) != null; )
                started.add(next);
            return started.size() >= count;
        });
        return started;
    }

    private static Intent launcher() {
        // An explicit intent with no action or data, as a plain start from the home screen.
        return new Intent(ApplicationContext.getInstance(), LoginActivity.class);
    }

    @Test
    public void normalStartRegistersThePushToken() {
        // logInWithProfile also marks the profile filled and the intro passed, so the launcher
        // goes on to ContentActivity, as the assertion below checks.
        LoginResponse login = logInWithProfile(newPhoneNumber(), "شیما", "ملکی");
        List<Intent> started = launch(launcher(), 1);
        assertEquals(ContentActivity.class.getName(), started.get(0).getComponent().getClassName());
        // The server's record is polled, not read once, because the token may reach the server
        // after launch returns.
        final String token = FirebaseInstanceId.getInstance().getToken();
        idleUntil(() -> token.equals(server().deviceToken(login.UserId)));
    }

    @Test
    public void commentPushPostsANotificationThatOpensTheComments() {
        logInWithProfile(newPhoneNumber(), "فرشته", "یزدانی");
        // The actionData names post 24 and comment 1. Origin is null, so no origin extra is put.
        push("cmntOnPost", null, "نظر تازه", "سارا: مطلب خیلی مفیدی بود.", "{\"PostId\":24,\"CommentId\":1}");

        // This is read straight after push with no looper idling, so the notification must already
        // be posted when startCommand returns.
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("نظر تازه", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("سارا: مطلب خیلی مفیدی بود.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The intent saved in the content PendingIntent is what a tap sends. It targets
        // LoginActivity, so opening from a notification goes through the launcher.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), tapped.getComponent().getClassName());
        // One stack, listed from the top: the comments over the post over the main screen.
        List<Intent> started = launch(tapped, 3);
        assertEquals(ContentActivity.class.getName(), started.get(2).getComponent().getClassName());
        assertEquals(ContentItemViewPagerActivity.class.getName(), started.get(1).getComponent().getClassName());
        // With the default of -1, a missing extra fails against post 24 from the push's
        // actionData.
        assertEquals(24, started.get(1).getLongExtra("CONTENT_TO_SHOW", -1));
        Intent comments = started.get(0);
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(24, comments.getLongExtra("CONTENT_TO_SHOW_COMMENTS", -1));

        // The comments open with the commented comment's replies in front.
        final CommentActivity commentActivity = Robolectric.buildActivity(CommentActivity.class, comments).setup().get();
        // The replies fragment is placed after setup, so the container is polled. Any other
        // fragment there keeps the wait going until the 10 s limit fails the test.
        idleUntil(() -> commentActivity.getSupportFragmentManager().findFragmentById(R.id.commentContainer) instanceof RepliesFragment);
    }

    /** A push message as the messaging service gets it. */
    private static void push(String typeName, String origin, String title, String alert, String actionData) {
        // typeName, title and alert are always put, while origin and actionData are put only when
        // non-null. The service therefore sees those extras as absent, not as null values.
        // startCommand(0, 1) runs after create, with flags 0 and start id 1.
        Intent message = new Intent(ApplicationContext.getInstance(), MyFirebaseMessagingService.class)
                .putExtra("typeName", typeName).putExtra("title", title).putExtra("alert", alert);
        if (origin != null)
            message.putExtra("origin", origin);
        if (actionData != null)
            message.putExtra("actionData", actionData);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private static ShadowNotificationManager notifications() {
        // Each call asks the application for the NotificationManager again and returns its shadow,
        // which lists everything posted so far.
        return shadowOf((NotificationManager) ApplicationContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The comments the posted comment notifications open, in order. */
    private static List<Long> commentsOpenedBy(List<Notification> posted) {
        // The NotificationData under NOTIFICATION_DATA in each tap intent is read, and only
        // comment-on-post data is kept, by CommentId. Sorting removes any dependence on
        // getAllNotifications' order; for example, comments 2 and 1 give [1, 2].
        List<Long> ids = new ArrayList<>();
        for (Notification notification : posted) {
            NotificationData data = (NotificationData) shadowOf(notification.contentIntent).getSavedIntent().getSerializableExtra("NOTIFICATION_DATA");
            if (data.actionData instanceof NotificationData.CommentOnPostActionData)
                ids.add(((NotificationData.CommentOnPostActionData) data.actionData).CommentId);
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void groupChatPushesShareOneNotificationWhileOthersStack() {
        // No login happens in this test, and the per-test setup cleared the session, so these
        // pushes are handled without one.
        push("cmntOnPost", null, "نظر تازه", "یک", "{\"PostId\":24,\"CommentId\":1}");
        push("cmntOnPost", null, "نظر تازه", "دو", "{\"PostId\":24,\"CommentId\":2}");
        // Both chat pushes carry the same origin, chat:group:g7.
        push("chatMessage", "chat:group:g7", "مریم", "سلام", null);
        push("chatMessage", "chat:group:g7", "سارا", "صبح بخیر", null);
        // A web push without an address shows nothing.
        push("openWeb", null, "پیوند", "ببینید", "{}");

        List<Notification> posted = notifications().getAllNotifications();
        // 3 = two comment notifications + one group notification; the openWeb push adds none.
        assertEquals(3, posted.size());
        assertEquals(Arrays.asList(1L, 2L), commentsOpenedBy(posted));
        Notification group = notifications().getNotification(MyFirebaseMessagingService.INCOMING_MESSAGE_NOTIFICATION_ID);
        assertEquals("2 پیام جدید", group.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        CharSequence[] lines = group.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("سارا: صبح بخیر", lines[0].toString());
        assertEquals("مریم: سلام", lines[1].toString());
    }

    @Test
    public void invoiceDeepLinkShowsThePaymentResult() {
        logInWithProfile(newPhoneNumber(), "آزاده", "طاهری");
        // resCode 0 gives the success text and 7 the failure text. In the success text, invoice
        // key A12 comes back with Persian digits.
        Intent paid = new Intent(Intent.ACTION_VIEW, Uri.parse("manmamanam://navigate/invoice?id=5001&resCode=0&invoiceKey=A12"));
        // The link passes through LoginActivity like a launcher intent, and only one forwarded
        // activity is awaited.
        Intent main = launch(paid, 1).get(0);
        assertEquals(ContentActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("پرداخت فاکتور A۱۲ با موفقیت انجام شد.", resultShownBy(main));

        Intent failed = new Intent(Intent.ACTION_VIEW, Uri.parse("manmamanam://navigate/invoice?id=5001&resCode=7&invoiceKey=A12"));
        assertEquals("پرداخت فاکتور موفق نبود.", resultShownBy(launch(failed, 1).get(0)));
    }

    private static String resultShownBy(Intent main) {
        // The main screen is opened with the forwarded intent. The dialog is dismissed after
        // reading so that a later call's wait cannot match this dialog still showing.
        openMainScreen(main);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    @Test
    public void loopbackDeepLinkAsksTheServerForTheAction() {
        logInWithProfile(newPhoneNumber(), "ترانه", "شریفی");
        // The server resolves the loopback id into a click action. Only the action's type and a
        // positive id are checked.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("manmamanam://navigate/loopback?id=SingleChatConsultation:302"));
        Intent main = launch(link, 1).get(0);
        assertEquals(ContentActivity.class.getName(), main.getComponent().getClassName());
        // The forwarded intent marks the action as doAction and carries the serialized ClickAction
        // under KEY_ACTION_TYPE.
        assertEquals("doAction", main.getStringExtra("NOTIFICATION_TYPE"));
        ClickAction action = (ClickAction) main.getSerializableExtra("KEY_ACTION_TYPE");
        assertEquals(ClickAction.TYPE_OPEN_INVOICE, action.Type);
        // Data holds a decimal id, and parseLong throws on anything else, which also fails the
        // test.
        assertTrue(Long.parseLong(action.Data) > 0);
    }
}
