package com.belvotix.core.android.widget.animation;

import android.animation.Animator;

/**
 * An Animator listener with empty methods, so a subclass overrides only the events it needs.
 */
public abstract class AnimatorListenerAdapter implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
