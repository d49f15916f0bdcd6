package com.talnebex.manmamanam.content.android.module.chat.widgets;

import android.graphics.Canvas;

import com.talnebex.manmamanam.content.android.AndroidUtilities;

/**
 * Small bar beside "sending a file" in the chat title; while started, a bright block runs along
 * it in four steps of 200 ms.
 */
public class SendingFileExDrawable extends FrameAnimatedDrawable {
    public SendingFileExDrawable() {
        super(4, 200);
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
            int blockLeft = left + frame * width / 4;
            canvas.drawRect(blockLeft, top, blockLeft + width / 4, bottom, paint);
            scheduleNextFrame();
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
}
