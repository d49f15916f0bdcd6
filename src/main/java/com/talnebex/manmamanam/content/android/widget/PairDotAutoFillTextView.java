/*
 * A horizontal row whose title takes all the width that the value leaves, so the dots fill the gap
 * between them. bind sets both texts at once, and the title's face is normal and the value's bold.
 */
package com.talnebex.manmamanam.content.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvotix.core.android.widget.textview.DotAutoFillTextView;
import com.talnebex.manmamanam.content.android.ApplicationContext;

/**
 * One row of a bill: a title, dots across the free space, then the value.
 */
public class PairDotAutoFillTextView extends LinearLayout
{
    private final DotAutoFillTextView titleTxt;
    private final TextView valueTxt;

    public PairDotAutoFillTextView(Context context)
    {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        titleTxt = new DotAutoFillTextView(context);
        titleTxt.setTextColor(Color.BLACK);
        titleTxt.setTypeface(ApplicationContext.getInstance().iransansNormalTypeFace);
        // Zero width with weight 1: the value is measured first, and the title gets every pixel
        // that remains.
        addView(titleTxt, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        valueTxt = new TextView(context);
        valueTxt.setTextColor(Color.BLACK);
        valueTxt.setTypeface(ApplicationContext.getInstance().iransansBoldTypeFace);
        // One line, so a long value keeps its content width instead of wrapping under the title.
        valueTxt.setSingleLine();
        addView(valueTxt, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void bind(String title, String value)
    {
        titleTxt.setTitle(title);
        valueTxt.setText(value);
    }
}
