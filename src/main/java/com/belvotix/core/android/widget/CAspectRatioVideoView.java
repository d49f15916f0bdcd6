package com.belvotix.core.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface a MediaPlayer draws video on, sized to the 16:9 frame of the available width (or of
 * the available height when that is the tighter side).
 */
public class CAspectRatioVideoView extends SurfaceView {
    private static final float RATIO = 9f / 16f;

    public CAspectRatioVideoView(Context context) {
        super(context);
    }

    public CAspectRatioVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CAspectRatioVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = Math.round(width * RATIO);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
            if (height > maxHeight) {
                height = maxHeight;
                width = Math.round(height / RATIO);
            }
        }
        setMeasuredDimension(width, height);
    }
}
