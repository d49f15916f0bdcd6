/*
 * Forwards scroll and touch events to one callbacks object: a down touch, seen in
 * onInterceptTouchEvent, starts a drag and records the scroll position; scroll changes are passed
 * on with flags for the first scroll and for dragging; an up or cancel seen in onTouchEvent ends
 * the drag and reports its direction. With no callbacks set, the touch state is not updated.
 */
package com.belvotix.core.android.widget.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll position and the start and end of each touch to its
 * callbacks.
 */
public class ObservableScrollView extends ScrollView {
    private ObservableScrollViewCallbacks callbacks;
    private boolean dragging;
    private boolean firstScroll;
    private int downScrollY;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callbacks != null) {
            callbacks.onScrollChanged(t, firstScroll, dragging);
            // Only the first scroll event after a down touch carries firstScroll as true.
            firstScroll = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The down event is caught in the intercept step, which runs for touches that start on a
        // child as well as on the view itself.
        if (callbacks != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragging = true;
            firstScroll = true;
            downScrollY = getScrollY();
            callbacks.onDownMotionEvent();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    firstScroll = false;
                    int scrollY = getScrollY();
                    // Compares the position now with the one at the down touch: from 100 to 250 is
                    // UP, to 40 is DOWN, unchanged is STOP.
                    ScrollState state = scrollY > downScrollY ? ScrollState.UP : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP;
                    callbacks.onUpOrCancelMotionEvent(state);
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }
}
