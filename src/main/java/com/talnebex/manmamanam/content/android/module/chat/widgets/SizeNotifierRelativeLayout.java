package com.talnebex.manmamanam.content.android.module.chat.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Root layout of the chat screens. After each layout pass it tells its delegate how much of the
 * window the soft keyboard covers: the height of the root view minus the height of the visible
 * display frame, 0 when no keyboard is up.
 */
public class SizeNotifierRelativeLayout extends RelativeLayout {

    public SizeNotifierRelativeLayoutDelegate delegate;
    private final Rect rect = new Rect();

    public SizeNotifierRelativeLayout(Context context) {
        super(context);
    }

    public SizeNotifierRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeNotifierRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (delegate != null) {
            View rootView = getRootView();
            getWindowVisibleDisplayFrame(rect);
            int keyboardHeight = rootView.getHeight() - rect.bottom;
            if (keyboardHeight < 0)
                keyboardHeight = 0;
            delegate.onSizeChanged(keyboardHeight);
        }
    }

    public interface SizeNotifierRelativeLayoutDelegate {
        void onSizeChanged(int keyboardHeight);
    }
}
