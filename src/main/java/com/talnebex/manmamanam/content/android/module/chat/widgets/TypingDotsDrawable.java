package com.talnebex.manmamanam.content.android.module.chat.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.talnebex.manmamanam.content.android.AndroidUtilities;

/**
 * Three dots beside "typing" in the chat title; while started, the bright dot moves one place
 * every 300 ms.
 */
public class TypingDotsDrawable extends Drawable {
    private static final int FRAME_DURATION = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean started;
    private int current;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            current = (current + 1) % 3;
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
        current = 0;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        int y = getBounds().centerY();
        int radius = AndroidUtilities.dp(2);
        for (int i = 0; i < 3; i++) {
            paint.setColor(started && i == current ? 0xFFFFFFFF : 0x99FFFFFF);
            canvas.drawCircle(getBounds().left + radius + i * radius * 3, y, radius, paint);
        }
        if (started) {
            unscheduleSelf(nextFrame);
            scheduleSelf(nextFrame, SystemClock.uptimeMillis() + FRAME_DURATION);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return AndroidUtilities.dp(14);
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
