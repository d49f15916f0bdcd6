/*
 * Builds a TextView label whose background is a GradientDrawable kept in a field, so the colour
 * setter repaints that same drawable instead of replacing the background. Corner radius and
 * default padding are scaled by screen density in the constructor.
 */
package com.belvotix.core.android.widget.labelview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A small label: its text on a rounded background of its own colour, such as a "new" badge on
 * a list item.
 */
public class CLabelTextView extends TextView {
    private final GradientDrawable background = new GradientDrawable();

    public CLabelTextView(Context context) {
        this(context, null);
    }

    public CLabelTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CLabelTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are in dp times density: at density 2 the corners get a radius of 8 px, and the
        // default padding is 12 px across and 4 px up and down.
        background.setCornerRadius(4 * density);
        background.setColor(Color.GRAY);
        setBackground(background);
        setGravity(Gravity.CENTER);
        setSingleLine();
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        // Padding from XML or a style is kept; the default is applied only when all four sides are
        // zero.
        if (getPaddingLeft() == 0 && getPaddingTop() == 0 && getPaddingRight() == 0 && getPaddingBottom() == 0) {
            int horizontal = (int) (6 * density);
            int vertical = (int) (2 * density);
            setPadding(horizontal, vertical, horizontal, vertical);
        }
        setTextColor(Color.WHITE);
    }

    public void setLabelText(String text) {
        setText(text);
    }

    public void setLabelTextColor(int color) {
        setTextColor(color);
    }

    public void setLabelBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
    }
}
