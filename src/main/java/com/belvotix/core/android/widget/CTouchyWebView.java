package com.belvotix.core.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that keeps the touches it gets from its scrolling parents, so wide content (tables,
 * embedded frames) can be panned inside a scrolling page.
 */
public class CTouchyWebView extends WebView {

    public CTouchyWebView(Context context) {
        super(context);
    }

    public CTouchyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CTouchyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }
}
