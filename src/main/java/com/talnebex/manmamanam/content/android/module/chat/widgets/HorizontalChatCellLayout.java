/*
 * Measures a RelativeLayout as one horizontal row of children unless fillParent is set. After the
 * normal RelativeLayout pass, the width becomes horizontal padding plus the sum of the children's
 * measured widths, and the height becomes vertical padding plus the tallest child. The width is
 * then raised to a minimum.
 */
package com.talnebex.manmamanam.content.android.module.chat.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.talnebex.manmamanam.content.android.AndroidUtilities;

public class HorizontalChatCellLayout extends RelativeLayout {

    /**
     * When true, onMeasure keeps the size RelativeLayout computed. setFillParent does not request
     * a new layout, so a change takes effect from the next measure pass.
     */
    boolean fillParent = false;

    public HorizontalChatCellLayout(Context context) {
        super(context);
    }

    public HorizontalChatCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public HorizontalChatCellLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first so that each child has a measured size for the loop below to read.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(fillParent == false) {
            // Example: padding 8 px on each side and children of 40x20 and 60x30 px give w = 16 +
            // 100 = 116 and h = 16 + 30 = 46. The result is not clamped to the incoming measure
            // specs.
            int w = getPaddingRight() + getPaddingLeft();
            int h = getPaddingTop() + getPaddingBottom();
            int maxH = 0;
            for (int n = 0; n < getChildCount(); n++) {
                View child = getChildAt(n);
                maxH = Math.max(child.getMeasuredHeight(), maxH);
                w += child.getMeasuredWidth();
            }
            h += maxH;
            int minSize;
            // getMinimumWidth needs API 16, so older devices use a fixed 100dp minimum instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                minSize = getMinimumWidth();
            else
                minSize = AndroidUtilities.dp(100);

            if (w < minSize)
                w = minSize;

            setMeasuredDimension(w, h);
        }
    }

    public void setFillParent(boolean value) {
        fillParent = value;
    }
}
