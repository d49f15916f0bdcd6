package com.talnebex.manmamanam.content.android.module.chat.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.talnebex.manmamanam.content.android.AndroidUtilities;

/**
 * Red dot beside "recording voice" in the chat title; while started it blinks every 500 ms.
 */
public class RecordStatusDrawable extends Drawable {
    private static final int FRAME_DURATION = 500;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean started;
    private boolean dim;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            dim = !dim;
            invalidateSelf();
        }
    };

    public void start() {
        started = true;
        invalidateSelf();
    }

    public void stop() {
        started = false;
        unscheduleSelf(nextFrame);
        dim = false;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(dim ? 0x66F44336 : 0xFFF44336);
        int radius = AndroidUtilities.dp(3);
        canvas.drawCircle(getBounds().left + radius, getBounds().centerY(), radius, paint);
        if (started) {
            unscheduleSelf(nextFrame);
            scheduleSelf(nextFrame, SystemClock.uptimeMillis() + FRAME_DURATION);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return AndroidUtilities.dp(8);
    }

    @Override
    public int getIntrinsicHeight() {
        return AndroidUtilities.dp(8);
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
