/*
 * A round image button that every constructor starts gone, so it appears only through show and
 * hide. Both set the visibility first and then call the optional listener, so the listener already
 * sees the new state. hide also hides the badge given to attachBadge, but show leaves the badge
 * alone.
 */
package com.talnebex.manmamanam.content.android.module.chat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Round button over the chat list that scrolls back down. It starts hidden; show and hide tell
 * the listener, and an attached badge (the unread count) is hidden together with the button.
 */
public class ChatFloatingActionButton extends ImageView {

    /**
     * Optional view hidden by hide; null when no badge was attached.
     */
    private TextView badge;
    private OnVisibilityChangeListener onVisibilityChangeListener;

    public ChatFloatingActionButton(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public ChatFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public ChatFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVisibility(GONE);
    }

    public void attachBadge(TextView badge) {
        this.badge = badge;
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener onVisibilityChangeListener) {
        this.onVisibilityChangeListener = onVisibilityChangeListener;
    }

    public void show() {
        setVisibility(VISIBLE);
        if (onVisibilityChangeListener != null)
            onVisibilityChangeListener.onShowCalled();
    }

    public void hide() {
        setVisibility(GONE);
        // show never makes the badge visible again; the code that attached it has to do that.
        if (badge != null)
            badge.setVisibility(View.GONE);
        if (onVisibilityChangeListener != null)
            onVisibilityChangeListener.onHideCalled();
    }

    public interface OnVisibilityChangeListener {
        void onHideCalled();

        void onShowCalled();
    }
}
