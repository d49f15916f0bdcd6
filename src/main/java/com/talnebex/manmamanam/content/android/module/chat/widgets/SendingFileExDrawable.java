package com.talnebex.manmamanam.content.android.module.chat.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.talnebex.manmamanam.content.android.AndroidUtilities;

/**
 * Small bar beside "sending a file" in the chat title; while started, a bright block runs along
 * it in four steps of 200 ms.
 */
public class SendingFileExDrawable extends Drawable {
    private static final int FRAME_DURATION = 200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean started;
    private int step;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            step = (step + 1) % 4;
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
        step = 0;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        int left = getBounds().left;
        int width = getIntrinsicWidth();
        int top = getBounds().centerY() - AndroidUtilities.dp(1);
        int bottom = top + AndroidUtilities.dp(2);
        paint.setColor(0x99FFFFFF);
        canvas.drawRect(left, top, left + width, bottom, paint);
        if (started) {
            paint.setColor(0xFFFFFFFF);
            int blockLeft = left + step * width / 4;
            canvas.drawRect(blockLeft, top, blockLeft + width / 4, bottom, paint);
            unscheduleSelf(nextFrame);
            scheduleSelf(nextFrame, SystemClock.uptimeMillis() + FRAME_DURATION);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return AndroidUtilities.dp(16);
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
