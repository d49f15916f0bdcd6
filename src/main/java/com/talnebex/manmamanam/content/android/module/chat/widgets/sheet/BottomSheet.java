package com.talnebex.manmamanam.content.android.module.chat.widgets.sheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.talnebex.manmamanam.content.android.AndroidUtilities;

/**
 * A dialog at the bottom of the screen that holds one custom view. With the reveal animation the
 * sheet slides up while a circle grows from the centre of the delegate's reveal view; the
 * delegate hears the start, every step of the radius and the end, and animates its own views.
 * Build it with the Builder.
 */
public class BottomSheet extends Dialog {

    public interface BottomSheetDelegate {
        void onRevealAnimationStart(boolean open);

        /**
         * radius grows from 0; x and y are the circle's centre in the custom view's coordinates.
         */
        void onRevealAnimationProgress(boolean open, float radius, int x, int y);

        void onRevealAnimationEnd(boolean open);

        void onOpenAnimationEnd();

        View getRevealView();
    }

    private static final int REVEAL_DURATION = 300;

    private FrameLayout container;
    private View customView;
    private boolean applyTopPaddings = true;
    private boolean useRevealAnimation;
    private BottomSheetDelegate delegate;

    public BottomSheet(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        container = new FrameLayout(getContext());
        container.setBackgroundColor(Color.WHITE);
        container.setPadding(0, applyTopPaddings ? AndroidUtilities.dp(8) : 0, 0, AndroidUtilities.dp(8));
        if (customView != null)
            container.addView(customView, LayoutHelper.createFrame(-1, -2, Gravity.LEFT | Gravity.TOP));
        setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
    }

    @Override
    public void show() {
        super.show();
        if (useRevealAnimation) {
            // The sizes are known only after the first layout.
            container.setVisibility(View.INVISIBLE);
            container.post(new Runnable() {
                @Override
                public void run() {
                    startOpenAnimation();
                }
            });
        } else if (delegate != null) {
            delegate.onOpenAnimationEnd();
        }
    }

    private void startOpenAnimation() {
        int x = container.getWidth() / 2;
        int y = container.getHeight();
        View revealView = delegate != null ? delegate.getRevealView() : null;
        if (revealView != null) {
            int[] revealLocation = new int[2];
            int[] containerLocation = new int[2];
            revealView.getLocationOnScreen(revealLocation);
            container.getLocationOnScreen(containerLocation);
            x = revealLocation[0] - containerLocation[0] + revealView.getWidth() / 2;
            y = revealLocation[1] - containerLocation[1] + revealView.getHeight() / 2;
        }
        // Far enough to reach the farthest corner of the sheet.
        float dx = Math.max(x, container.getWidth() - x);
        float dy = Math.max(y, container.getHeight() - y);
        float finalRadius = (float) Math.sqrt(dx * dx + dy * dy);

        final int centerX = x;
        final int centerY = y;
        if (delegate != null)
            delegate.onRevealAnimationStart(true);
        container.setTranslationY(container.getHeight());
        container.setVisibility(View.VISIBLE);

        ValueAnimator animator = ValueAnimator.ofFloat(0, finalRadius);
        animator.setDuration(REVEAL_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                container.setTranslationY(container.getHeight() * (1 - animation.getAnimatedFraction()));
                if (delegate != null)
                    delegate.onRevealAnimationProgress(true, (Float) animation.getAnimatedValue(), centerX, centerY);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                container.setTranslationY(0);
                if (delegate != null) {
                    delegate.onRevealAnimationEnd(true);
                    delegate.onOpenAnimationEnd();
                }
            }
        });
        animator.start();
    }

    /**
     * The sheet has no items of its own: a button of the custom view only closes it.
     */
    public void dismissWithButtonClick(int item) {
        dismiss();
    }

    public static class Builder {
        private BottomSheet bottomSheet;

        public Builder(Context context) {
            bottomSheet = new BottomSheet(context);
        }

        /**
         * With false the custom view starts at the sheet's top edge, without the 8dp padding.
         */
        public Builder setApplyTopPaddings(boolean value) {
            bottomSheet.applyTopPaddings = value;
            return this;
        }

        public Builder setUseRevealAnimation() {
            bottomSheet.useRevealAnimation = true;
            return this;
        }

        public Builder setCustomView(View view) {
            bottomSheet.customView = view;
            return this;
        }

        public Builder setDelegate(BottomSheetDelegate delegate) {
            bottomSheet.delegate = delegate;
            return this;
        }

        public BottomSheet create() {
            return bottomSheet;
        }
    }
}
