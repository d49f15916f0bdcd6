/*
 * Switches a RelativeLayout between two child views by a flag: fold, unfold and toggle set the
 * flag, then apply makes the view for that state visible and takes the other out of layout, either
 * at once or with a fade. apply reads the children at index 0 and 1 on every call, so the faces
 * are whatever sits there when it runs.
 */
package com.belvotix.core.android.widget.foldingcell;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A cell with two faces: its first child is the content (shown unfolded), its second the title
 * (shown folded). fold and unfold switch between them, with a short cross-fade unless told to
 * skip it. A new cell is folded.
 */
public class FoldingCell extends RelativeLayout {
    private static final long ANIMATION_DURATION = 300;
    private boolean unfolded = false;

    public FoldingCell(Context context) {
        super(context);
    }

    public FoldingCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FoldingCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Shows the face that matches the flag, without animation, once the children inflated from
        // XML exist; in a constructor they have not been added yet.
        apply(false);
    }

    public void fold(boolean skipAnimation) {
        unfolded = false;
        apply(!skipAnimation);
    }

    public void unfold(boolean skipAnimation) {
        unfolded = true;
        apply(!skipAnimation);
    }

    public void toggle(boolean skipAnimation) {
        if (unfolded)
            fold(skipAnimation);
        else
            unfold(skipAnimation);
    }

    private void apply(boolean animate) {
        // With fewer than two children there is nothing to switch, so the flag changes but no view
        // does until a later call.
        if (getChildCount() < 2)
            return;
        final View content = getChildAt(0);
        final View title = getChildAt(1);
        View shown = unfolded ? content : title;
        final View hidden = unfolded ? title : content;
        // Any fade still running from an earlier call is stopped before this call sets alpha and
        // visibility, so two calls do not animate the same view at once.
        shown.animate().cancel();
        hidden.animate().cancel();
        if (!animate) {
            shown.setAlpha(1f);
            shown.setVisibility(VISIBLE);
            hidden.setVisibility(GONE);
            return;
        }
        // The incoming face starts transparent but visible and fades in; the null listener removes
        // a hide listener that an earlier call may have left on this view's animator.
        shown.setAlpha(0f);
        shown.setVisibility(VISIBLE);
        shown.animate().alpha(1f).setDuration(ANIMATION_DURATION).setListener(null).start();
        hidden.animate().alpha(0f).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener is cleared first because the view keeps its animator between calls;
                // alpha goes back to 1 so a later switch without animation shows this face opaque.
                hidden.animate().setListener(null);
                hidden.setVisibility(GONE);
                hidden.setAlpha(1f);
            }
        }).start();
    }
}
