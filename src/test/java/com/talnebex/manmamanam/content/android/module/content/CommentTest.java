/*
 * Drives CommentActivity against the seeded server: sending, replying to, deleting and reporting
 * comments, rating reviews, loading older comments, and the empty message. Every screen is built
 * through start, which records its controller so that closeScreens can take each one through
 * pause, stop and destroy after the test. open also waits until the adapter holds more than one
 * item. Rows are found by their comment text. The options helper opens a row's dialog, and confirm
 * presses one of its buttons and accepts the alert that follows. Where the result matters beyond
 * the screen, it is read back from ContentService.
 */
package com.talnebex.manmamanam.content.android.module.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.Comment;
import com.talnebex.manmamanam.content.service.ContentService;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CommentTest extends ServerTest {
    /** Post 24's comment source; user 501's comment 1 on it has one reply. */
    private static final long POST = 24, CLID = 5024;
    /**
     * The seeded comment's text, which row uses to find it in the list.
     */
    private static final String SEEDED = "مطلب خیلی مفیدی بود.";

    /**
     * Every controller built by start, kept so that closeScreens can end each screen after the
     * test.
     */
    private final List<ActivityController<CommentActivity>> opened = new ArrayList<>();

    private CommentActivity start(Intent intent) {
        ActivityController<CommentActivity> controller = Robolectric.buildActivity(CommentActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private CommentActivity open(Intent intent) {
        final CommentActivity activity = start(intent);
        // The send box is found through the list's own findViewById, so it sits in the list. A
        // count of one can therefore be that box alone, and a count above one means comments have
        // arrived.
        idleUntil(() -> activity.adapter != null && activity.adapter.getItemCount() > 1);
        return activity;
    }

    /** The screens of a test leave the front, as the user's next screen would put them. */
    @After
    public void closeScreens() {
        // Pause, stop, destroy is the order a screen goes through when the user leaves it.
        for (ActivityController<CommentActivity> controller : opened)
            controller.pause().stop().destroy();
    }

    private static Intent commentsOf(long id, int type) {
        // Type 0 is used here for a post's comments and type 1 for an instructor's reviews.
        return new Intent(ApplicationContext.getInstance(), CommentActivity.class)
                .putExtra("CONTENT_TO_SHOW_COMMENTS", id).putExtra("COMMENT_TYPE", type);
    }

    private static void click(View view) {
        // performClick still runs the listener of a disabled view, so without this check a test
        // could press a button a user could not.
        assertTrue(view.isEnabled());
        view.performClick();
    }

    /** The shown row of the list whose comment text is text, or null. */
    private static View row(RecyclerView list, String text) {
        // Only rows that are laid out are children, so a comment scrolled out of view yields null
        // just as a missing one does.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView commentText = (TextView) list.getChildAt(i).findViewById(R.id.commentText);
            if (commentText != null && commentText.getText().toString().equals(text))
                return list.getChildAt(i);
        }
        return null;
    }

    /** Opens the row's options dialog. */
    private static Dialog options(RecyclerView list, String text) {
        // The dialog opened by the row's replyUserLayout is taken to be the latest one
        // ShadowDialog saw.
        row(list, text).findViewById(R.id.replyUserLayout).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the options dialog and confirms the alert it opens. */
    private static void confirm(Dialog options, int button, int warning) {
        click(options.findViewById(button));
        Dialog alert = ShadowDialog.getLatestDialog();
        // The alert's description must match the given warning string, which confirms that the
        // right button was pressed before accepting.
        assertEquals(alert.getContext().getString(warning), ((TextView) alert.findViewById(R.id.alertDescription)).getText().toString());
        click(alert.findViewById(R.id.txtOk));
    }

    @Test
    public void sendReplyToDeleteAndReportComments() {
        logIn(newPhoneNumber());
        // Comments left open behind this screen (it may come from a notification) do not act on
        // its requests.
        Robolectric.buildActivity(CommentActivity.class, commentsOf(POST, 0)).setup().pause().stop();
        CommentActivity activity = open(commentsOf(POST, 0));
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.commentList);
        assertTrue(row(list, SEEDED) != null);

        // nanoTime makes the text unique, so rows left by earlier runs against the same server do
        // not match.
        final String mine = "نظر من " + System.nanoTime();
        EditText sendCommentTxt = (EditText) list.findViewById(R.id.sendCommentTxt);
        sendCommentTxt.setText(mine);
        click(list.findViewById(R.id.sendCommentBtn));
        idleUntil(() -> row(list, mine) != null);
        // A successful send clears the input box.
        assertEquals("", sendCommentTxt.getText().toString());

        Dialog options = options(list, mine);
        // On the user's own comment the report button is hidden. On the seeded comment, further
        // down, the delete button is hidden instead.
        assertEquals(View.GONE, options.findViewById(R.id.reportBtn).getVisibility());
        ((EditText) options.findViewById(R.id.replyTxt)).setText("پاسخ من");
        click(options.findViewById(R.id.sendReplyBtn));
        // The wait ends when the row's reply button shows a count of one, written in Persian
        // digits.
        idleUntil(() -> ((TextView) row(list, mine).findViewById(R.id.replyBtn)).getText().toString().equals("۱ پاسخ"));
        assertEquals("پاسخ من", ((TextView) row(list, mine).findViewById(R.id.replyText)).getText().toString());

        confirm(options(list, mine), R.id.deleteBtn, R.string.txtDeleteCommentWarning);
        idleUntil(() -> row(list, mine) == null);

        options = options(list, SEEDED);
        assertEquals(View.GONE, options.findViewById(R.id.deleteBtn).getVisibility());
        confirm(options, R.id.reportBtn, R.string.txtReportCommentWarning);
        idleUntil(() -> activity.getString(R.string.msg_report_sent).equals(ShadowToast.getTextOfLatestToast()));

        // Read straight from the server with -1: the deleted comment must be gone, and the
        // reported seeded comment must no longer be reportable for this user.
        for (Comment comment : ApplicationContext.getInstance().getService(ContentService.class).getComments(CLID, -1)) {
            assertFalse(comment.Text.equals(mine));
            if (comment.Text.equals(SEEDED))
                assertFalse(comment.commentConfig.isReportable);
        }
    }

    /** Instructor 500's reviews, where user 501 gave 5. */
    @Test
    public void aReviewNeedsARating() {
        logIn(newPhoneNumber());
        // Id 8500 with type 1 opens instructor 500's reviews, as the test's comment says. The
        // seeded review shows its 5 stars and no visible reply button.
        CommentActivity activity = open(commentsOf(8500, 1));
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.commentList);
        View seeded = row(list, "مشاوره بسیار خوبی بود.");
        assertEquals(5, ((RatingBar) seeded.findViewById(R.id.ratingBar)).getRating(), 0);
        assertEquals(View.INVISIBLE, seeded.findViewById(R.id.replyBtn).getVisibility());

        final View sendBtn = list.findViewById(R.id.sendCommentBtn);
        RatingBar rating = (RatingBar) list.findViewById(R.id.sendRatingBar);
        assertEquals(View.VISIBLE, rating.getVisibility());
        ((EditText) list.findViewById(R.id.sendCommentTxt)).setText("خوب بود");
        click(sendBtn);
        // Waiting for the button to be enabled again marks the end of the refused send. Without a
        // rating, the not-sent toast is expected.
        idleUntil(() -> sendBtn.isEnabled());
        assertEquals(activity.getString(R.string.msg_comment_not_sent), ShadowToast.getTextOfLatestToast());

        rating.setRating(4);
        click(sendBtn);
        idleUntil(() -> row(list, "خوب بود") != null);
        // Once a rating of 4 is set, the same text goes through and its new row shows 4 stars.
        assertEquals(4, ((RatingBar) row(list, "خوب بود").findViewById(R.id.ratingBar)).getRating(), 0);
    }

    @Test
    public void aCommentsRepliesOpenOverTheListAndTakeAndLoseAReply() {
        logIn(newPhoneNumber());
        final CommentActivity activity = open(commentsOf(POST, 0));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.commentList);
        click(row(list, SEEDED).findViewById(R.id.replyBtn));
        // The replies list opens inside the same activity, over the comment list, so it is looked
        // up on the activity and no new screen is started.
        idleUntil(() -> activity.findViewById(R.id.repliesList) != null);
        final RecyclerView replies = (RecyclerView) activity.findViewById(R.id.repliesList);
        idleUntil(() -> row(replies, "خوشحالیم که مفید بود.") != null);

        final String mine = "پاسخ " + System.nanoTime();
        ((EditText) replies.findViewById(R.id.sendCommentTxt)).setText(mine);
        click(replies.findViewById(R.id.sendCommentBtn));
        // A reply sent from the replies list appears there. Deleting it through the same options
        // and confirm steps removes it again.
        idleUntil(() -> row(replies, mine) != null);
        confirm(options(replies, mine), R.id.deleteBtn, R.string.txtDeleteCommentWarning);
        idleUntil(() -> row(replies, mine) == null);
    }

    @Test
    public void olderCommentsLoadWhenTheListIsScrolledDown() {
        logIn(newPhoneNumber());
        String prefix = "نظر " + System.nanoTime() + " ";
        // Twenty-one fresh comments are sent to CLID 5023, the source that post 23's screen reads,
        // so the first fetch cannot hold them all.
        for (int i = 1; i <= 21; i++) {
            Comment comment = new Comment();
            comment.CLID = 5023;
            comment.Text = prefix + i;
            ApplicationContext.getInstance().getService(ContentService.class).sendComment(comment);
        }
        final CommentActivity activity = open(commentsOf(23, 0));
        // Trace: newest first, index 20 holds comment 2. So comments 21 down to 2 fill indexes 1
        // to 20, and comment 1 is left for the next fetch.
        assertEquals(prefix + 2, activity.comments.get(20).Text);
        ((RecyclerView) activity.findViewById(R.id.commentList)).scrollToPosition(20);
        // Scrolling to the twenty-first entry triggers the next fetch. That fetch must add comment
        // 1 at index 21.
        idleUntil(() -> activity.comments.size() > 21);
        assertEquals(prefix + 1, activity.comments.get(21).Text);
        // Equal sizes for the set and the list mean the second fetch added nothing that was
        // already shown.
        assertEquals(new HashSet<>(activity.comments).size(), activity.comments.size());
    }

    @Test
    public void aPostThatDoesNotLoadShowsTheEmptyMessage() {
        logIn(newPhoneNumber());
        // start is used in place of open because this list never gets more than one item, so
        // open's wait would not end.
        final CommentActivity activity = start(commentsOf(999, 0));
        idleUntil(() -> activity.emptyCommentList.getVisibility() == View.VISIBLE);
    }
}
