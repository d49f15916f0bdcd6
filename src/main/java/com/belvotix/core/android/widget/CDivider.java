/*
 * A plain View whose only behavior is a fixed light grey background, so it can serve as a thin
 * separator line created from code or inflated from XML layouts.
 */
package com.belvotix.core.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class CDivider extends View {
    public CDivider(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#DDDDDD"));
    }

    /**
     * Both constructors set the grey background.
     */
    public CDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.parseColor("#DDDDDD"));
    }
}
