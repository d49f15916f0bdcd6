package com.talnebex.manmamanam.content.android.module.chat.widgets;

import android.graphics.Canvas;

import com.talnebex.manmamanam.content.android.AndroidUtilities;

/**
 * Red dot beside "recording voice" in the chat title; while started it blinks every 500 ms
 * (dim on odd frames).
 */
public class RecordStatusDrawable extends FrameAnimatedDrawable {
    public RecordStatusDrawable() {
        super(2, 500);
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(frame == 1 ? 0x66F44336 : 0xFFF44336);
        int radius = AndroidUtilities.dp(3);
        canvas.drawCircle(getBounds().left + radius, getBounds().centerY(), radius, paint);
        if (started)
            scheduleNextFrame();
    }

    @Override
    public int getIntrinsicWidth() {
        return AndroidUtilities.dp(8);
    }

    @Override
    public int getIntrinsicHeight() {
        return AndroidUtilities.dp(8);
    }
}
