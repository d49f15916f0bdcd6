/*
 * Shows comments in a list where position 0 is a header view supplied by the caller and every
 * later position is a comment row. Binding fills the sender, the elapsed time measured against NTP
 * time, the text and the profile picture, adds a rating bar for Review items, and rebuilds the
 * inline reply rows on every bind. Taps open a profile, open the replies fragment through
 * CommentActivity, or open CommentOptionsDialog, which passes delete, report and reply requests to
 * CallbackCenter observers instead of acting on them itself. Element 0 of the comment list lines
 * up with the header, so new comments go in at index 1.
 */
package com.talnebex.manmamanam.content.android.module;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.content.CommentActivity;
import com.talnebex.manmamanam.content.android.module.profile.ProfileActivity;
import com.talnebex.manmamanam.content.android.widget.SendTextWatcher;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.Comment;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.Review;
import com.talnebex.manmamanam.content.common.entity.User;
import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.ListViewHolder;

import java.util.List;

public class CommentRecyclerAdapter extends ListViewAdapter {

    /**
     * The same list is handed to the base adapter; its element 0 sits under the header row and is
     * never bound as a comment.
     */
    private List<Comment> itemCommentList;
    /**
     * Starts ProfileActivity, inflates reply rows, and is cast to CommentActivity when a reply
     * button is tapped, so it must be one in that case.
     */
    private Activity context;
    private View headerView;
    /**
     * Handed unchanged to loadRepliesFragment along with the tapped comment.
     */
    private long clid;
    private MediaController mediaController = MediaController.getInstance();

    public CommentRecyclerAdapter(Activity context, List<Comment> itemCommentList, View headerView, long clid) {
        super(itemCommentList);
        this.itemCommentList = itemCommentList;
        this.context = context;
        this.headerView = headerView;
        this.clid = clid;
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ListViewHolder viewHolder = null;
        View itemLayoutView;
        // Type 1 inflates a comment row and type 0 wraps the caller's header view; getItemViewType
        // only yields these two, so the null fallback is not reached from it.
        if (viewType == 1) {
            itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_comment_item_2, null);
            viewHolder = new ViewHolder(itemLayoutView);
        } else if (viewType == 0) {
            viewHolder = new ListViewHolder(headerView);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ListViewHolder listViewHolder, int position) {
        // Position 0 is the header, which arrives already built and needs no binding.
        if (position != 0) {
            final ViewHolder viewHolder = (ViewHolder) listViewHolder;
            // Position maps straight to the list index because index 0 is the header slot.
            final Comment item = itemCommentList.get(position);

            viewHolder.commentSenderName.setText(item.User.getNickname());
            long ntpTime = ApplicationContext.getInstance().getNTPTime();
            // Elapsed time is measured against the NTP time kept by ApplicationContext rather than
            // the device clock.
            viewHolder.commentSentTime.setText(Utils.timeElapsedFromDate(item.Date.getTime(), ntpTime));
            viewHolder.commentText.setText(item.Text);
            // Reviews skip this because their reply button is forced to INVISIBLE further down.
            if (!(item instanceof Review))
                viewHolder.replyBtn.setVisibility(item.commentConfig.isReplyEnable() ? View.VISIBLE : View.GONE);
            mediaController.loadImage(viewHolder.commentSenderPic, item.User.ProfilePic, R.drawable.samplepic_2);

            // Holders are recycled, so every visibility and listener set in one branch is reset in
            // the other; without the null listener, a review could open the options dialog left
            // behind by an earlier plain comment.
            if (item instanceof Review) {
                Review reviewItem = (Review) item;
                viewHolder.ratingBar.setVisibility(View.VISIBLE);
                viewHolder.ratingBar.setRating(reviewItem.Rate);
                // INVISIBLE keeps the button's space in the layout, unlike GONE used for plain
                // comments with replies disabled.
                viewHolder.replyBtn.setVisibility(View.INVISIBLE);
                viewHolder.replyUserLayout.setOnClickListener(null);
            } else {
                viewHolder.ratingBar.setVisibility(View.GONE);
                viewHolder.replyUserLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommentOptionsDialog dialog = new CommentOptionsDialog(context, item);
                        // A transparent window background leaves only the dialog layout's own
                        // drawing visible.
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.show();
                        // The size is changed after show(), copying the current window attributes
                        // so that only width and height differ.
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        Window window = dialog.getWindow();
                        lp.copyFrom(window.getAttributes());
                        //This makes the dialog take up the full width
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        window.setAttributes(lp);
                    }
                });
                viewHolder.replyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        // The reply flag is checked again at tap time, and the cast needs the
                        // hosting activity to be a CommentActivity.
                        if (item.commentConfig.isReplyEnable) {
                            ((CommentActivity) context).loadRepliesFragment(item, clid);
                        }
                    }
                });
            }

            viewHolder.commentSenderPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    showProfile(item.User);
                }
            });

            // With replies, the button shows the count followed by the same word used alone when
            // there are none, with digits converted by Utils.persianNumbers; a count of 3 is
            // formatted first as "3" plus the word, then its digit is converted.
            if (item.ReplyCount > 0) {
                viewHolder.replyBtn.setText(Utils.persianNumbers(String.format("%d پاسخ", item.ReplyCount)));
                viewHolder.replyUserMainLayout.setVisibility(View.VISIBLE);
                // Clearing first is needed because a recycled row still holds reply views from its
                // previous comment, which would otherwise pile up.
                viewHolder.replyUserMainLayout.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(context);
                // Rows come from item.Replies, not from ReplyCount, so the number of rows shown
                // matches whatever the Replies list holds.
                for (final Comment reply : item.Replies) {
                    View repLayout = inflater.inflate(R.layout.fragment_comment_reply_item, null);
                    ImageView repProPic = (ImageView) repLayout.findViewById(R.id.replySenderPic);
                    TextView repSenderName = (TextView) repLayout.findViewById(R.id.replySenderName);
                    TextView repSentTime = (TextView) repLayout.findViewById(R.id.commentSentTime);
                    TextView replyText = (TextView) repLayout.findViewById(R.id.replyText);
                    Media pic = reply.User.getProfilePic();

                    mediaController.loadImage(repProPic, pic, R.drawable.samplepic_2);
                    repSenderName.setText(reply.User.Nickname);
                    repSentTime.setText(Utils.timeElapsedFromDate(reply.Date.getTime(),
                            ApplicationContext.getInstance().getNTPTime()));
                    replyText.setText(reply.Text);

                    repProPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            showProfile(reply.User);
                        }
                    });
                    viewHolder.replyUserMainLayout.addView(repLayout);
                }
            } else {
                // The reply container is hidden and the label reset, so a recycled row shows no
                // replies or count from an earlier comment.
                viewHolder.replyUserMainLayout.setVisibility(View.GONE);
                viewHolder.replyBtn.setText("پاسخ");
            }

        }
    }

    /**
     * The intent is built with the application context but started from the activity; the user
     * travels as the "USER" extra, so User must be a type putExtra accepts.
     */
    private void showProfile(User user) {
        Intent intent = new Intent(ApplicationContext.getInstance(), ProfileActivity.class);
            intent.putExtra("USER",user);
        context.startActivity(intent);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position is the header; every other position is a comment row.
        return position == 0 ? 0 : 1;
    }

    /**
     * Index 1 puts the new comment first, just below the header, and notifyItemInserted(1)
     * refreshes only that row; the list must be mutable and already hold the header slot at index
     * 0, or add(1, …) throws.
     */
    public void addItem(Comment comment) {
        itemCommentList.add(1, comment);
        notifyItemInserted(1);
    }

    /**
     * Looks up every view of a comment row once, so binding only sets values on them.
     */
    public class ViewHolder extends ListViewHolder {
        public View itemView;
        public TextView commentSenderName, commentSentTime, commentText;
        public RatingBar ratingBar;
        public ImageView commentSenderPic;
        public View commentMainLayout;
        public ViewGroup replyUserMainLayout, replyUserLayout;
        public TextView replyBtn;

        public ViewHolder(View view) {
            super(view);
            itemView = view;
            commentSenderName = (TextView) view.findViewById(R.id.commentSenderName);
            commentSentTime = (TextView) view.findViewById(R.id.commentSentTime);
            ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
            commentText = (TextView) view.findViewById(R.id.commentText);
            commentSenderPic = (ImageView) view.findViewById(R.id.commentSenderPic);
            commentMainLayout = view.findViewById(R.id.commentMainLayout);
            replyUserMainLayout = (ViewGroup) view.findViewById(R.id.replyUserMainLayout);
            replyUserLayout = (ViewGroup) view.findViewById(R.id.replyUserLayout);
            replyBtn = (TextView) view.findViewById(R.id.replyBtn);
        }
    }

    /**
     * Options dialog for one comment: delete, report and instant reply appear only when the
     * comment's config allows them, and each action is posted to CallbackCenter for observers to
     * carry out.
     */
    private class CommentOptionsDialog extends Dialog implements
            View.OnClickListener {

        private EditText replyTxt;
        public Activity activity;
        private Comment comment;

        CommentOptionsDialog(Activity activity, Comment comment) {
            super(activity);
            this.activity = activity;
            this.comment = comment;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Has to come before setContentView, which is when the window's features are fixed.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.comment_options_dialog);

            findViewById(R.id.optionHeader).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            ((TextView) findViewById(R.id.commentSenderName)).setText(comment.User.Nickname);
            ((TextView) findViewById(R.id.commentText)).setText(comment.Text);
            Button deleteBtn = (Button) findViewById(R.id.deleteBtn);
            // The dialog itself is the click listener for delete and report; its onClick tells
            // them apart by view id.
            if (comment.commentConfig.isDeletable) {
                deleteBtn.setOnClickListener(this);
                deleteBtn.setVisibility(View.VISIBLE);
            } else deleteBtn.setVisibility(View.GONE);

            Button reportBtn = (Button) findViewById(R.id.reportBtn);
            if (comment.commentConfig.isReportable) {
                reportBtn.setOnClickListener(this);
                reportBtn.setVisibility(View.VISIBLE);
            } else reportBtn.setVisibility(View.GONE);
            ViewGroup instantReplyLayout = (ViewGroup) findViewById(R.id.instantReplyLayout);

            if (comment.commentConfig.isReplyEnable) {
                instantReplyLayout.setVisibility(View.VISIBLE);
                ImageView sendReplyBtn = (ImageView) findViewById(R.id.sendReplyBtn);
                replyTxt = (EditText) findViewById(R.id.replyTxt);
                // SendTextWatcher receives both the button and the field it watches.
                replyTxt.addTextChangedListener(new SendTextWatcher(sendReplyBtn, replyTxt));
                sendReplyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Observers receive the comment and the typed text under the
                        // commentToReply key, and the dialog closes right after.
                        CallbackCenter.getInstance().notifyObservers(CallbackCenter.commentToReply, comment, replyTxt.getText().toString());
                        dismiss();
                    }
                });
            } else instantReplyLayout.setVisibility(View.GONE);
        }

        /**
         * Builds a confirmation alert from custom_alert for delete or report; No only closes the
         * alert, and Ok posts the matching key with the comment before closing.
         */
        @Override
        public void onClick(View v) {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            LayoutInflater inflater = activity.getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.custom_alert, null);
            final TextView tv = (TextView) dialogView.findViewById(R.id.alertDescription);
            dialogBuilder.setView(dialogView);
            TextView txtNo = (TextView) dialogView.findViewById(R.id.txtNo);
            TextView txtOk = (TextView) dialogView.findViewById(R.id.txtOk);
            final AlertDialog alertDialog = dialogBuilder.create();

            txtNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

            switch (v.getId()) {
                case R.id.deleteBtn:

                    tv.setText(R.string.txtDeleteCommentWarning);
                    // For delete the alert is shown before Ok gets its listener and for report
                    // after; either way the listener is in place before the user can tap.
                    alertDialog.show();
                    txtOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CallbackCenter.getInstance().notifyObservers(CallbackCenter.commentToDelete, comment);
                            alertDialog.dismiss();
                        }
                    });
                    break;
                case R.id.reportBtn:
                    tv.setText(R.string.txtReportCommentWarning);
                    txtOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CallbackCenter.getInstance().notifyObservers(CallbackCenter.commentToReport, comment);
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();

                    break;

            }
            // The options dialog closes whichever button was tapped, leaving the confirmation
            // alert on its own.
            dismiss();
        }
    }

}
