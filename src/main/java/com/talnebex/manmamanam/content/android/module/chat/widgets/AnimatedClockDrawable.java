package com.talnebex.manmamanam.content.android.module.chat.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.talnebex.manmamanam.content.android.AndroidUtilities;

/**
 * Status icon of a message that is still being sent: a grey clock whose hand turns by one
 * twelfth every 150 ms for as long as the drawable is shown (it needs no start()).
 */
public class AnimatedClockDrawable extends FrameAnimatedDrawable {
    public AnimatedClockDrawable() {
        super(12, 150);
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
        double angle = Math.PI * 2 * frame / 12;
        canvas.drawLine(cx, cy, cx + (float) (Math.sin(angle) * radius * 0.8), cy - (float) (Math.cos(angle) * radius * 0.8), paint);
        canvas.drawLine(cx, cy, cx, cy - radius * 0.5f, paint);
        scheduleNextFrame();
    }

    @Override
    public int getIntrinsicWidth() {
        return AndroidUtilities.dp(12);
    }

    @Override
    public int getIntrinsicHeight() {
        return AndroidUtilities.dp(12);
    }
}
