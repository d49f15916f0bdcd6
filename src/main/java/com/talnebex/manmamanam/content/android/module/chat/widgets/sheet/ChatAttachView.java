/*
 * Shows a grid of attach buttons, four per row, whose last button is always the close button, and
 * reports each tap to a delegate with the button's index and label. One constructor builds a fixed
 * camera, gallery and close set, and the other builds the set from SendingOptions. Both store the
 * buttons in views, which onMeasure and onLayout size and place. The reveal hooks share views and
 * distCache: onRevealAnimationStart shrinks every button and resets its distance and its
 * R.string.app_name tag. Each onRevealAnimationProgress call then pops a button once the reveal
 * circle reaches it, marking it through that tag so it animates once per opening.
 */
package com.talnebex.manmamanam.content.android.module.chat.widgets.sheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.chat.ChatActivity;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.callback.delegate.CallbackObserver;
import com.talnebex.manmamanam.content.common.entity.SendingOptions;

import java.util.ArrayList;
import java.util.List;

public class ChatAttachView extends FrameLayout implements CallbackObserver {

    /**
     * button is the index of the pressed view in views, and title is that view's label tag.
     */
    public interface ChatAttachViewDelegate {
        public abstract void didPressedButton(int button, String title);
    }

    /**
     * A 64dp icon above a single-line, ellipsized label that starts 64dp down. It is always
     * measured at exactly 85 by 90 dp, whatever the parent offers.
     */
    private static class AttachButton extends FrameLayout {

        private TextView textView;
        private ImageView imageView;

        public AttachButton(Context context) {
            super(context);

            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            addView(imageView, LayoutHelper.createFrame(64, 64, Gravity.CENTER_HORIZONTAL | Gravity.TOP));

            textView = new TextView(context);
            textView.setLines(1);
            textView.setSingleLine(true);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTextColor(0xFF757575);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            addView(textView, LayoutHelper.createFrame(-1, -2, Gravity.LEFT | Gravity.TOP, 0, 64, 0, 0));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(85), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(90), MeasureSpec.EXACTLY));
        }

        public void setTextAndIcon(CharSequence text, int icon) {
            textView.setText(text);
            // The icon is set as the image view's background, which leaves its image slot free for
            // setImageResource, as used in updatePhotosButton.
            imageView.setBackgroundResource(icon);
        }
    }

    /**
     * Buttons in display order. The index here is the number passed to the delegate and the grid
     * slot used by onLayout.
     */
    private View[] views;
    private ChatAttachViewDelegate delegate;
    /**
     * Distance from the reveal center to each button's center, where 0 means not yet computed. Its
     * size limits the view to 20 buttons.
     */
    private float[] distCache = new float[20];
    private DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private ChatActivity chatActivity;
    private boolean loading;
    /**
     * Holds the last button built, which updatePhotosButton turns into the close button.
     */
    private AttachButton sendPhotosButton;

    public ChatAttachView(Context context) {
        super(context);

        Resources res = context.getResources();

        CharSequence[] items = new CharSequence[]{
                res.getString(R.string.ChatCamera),
                res.getString(R.string.ChatGallery),
                res.getString(R.string.ChatExitBtn)};
        int[] icons = {
                R.drawable.chat_attach_camera_states,
                R.drawable.chat_attach_gallery_states,
                R.drawable.chat_attach_hide_states};

        // items and icons must be the same length, because the loop reads both by the same index.
        views = new View[items.length];
        for (int a = 0; a < views.length; a++) {
            AttachButton attachButton = new AttachButton(context);
            attachButton.setTextAndIcon(items[a], icons[a]);
            addView(attachButton, LayoutHelper.createFrame(85, 90, Gravity.LEFT | Gravity.TOP));
            // The label also serves as the tag that onClick casts to String and hands to the
            // delegate.
            attachButton.setTag(items[a]);
            views[a] = attachButton;
            if (a == icons.length - 1) {
                sendPhotosButton = attachButton;
                sendPhotosButton.imageView.setPadding(0, AndroidUtilities.dp(4), 0, 0);
            }
            // A final copy of the index for the click listener to capture.
            final int num = a;
            attachButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (delegate != null) {
                        delegate.didPressedButton(num, (String) view.getTag());
                    }
                }
            });
        }
        // Returning true consumes every touch that reaches the sheet itself, so it does not fall
        // through to views behind it.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Needs sendPhotosButton, so it runs after the loop has built the last button.
        updatePhotosButton();

    }

    public ChatAttachView(Context context, SendingOptions options) {
        super(context);

        Resources res = context.getResources();

        List<CharSequence> itemList = new ArrayList<>();
        List<Integer> iconList = new ArrayList<>();
        // Only the image option adds buttons here, so the view has three buttons when it is set
        // and just the close button when it is not.
        if (options.image) {
            itemList.add(res.getString(R.string.ChatCamera));
            iconList.add(R.drawable.chat_attach_camera_states);
            itemList.add(res.getString(R.string.ChatGallery));
            iconList.add(R.drawable.chat_attach_gallery_states);
        }
        if (options.video) {
        }
        if (options.audio) {
        }
        if (options.location) {
        }
        if (options.file) {
        }
        itemList.add(res.getString(R.string.ChatExitBtn));
        iconList.add(R.drawable.chat_attach_hide_states);

        CharSequence[] items = itemList.toArray(new CharSequence[itemList.size()]);
        Integer[] icons = iconList.toArray(new Integer[iconList.size()]);

        views = new View[itemList.size()];
        for (int a = 0; a < views.length; a++) {
            AttachButton attachButton = new AttachButton(context);
            attachButton.setTextAndIcon(items[a], icons[a]);
            addView(attachButton, LayoutHelper.createFrame(85, 90, Gravity.LEFT | Gravity.TOP));
            attachButton.setTag(items[a]);
            views[a] = attachButton;
            // icons.length equals views.length, so this picks the close button, which is always
            // added last.
            if (a == icons.length - 1) {
                sendPhotosButton = attachButton;
                sendPhotosButton.imageView.setPadding(0, AndroidUtilities.dp(4), 0, 0);
            }
            final int num = a;
            attachButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (delegate != null) {
                        delegate.didPressedButton(num, (String) view.getTag());
                    }
                }
            });
        }
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        updatePhotosButton();

    }

    @Override
    public void callback(int messageId, Object... args) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is 97dp per row for views.length / 4 + 1 rows, and the width spec is passed
        // through unchanged. Three buttons give a single 97dp row.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(97 * (views.length / 4 + 1)), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = views.length;
        int width = r - l;
        // Four 85dp columns plus 10dp on each side take 360dp, and the rest of the width is split
        // into three gaps. Example at density 1 and width 480: itemWidth = 40, so each column
        // starts offset = 125 px after the previous one.
        int itemWidth = (width - AndroidUtilities.dp(360)) / 3;

        int offset = AndroidUtilities.dp(85) + itemWidth;

        // centers a single, incomplete row of buttons
        int offsetBase = AndroidUtilities.dp(10) + offset;
        // The int is scaled by a double and truncated. With the example above and three buttons,
        // (10 + 125) * 0.5 gives 67, so the buttons start at 77, 202 and 327 px. Four or more
        // buttons get no shift.
        offsetBase *= (count >= 4) ? 0 : (0.5 * (4 - count % 4));

        for (int a = 0; a < count; a++) {
            // Rows are placed 95dp apart, starting at the top.
            int top = AndroidUtilities.dp((a / 4) * 95);
            int left = offsetBase + AndroidUtilities.dp(10) + (a % 4) * offset;
            views[a].layout(left, top, left + views[a].getMeasuredWidth(), top + views[a].getMeasuredHeight());
        }
    }

    public void updatePhotosButton() {
        // Forces the close look onto the last button: the padding set in the constructor loop is
        // cleared, and the background, image and text are reset.
        sendPhotosButton.imageView.setPadding(0, 0, 0, 0);
        sendPhotosButton.imageView.setBackgroundResource(R.drawable.chat_attach_hide_states);
        sendPhotosButton.imageView.setImageResource(R.drawable.ic_close_white_36dp);
        sendPhotosButton.textView.setText(R.string.ChatExitBtn);
    }

    public void setDelegate(ChatAttachViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void onRevealAnimationEnd(boolean open) {

    }

    @SuppressLint("NewApi")
    public void onRevealAnimationStart(boolean open) {
        // Only an opening reveal prepares the buttons. API 19 and below shrink them to 0.1 and
        // hide them, while newer versions shrink them to 0.7. Clearing the tag and distCache lets
        // the progress calls animate each button again.
        if (open) {
            int count = views.length;
            for (int a = 0; a < count; a++) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    if (a < views.length) {
                        views[a].setScaleX(0.1f);
                        views[a].setScaleY(0.1f);
                    }
                    views[a].setAlpha(0.0f);
                } else {
                    views[a].setScaleX(0.7f);
                    views[a].setScaleY(0.7f);
                }
                views[a].setTag(R.string.app_name, null);
                distCache[a] = 0;
            }
        }
    }

    @SuppressLint("NewApi")
    public void onRevealAnimationProgress(boolean open, float radius, int x, int y) {
        if (open) {
            int count = views.length;
            for (int a = 0; a < count; a++) {
                if (views[a].getTag(R.string.app_name) != null) {
                    continue;
                }
                // The distance and pivot are worked out once per opening from the laid-out
                // position, then reused on later progress calls.
                if (distCache[a] == 0) {
                    int cx = views[a].getLeft() + views[a].getMeasuredWidth() / 2;
                    int cy = views[a].getTop() + views[a].getMeasuredHeight() / 2;
                    distCache[a] = (float) Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy));
                    // kx and ky form the unit vector from the button's center toward the reveal
                    // center. The pivot moves 20dp that way, so the button grows mostly away from
                    // the reveal origin.
                    float kx = (x - cx) / distCache[a];
                    float ky = (y - cy) / distCache[a];
                    views[a].setPivotX(views[a].getMeasuredWidth() / 2 + AndroidUtilities.dp(20) * kx);
                    views[a].setPivotY(views[a].getMeasuredHeight() / 2 + AndroidUtilities.dp(20) * ky);
                }
                // A button waits until the reveal radius comes within 27dp of its center. Example
                // at density 1: a center 200 px away starts when the radius reaches 173.
                if (distCache[a] > radius + AndroidUtilities.dp(27)) {
                    continue;
                }
                // The tag marks the button as started, so later progress calls skip it.
                views[a].setTag(R.string.app_name, 1);
                ArrayList<Animator> animators = new ArrayList<>();
                final ArrayList<Animator> animatorsBack = new ArrayList<>();
                // Each button overshoots to 1.05 over 150ms, starting from 0.7 whatever its
                // current scale. The listener then settles it back to 1.0 over 100ms.
                if (a < views.length) {
                    animators.add(ObjectAnimator.ofFloat(views[a], "scaleX", 0.7f, 1.05f));
                    animators.add(ObjectAnimator.ofFloat(views[a], "scaleY", 0.7f, 1.05f));
                    animatorsBack.add(ObjectAnimator.ofFloat(views[a], "scaleX", 1.0f));
                    animatorsBack.add(ObjectAnimator.ofFloat(views[a], "scaleY", 1.0f));
                }
                // On API 19 and below, the button also fades in from the alpha 0 set in
                // onRevealAnimationStart.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    animators.add(ObjectAnimator.ofFloat(views[a], "alpha", 1.0f));
                }

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(animators);
                animatorSet.setDuration(150);
                animatorSet.setInterpolator(decelerateInterpolator);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.playTogether(animatorsBack);
                        animatorSet.setDuration(100);
                        animatorSet.setInterpolator(decelerateInterpolator);
                        animatorSet.start();
                    }
                });
                animatorSet.start();
            }
        }
    }

    public void init(ChatActivity parent) {
        // Stored here and cleared again in onDestroy.
        chatActivity = parent;
    }

    /**
     * Unregisters from CallbackCenter and drops chatActivity so the activity is not held
     * after destroy.
     */
    public void onDestroy() {
        CallbackCenter.getInstance().unregisterAll(this);
        chatActivity = null;
    }

}
