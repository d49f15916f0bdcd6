package com.belvotix.core.android.widget.textview;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One line with a title followed by dots up to the far edge of the view, as in a price list
 * ("مبلغ ......"). The dots go on the side where the text ends, so they follow the title in
 * right-to-left text too.
 */
public class DotAutoFillTextView extends TextView {

    public DotAutoFillTextView(Context context) {
        super(context);
        setSingleLine();
    }

    public DotAutoFillTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
    }

    public DotAutoFillTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSingleLine();
    }

    public void setTitle(String title) {
        setText(title);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        if (layout == null || layout.getLineCount() == 0)
            return;
        float dotWidth = getPaint().measureText(".");
        float gap = getPaint().measureText(" ");
        if (dotWidth <= 0)
            return;
        float offset = getCompoundPaddingLeft();
        float contentLeft = offset;
        float contentRight = getWidth() - getCompoundPaddingRight();
        float lineLeft = offset + layout.getLineLeft(0);
        float lineRight = offset + layout.getLineRight(0);

        boolean rtl = layout.getParagraphDirection(0) == Layout.DIR_RIGHT_TO_LEFT;
        float start = rtl ? contentLeft : lineRight + gap;
        float end = rtl ? lineLeft - gap : contentRight;
        int count = (int) ((end - start) / dotWidth);
        if (count <= 0)
            return;
        StringBuilder dots = new StringBuilder(count);
        for (int i = 0; i < count; i++)
            dots.append('.');
        getPaint().setColor(getCurrentTextColor());
        float x = rtl ? end - count * dotWidth : start;
        canvas.drawText(dots.toString(), x, getBaseline(), getPaint());
    }
}
