/*
 * Loads pages of comments or reviews through ContentService on CAsyncTask tasks and keeps them in
 * the list comments, whose index 0 is a null placeholder for the send box; RepliesFragment keeps
 * its own list the same way. The first load also resolves clid, which every later page request,
 * new comment and reply needs, so the list and its send box are built only once clid is known.
 * Both lists page through appendPage, which uses the last row's id as the cursor for the next
 * request. Replies, deletions and reports arrive as CallbackCenter events only while the activity
 * is resumed, and their results are written into both the main list and any open RepliesFragment.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belvotix.core.android.widget.Utils;
import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardActivity;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.android.module.CommentRecyclerAdapter;
import com.talnebex.manmamanam.content.android.widget.SendTextWatcher;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.Comment;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.NotificationData;
import com.talnebex.manmamanam.content.common.entity.Review;
import com.talnebex.manmamanam.content.service.ContentService;
import com.telerik.widget.list.LoadOnDemandBehavior;
import com.telerik.widget.list.RadListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments on a post (COMMENT_TYPE 0, CONTENT_TO_SHOW_COMMENTS the post's id, whose CLID is read
 * with the post) or the reviews on a source (COMMENT_TYPE 1, CONTENT_TO_SHOW_COMMENTS the source's
 * CLID), newest first and older ones as the list scrolls. Row 0 is the box for a new comment (with
 * a rating for reviews). The rows' options dialog asks for a reply, a deletion or a report through
 * CallbackCenter, and this activity does them. A comment's replies open in a RepliesFragment over
 * the list. Opened from a notification (FROM_NOTIFICATION), the replies of the comment that
 * SHOW_REPLIES_DATA names open once the first comments are shown, if that comment is among them.
 */
public class CommentActivity extends StandardActivity {
    /**
     * Values of the COMMENT_TYPE extra; any value other than TYPE_REVIEWS is treated as post
     * comments.
     */
    public static final int TYPE_POST_COMMENTS = 0;
    public static final int TYPE_REVIEWS = 1;

    ContentService contentService;
    /**
     * A post id for TYPE_POST_COMMENTS and a source CLID for TYPE_REVIEWS.
     */
    long sourceId;
    int commentType;
    /**
     * The commented source, -1 until known.
     */
    long clid = -1;
    /**
     * Paging cursor: the id of the last comment received, -1 before the first page.
     */
    long lastCommentId = -1;
    /**
     * The comment whose replies open after the first page; -1 means none.
     */
    long commentToOpen = -1;

    RadListView listView;
    RotateLoading rotateLoading;
    View emptyCommentList;
    LoadOnDemandBehavior loadOnDemandBehavior;
    /**
     * Index 0 is null and stands for the send box; comments start at index 1.
     */
    List<Comment> comments = new ArrayList<>();
    CommentRecyclerAdapter adapter;

    EditText sendCommentTxt;
    ImageView sendCommentBtn;
    RatingBar sendRatingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        contentService = ApplicationContext.getInstance().getService(ContentService.class);

        Bundle extras = getIntent().getExtras();
        // getLong gives 0 when the extra is absent.
        sourceId = extras.getLong("CONTENT_TO_SHOW_COMMENTS");
        commentType = extras.getInt("COMMENT_TYPE", TYPE_POST_COMMENTS);
        // Only a launch from a notification looks for a comment to open, and only the two
        // notification data types carrying a CommentId set it; anything else leaves -1.
        if (extras.getBoolean("FROM_NOTIFICATION")) {
            Object data = extras.getSerializable("SHOW_REPLIES_DATA");
            if (data instanceof NotificationData.CommentOnPostActionData)
                commentToOpen = ((NotificationData.CommentOnPostActionData) data).CommentId;
            else if (data instanceof NotificationData.ReplyOnCommentActionData)
                commentToOpen = ((NotificationData.ReplyOnCommentActionData) data).CommentId;
        }

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        rotateLoading = (RotateLoading) findViewById(R.id.rotateloading);
        emptyCommentList = findViewById(R.id.emptyCommentList);
        listView = (RadListView) findViewById(R.id.commentList);
        loadOnDemandBehavior = new LoadOnDemandBehavior();
        loadOnDemandBehavior.setMode(LoadOnDemandBehavior.LoadOnDemandMode.AUTOMATIC);
        loadOnDemandBehavior.addListener(new LoadOnDemandBehavior.LoadOnDemandListener() {
            public void onLoadStarted() {
                new LoadCommentsTask().execute();
            }

            public void onLoadFinished() {
            }
        });
        // In AUTOMATIC mode the next page is requested once five or fewer rows remain below the
        // visible ones.
        loadOnDemandBehavior.setMaxRemainingItems(5);
        // Off until the first comments are shown.
        loadOnDemandBehavior.setEnabled(false);
        listView.addBehavior(loadOnDemandBehavior);

        // The spinner shows until the first page arrives; LoadCommentsTask stops it in
        // onPostExecute.
        rotateLoading.start();
        new LoadCommentsTask().execute();
    }

    /**
     * Only the comments in front act on the requests, so one opened over another does not send
     * them twice.
     */
    @Override
    protected synchronized void onResume() {
        super.onResume();
        CallbackCenter.getInstance().registerObserver(CallbackCenter.commentToReply, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.commentToDelete, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.commentToReport, this);
    }

    @Override
    protected void onPause() {
        CallbackCenter.getInstance().unregisterObserver(CallbackCenter.commentToReply, this);
        CallbackCenter.getInstance().unregisterObserver(CallbackCenter.commentToDelete, this);
        CallbackCenter.getInstance().unregisterObserver(CallbackCenter.commentToReport, this);
        super.onPause();
    }

    /**
     * commentToReply carries the comment and the reply's text; commentToDelete and commentToReport
     * the comment. They are posted on the main thread, from the rows' dialogs.
     */
    @Override
    public void callback(int id, Object... data) {
        // The base class handles the event first; the ids below are only the ones registered in
        // onResume.
        super.callback(id, data);
        // Each request starts its own task; the results are applied on the main thread in that
        // task's onPostExecute.
        if (id == CallbackCenter.commentToReply)
            new SendReplyTask((Comment) data[0]).execute((String) data[1]);
        else if (id == CallbackCenter.commentToDelete)
            new DeleteCommentTask().execute((Comment) data[0]);
        else if (id == CallbackCenter.commentToReport)
            new ReportCommentTask().execute((Comment) data[0]);
    }

    /**
     * Shows the replies of comment over the list; Back returns to the list.
     */
    public void loadRepliesFragment(Comment comment, long clid) {
        // The comment is passed as a Serializable copy, so RepliesFragment.parent is matched
        // against list items with equals, not by identity.
        RepliesFragment fragment = new RepliesFragment();
        Bundle args = new Bundle();
        args.putSerializable("COMMENT", comment);
        args.putLong("CLID", clid);
        fragment.setArguments(args);
        loadFragment(this, fragment, R.id.commentContainer, true, R.anim.fragment_out, R.anim.fragment_in, R.anim.fragment_pop_out, R.anim.fragment_pop_in);
    }

    /**
     * Returns null when the container holds nothing or a different fragment, which callers read as
     * "no replies open".
     */
    private RepliesFragment getRepliesFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.commentContainer);
        return fragment instanceof RepliesFragment ? (RepliesFragment) fragment : null;
    }

    private View createSendHeader() {
        // Inflated without a parent, so RecyclerView layout params are set by hand for the header
        // to span the row width.
        View header = getLayoutInflater().inflate(R.layout.comment_send_header, null);
        header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sendCommentTxt = (EditText) header.findViewById(R.id.sendCommentTxt);
        sendCommentBtn = (ImageView) header.findViewById(R.id.sendCommentBtn);
        sendRatingBar = (RatingBar) header.findViewById(R.id.sendRatingBar);
        // The rating bar is shown only for reviews; post comments send no rating.
        if (commentType == TYPE_REVIEWS)
            sendRatingBar.setVisibility(View.VISIBLE);
        sendCommentTxt.addTextChangedListener(new SendTextWatcher(sendCommentBtn, sendCommentTxt));
        sendCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Comment comment;
                if (commentType == TYPE_REVIEWS) {
                    Review review = new Review();
                    // The cast drops any fraction, so a rating of 3.5 is sent as 3.
                    review.Rate = (int) sendRatingBar.getRating();
                    comment = review;
                } else
                    comment = new Comment();
                // clid is already known here, because the header is created only after the first
                // load has set it.
                comment.CLID = clid;
                comment.Text = sendCommentTxt.getText().toString();
                // Off while sending, so one comment is not sent twice.
                sendCommentBtn.setEnabled(false);
                new SendCommentTask().execute(comment);
            }
        });
        return header;
    }

    /**
     * indexOf uses equals; index 0 is the header slot and -1 means not listed, so only positive
     * indexes are refreshed. The open replies list is refreshed too, since the same comment may be
     * shown there.
     */
    private void notifyCommentChanged(Comment comment) {
        int index = comments.indexOf(comment);
        if (index > 0)
            adapter.notifyItemChanged(index);
        RepliesFragment repliesFragment = getRepliesFragment();
        if (repliesFragment != null)
            repliesFragment.notifyReplyChanged(comment);
    }

    /**
     * Takes a deleted comment out of the lists; a deleted reply also leaves its comment's first
     * replies and count. The replies of a deleted comment close.
     */
    private void removeComment(Comment comment) {
        // Removed from the main list first; a reply not listed there is left unchanged by this
        // call.
        adapter.remove(comment);
        RepliesFragment repliesFragment = getRepliesFragment();
        // When the deleted comment is the one whose replies are open, that view is closed, and it
        // is not touched further below.
        if (repliesFragment != null && repliesFragment.parent.equals(comment)) {
            getSupportFragmentManager().popBackStack();
            repliesFragment = null;
        }
        Comment parent = null;
        // A reply removed from the open replies list makes that fragment's parent the comment
        // whose count drops.
        if (repliesFragment != null && repliesFragment.adapter.remove(comment))
            parent = repliesFragment.parent;
        // The null header slot is skipped; a comment whose preview list held the deleted reply is
        // also taken as its parent.
        for (Comment item : comments) {
            if (item != null && item.Replies != null && item.Replies.remove(comment))
                parent = item;
        }
        // The count drops once even when the reply was found in both places, because parent is
        // only set, never accumulated.
        if (parent != null) {
            parent.ReplyCount--;
            notifyCommentChanged(parent);
        }
    }

    class LoadCommentsTask extends CAsyncTask<Void, Void, List<Comment>> {
        @Override
        protected List<Comment> doInBackground(Void... params) {
            // clid is resolved once: reviews use sourceId directly, while post comments need the
            // post read first. If the post cannot be read, clid stays -1 and the task returns
            // null.
            if (clid == -1) {
                if (commentType == TYPE_REVIEWS)
                    clid = sourceId;
                else {
                    Content content = contentService.getContent(sourceId);
                    if (content == null)
                        return null;
                    clid = content.CLID;
                }
            }
            if (commentType == TYPE_REVIEWS) {
                List<Review> reviews = contentService.getReviews(clid, lastCommentId);
                // Copied into a List<Comment> so both types share one adapter and appendPage.
                return reviews == null ? null : new ArrayList<Comment>(reviews);
            }
            return contentService.getComments(clid, lastCommentId);
        }

        @Override
        protected void onPostExecute(List<Comment> result) {
            // The activity may be closing by the time the answer arrives.
            if (isFinishing())
                return;
            rotateLoading.stop();
            rotateLoading.setVisibility(View.GONE);
            if (adapter == null) {
                // clid still -1 means the post could not be read, so only the empty message shows
                // and no adapter or load-more is set up. With clid known, even a failed first page
                // builds the list and leaves load-more on.
                if (clid == -1) {
                    emptyCommentList.setVisibility(View.VISIBLE);
                    return;
                }
                // Index 0 is the header's slot.
                comments.add(null);
                adapter = new CommentRecyclerAdapter(CommentActivity.this, comments, createSendHeader(), clid);
                listView.setAdapter(adapter);
            }
            // The returned id becomes the cursor for the next LoadCommentsTask.
            lastCommentId = appendPage(adapter, comments, loadOnDemandBehavior, result, lastCommentId);
            if (result == null)
                return;

            // The comment is searched for only among the rows loaded so far and is cleared after
            // the first successful page, so later pages never open it.
            if (commentToOpen != -1) {
                for (Comment comment : comments) {
                    if (comment != null && comment.Id == commentToOpen) {
                        loadRepliesFragment(comment, clid);
                        break;
                    }
                }
                commentToOpen = -1;
            }
        }
    }

    /**
     * Ends a load-more cycle of list with the page result. Without an answer load-more stays on,
     * so a later scroll asks again; an empty page turns it off. Rows already listed are not added
     * again. Returns the id of the page's last row, or lastId when the page has none.
     */
    static long appendPage(CommentRecyclerAdapter adapter, List<Comment> list, LoadOnDemandBehavior loadOnDemandBehavior, List<Comment> result, long lastId) {
        // Ends the adapter's load-more indicator whatever the outcome.
        adapter.notifyLoadingFinished();
        if (result == null) {
            loadOnDemandBehavior.setEnabled(true);
            return lastId;
        }
        // An empty page means no older rows, so scrolling asks no more.
        loadOnDemandBehavior.setEnabled(!result.isEmpty());
        // The size before appending is the position of the first new row, which
        // notifyItemRangeInserted needs.
        int start = list.size();
        int count = 0;
        for (Comment comment : result) {
            // contains uses equals, so a row already shown is skipped. For example, with list
            // [null, A, B] and result [B, C, D], C and D are added at 3 with count 2 and D's id is
            // returned.
            if (!list.contains(comment)) {
                list.add(comment);
                count++;
            }
        }
        if (count > 0)
            adapter.notifyItemRangeInserted(start, count);
        // The cursor is the last row of the page even when that row was skipped as a duplicate.
        return result.isEmpty() ? lastId : result.get(result.size() - 1).Id;
    }

    class SendCommentTask extends CAsyncTask<Comment, Void, Comment> {
        @Override
        protected Comment doInBackground(Comment... params) {
            // Dispatches on the runtime type, because a Review is also a Comment.
            if (params[0] instanceof Review)
                return contentService.sendReview((Review) params[0]);
            return contentService.sendComment(params[0]);
        }

        @Override
        protected void onPostExecute(Comment comment) {
            // null means sending failed: the button is enabled again and the text kept, so the
            // user can retry.
            if (comment == null) {
                sendCommentBtn.setEnabled(true);
                Toast.makeText(CommentActivity.this, R.string.msg_comment_not_sent, Toast.LENGTH_SHORT).show();
                return;
            }
            adapter.addItem(comment);
            // Scrolls to row 0, the send box.
            listView.scrollToPosition(0);
            sendCommentTxt.setText("");
            sendRatingBar.setRating(0);
            AndroidUtilities.hideKeyboard(sendCommentTxt);
        }
    }

    class SendReplyTask extends CAsyncTask<String, Void, Comment> {
        /**
         * Captured when the task is made, since the callback data is gone by the time the task
         * runs.
         */
        final Comment parent;

        SendReplyTask(Comment parent) {
            this.parent = parent;
        }

        @Override
        protected Comment doInBackground(String... params) {
            Comment reply = new Comment();
            reply.CLID = clid;
            reply.Text = params[0];
            // The reply is sent with the parent's id and the source's clid.
            return contentService.sendReply(reply, parent.Id);
        }

        @Override
        protected void onPostExecute(Comment reply) {
            if (reply == null) {
                Toast.makeText(CommentActivity.this, R.string.msg_comment_not_sent, Toast.LENGTH_SHORT).show();
                return;
            }
            // The count and the preview list are updated locally instead of reloading the
            // comments.
            parent.ReplyCount++;
            if (parent.Replies == null)
                parent.Replies = new ArrayList<>();
            parent.Replies.add(reply);
            notifyCommentChanged(parent);
            RepliesFragment repliesFragment = getRepliesFragment();
            // When this parent's replies are open, the new reply is added there too.
            if (repliesFragment != null && repliesFragment.parent.equals(parent))
                repliesFragment.adapter.addItem(reply);
        }
    }

    class DeleteCommentTask extends CAsyncTask<Comment, Void, Boolean> {
        /**
         * Set in doInBackground and read in onPostExecute, so onPostExecute knows which comment to
         * take out.
         */
        Comment comment;

        @Override
        protected Boolean doInBackground(Comment... params) {
            comment = params[0];
            return contentService.deleteComment(comment);
        }

        @Override
        protected void onPostExecute(Boolean deleted) {
            // Removal happens only after the service confirms it and while the activity is still
            // open.
            if (deleted && !isFinishing())
                removeComment(comment);
        }
    }

    class ReportCommentTask extends CAsyncTask<Comment, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Comment... params) {
            return contentService.reportComment(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean reported) {
            // A failed report reuses the "not sent" message.
            Toast.makeText(CommentActivity.this, reported ? R.string.msg_report_sent : R.string.msg_comment_not_sent, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The replies of one comment (argument COMMENT, with CLID its source), newest first and older
     * ones as the list scrolls. Row 0 shows the comment, with a box for a new reply when the
     * comment takes replies; the reply goes out through commentToReply like the dialog's.
     */
    public static class RepliesFragment extends StandardFragment {
        Comment parent;
        /**
         * The source of the comment, passed in so the adapter and replies use the same CLID as the
         * main list.
         */
        long clid;
        /**
         * Paging cursor of the replies, -1 before the first page.
         */
        long lastReplyId = -1;
        List<Comment> replies = new ArrayList<>();
        CommentRecyclerAdapter adapter;
        RotateLoading rotateLoading;
        LoadOnDemandBehavior loadOnDemandBehavior;
        /**
         * Fetched when the fragment object is constructed, before any view exists.
         */
        ContentService contentService = ApplicationContext.getInstance().getService(ContentService.class);

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            parent = (Comment) getArguments().getSerializable("COMMENT");
            clid = getArguments().getLong("CLID");
            View rootView = inflater.inflate(R.layout.fragment_comment_replies, container, false);
            RadListView listView = (RadListView) rootView.findViewById(R.id.repliesList);
            rotateLoading = (RotateLoading) rootView.findViewById(R.id.rotateloading);

            // The fields outlive the view, so when the view is made again, for example on
            // returning through the back stack, the list and cursor are reset to avoid duplicated
            // rows.
            replies.clear();
            lastReplyId = -1;
            // Index 0 is the header's slot.
            replies.add(null);
            adapter = new CommentRecyclerAdapter(getActivity(), replies, createHeader(inflater), clid);
            listView.setAdapter(adapter);

            loadOnDemandBehavior = new LoadOnDemandBehavior();
            loadOnDemandBehavior.setMode(LoadOnDemandBehavior.LoadOnDemandMode.AUTOMATIC);
            loadOnDemandBehavior.addListener(new LoadOnDemandBehavior.LoadOnDemandListener() {
                public void onLoadStarted() {
                    new LoadRepliesTask().execute();
                }

                public void onLoadFinished() {
                }
            });
            loadOnDemandBehavior.setMaxRemainingItems(5);
            // Off until the first page is shown, as in the activity.
            loadOnDemandBehavior.setEnabled(false);
            listView.addBehavior(loadOnDemandBehavior);

            rotateLoading.start();
            new LoadRepliesTask().execute();
            return rootView;
        }

        private View createHeader(LayoutInflater inflater) {
            // A vertical container that stacks the commented comment above the reply box.
            LinearLayout header = new LinearLayout(getActivity());
            header.setOrientation(LinearLayout.VERTICAL);
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            View commentView = inflater.inflate(R.layout.fragment_comment_item_2, header, false);
            ((TextView) commentView.findViewById(R.id.commentSenderName)).setText(parent.User.getNickname());
            ((TextView) commentView.findViewById(R.id.commentSentTime)).setText(Utils.timeElapsedFromDate(parent.Date.getTime(), ApplicationContext.getInstance().getNTPTime()));
            ((TextView) commentView.findViewById(R.id.commentText)).setText(parent.Text);
            MediaController.getInstance().loadImage((ImageView) commentView.findViewById(R.id.commentSenderPic), parent.User.ProfilePic, R.drawable.samplepic_2);
            // The reply button is hidden because replying here goes through the box below.
            commentView.findViewById(R.id.replyBtn).setVisibility(View.GONE);
            header.addView(commentView);

            View sendView = inflater.inflate(R.layout.comment_send_header, header, false);
            final EditText replyTxt = (EditText) sendView.findViewById(R.id.sendCommentTxt);
            ImageView sendReplyBtn = (ImageView) sendView.findViewById(R.id.sendCommentBtn);
            replyTxt.setHint(R.string.hint_reply);
            replyTxt.addTextChangedListener(new SendTextWatcher(sendReplyBtn, replyTxt));
            sendReplyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity, registered while resumed, turns this event into a
                    // SendReplyTask. The box is cleared at once, not after the send succeeds.
                    CallbackCenter.getInstance().notifyObservers(CallbackCenter.commentToReply, parent, replyTxt.getText().toString());
                    replyTxt.setText("");
                }
            });
            // The box is hidden when the comment's commentConfig does not allow replies.
            sendView.setVisibility(parent.commentConfig.isReplyEnable ? View.VISIBLE : View.GONE);
            header.addView(sendView);
            return header;
        }

        /**
         * Index 0 is the header slot and -1 means not listed, so only positive indexes are
         * refreshed.
         */
        void notifyReplyChanged(Comment reply) {
            int index = replies.indexOf(reply);
            if (index > 0)
                adapter.notifyItemChanged(index);
        }

        class LoadRepliesTask extends CAsyncTask<Void, Void, List<Comment>> {
            @Override
            protected List<Comment> doInBackground(Void... params) {
                // Pages by the parent's id, with the last reply id as cursor.
                return contentService.getReplies(parent.Id, lastReplyId);
            }

            @Override
            protected void onPostExecute(List<Comment> result) {
                // The fragment may have been popped while the request ran.
                if (!isAdded())
                    return;
                rotateLoading.stop();
                rotateLoading.setVisibility(View.GONE);
                lastReplyId = appendPage(adapter, replies, loadOnDemandBehavior, result, lastReplyId);
            }
        }
    }
}
