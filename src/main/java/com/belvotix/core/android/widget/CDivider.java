package com.belvotix.core.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class CDivider extends View {
    public CDivider(Context context) {
        super(context);
    }

    /**
     * Only this XML-inflation constructor sets the grey background; the single-argument
     * constructor leaves the view without one.
     */
    public CDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.parseColor("#DDDDDD"));
    }
}
