package com.belvotix.core.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width in the image's proportions, within the maximum
 * width and height that are set on it. Without an image it measures like an ImageView.
 */
public class CAspectRatioImageView extends ImageView {
    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;

    public CAspectRatioImageView(Context context) {
        super(context);
    }

    public CAspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        super.setMaxWidth(maxWidth);
        this.maxWidth = maxWidth;
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        super.setMaxHeight(maxHeight);
        this.maxHeight = maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float ratio = (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        int width;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
            width = drawable.getIntrinsicWidth();
        else
            width = MeasureSpec.getSize(widthMeasureSpec);
        width = Math.max(Math.min(width, maxWidth), getSuggestedMinimumWidth());
        int height = Math.round(width * ratio);
        if (height > maxHeight) {
            height = maxHeight;
            width = Math.max(Math.round(height / ratio), getSuggestedMinimumWidth());
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
                width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
