package com.talnebex.manmamanam.content.android.module.chat.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.talnebex.manmamanam.content.android.AndroidUtilities;

/**
 * Status icon of a message that is still being sent: a grey clock whose hand turns by one
 * twelfth every 150 ms for as long as the drawable is shown.
 */
public class AnimatedClockDrawable extends Drawable {
    private static final int FRAME_DURATION = 150;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int step;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            step = (step + 1) % 12;
            invalidateSelf();
        }
    };

    public AnimatedClockDrawable() {
        paint.setColor(0xFF9E9E9E);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AndroidUtilities.dp(1));
    }

    @Override
    public void draw(Canvas canvas) {
        float cx = getBounds().exactCenterX();
        float cy = getBounds().exactCenterY();
        float radius = Math.min(getBounds().width(), getBounds().height()) / 2f - AndroidUtilities.dp(1);
        canvas.drawCircle(cx, cy, radius, paint);
        double angle = Math.PI * 2 * step / 12;
        canvas.drawLine(cx, cy, cx + (float) (Math.sin(angle) * radius * 0.8), cy - (float) (Math.cos(angle) * radius * 0.8), paint);
        canvas.drawLine(cx, cy, cx, cy - radius * 0.5f, paint);
        unscheduleSelf(nextFrame);
        scheduleSelf(nextFrame, SystemClock.uptimeMillis() + FRAME_DURATION);
    }

    @Override
    public int getIntrinsicWidth() {
        return AndroidUtilities.dp(12);
    }

    @Override
    public int getIntrinsicHeight() {
        return AndroidUtilities.dp(12);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
