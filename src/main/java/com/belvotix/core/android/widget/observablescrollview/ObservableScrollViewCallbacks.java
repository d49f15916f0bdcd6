package com.belvotix.core.android.widget.observablescrollview;

public interface ObservableScrollViewCallbacks {
    /**
     * @param scrollY     the new vertical scroll position
     * @param firstScroll true for the first scroll event of a drag
     * @param dragging    true while a finger is moving the view
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
