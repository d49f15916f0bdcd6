/*
 * Shows a one-to-five star rating inside a chat bubble and lets the message's rater submit it. The
 * constructor stacks a RatingBar above a hidden send button. bind loads the stored rate, and only
 * when the rater is the signed-in user does it make the bar editable and wire the listeners.
 * Touching the stars reveals the button. A click writes the whole-star rating back into the
 * message and publishes it through CallbackCenter.
 */
package com.talnebex.manmamanam.content.android.module.chat.cell.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.RateChatMessage;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.UserConfig;

public class FiveStarRateChatCell extends LinearLayout implements BindingCell {

    RatingBar ratingBar;
    TextView sendBtn;

    public FiveStarRateChatCell(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        ratingBar = new RatingBar(context, null);
        ratingBar.setMax(5);
        ratingBar.setNumStars(5);
        // Whole stars only, and the bar starts empty until bind loads the stored rate.
        ratingBar.setStepSize(1);
        ratingBar.setRating(0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addView(ratingBar, lp);

        sendBtn = new TextView(context);
        sendBtn.setBackgroundResource(R.drawable.clickable_transparent_gray);
        sendBtn.setText("ثبت");
        sendBtn.setTextColor(0xFFf5f5f5);
        sendBtn.setGravity(Gravity.CENTER);
        sendBtn.setClickable(true);
        sendBtn.setMaxLines(1);
        // Hidden until the user changes the rating through the bar.
        sendBtn.setVisibility(View.GONE);

        LayoutParams bLp = new LayoutParams(AndroidUtilities.dp(60), AndroidUtilities.dp(30));
        bLp.leftMargin = AndroidUtilities.dp(8);
        bLp.rightMargin = AndroidUtilities.dp(4);
        bLp.gravity = Gravity.CENTER_HORIZONTAL;

        addView(sendBtn, bLp);
    }

    @Override
    public void bind(final ChatMessage message) {
        // The cast throws ClassCastException for any other message type, so this part must only be
        // bound to rate messages.
        final RateChatMessage rateChatMessage = (RateChatMessage) message;
        ratingBar.setRating(rateChatMessage.rate);

        // Only the rater may edit the rating, and everyone else sees a read-only indicator.
        if (rateChatMessage.rater.UserId == UserConfig.currentUserSession.getUser().UserId) {
            ratingBar.setIsIndicator(false);
            sendBtn.setVisibility(View.GONE);
            sendBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bar holds whole stars, so the cast to int loses nothing. A rating
                    // outside 1 to 5 is ignored, and the button then stays visible.
                    int rating = (int) ratingBar.getRating();
                    if (rating > 0 && rating <= 5) {
                        Log.i("RateChatCell", "You rated: " + rating);
                        rateChatMessage.rate = rating;
                        CallbackCenter.getInstance().notifyObservers(CallbackCenter.RateChatMessage_toSend, rateChatMessage);
                        sendBtn.setVisibility(View.GONE);
                    }
                }
            });
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // Snaps a cleared bar back to one star so a sent rating is never zero.
                    // Example: a drag to 0 ends at 1. That setRating call reenters this listener
                    // with fromUser false, which leaves the button as it was.
                    if (rating < 1f) {
                        ratingBar.setRating(1);
                    }
                    if (fromUser)
                        sendBtn.setVisibility(View.VISIBLE);
                }
            });
        } else {
            ratingBar.setIsIndicator(true);
            sendBtn.setVisibility(View.GONE);
        }


    }
}
