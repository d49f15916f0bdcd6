/*
 * Three dots all drawn dim while stopped; while started, frame picks the one bright dot.
 */
package com.talnebex.manmamanam.content.android.module.chat.widgets;

import android.graphics.Canvas;

import com.talnebex.manmamanam.content.android.AndroidUtilities;

/**
 * Three dots beside "typing" in the chat title; while started, the bright dot moves one place
 * every 300 ms.
 */
public class TypingDotsDrawable extends FrameAnimatedDrawable {
    public TypingDotsDrawable() {
        super(3, 300);
    }

    @Override
    public void draw(Canvas canvas) {
        int y = getBounds().centerY();
        int radius = AndroidUtilities.dp(2);
        for (int i = 0; i < 3; i++) {
            paint.setColor(started && i == frame ? 0xFFFFFFFF : 0x99FFFFFF);
            // Centres are three radii apart and each dot is two radii wide, so neighbouring dots
            // are one radius apart.
            canvas.drawCircle(getBounds().left + radius + i * radius * 3, y, radius, paint);
        }
        // Each draw schedules the next frame, and that frame's invalidate brings the next draw, so
        // the dots keep moving until stop().
        if (started)
            scheduleNextFrame();
    }

    @Override
    public int getIntrinsicWidth() {
        return AndroidUtilities.dp(14);
    }

    @Override
    public int getIntrinsicHeight() {
        return AndroidUtilities.dp(8);
    }
}
