package com.talnebex.manmamanam.content.android.module.chat.widgets;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A small animated icon drawn with one paint: a frame counter runs from 0 to frameCount - 1 and
 * round again, one step every frameDuration ms, for as long as draw asks for the next frame.
 * The chat title's status icons run between start() and stop(); stop() goes back to frame 0.
 */
public abstract class FrameAnimatedDrawable extends Drawable {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected boolean started;
    protected int frame;
    private final int frameCount;
    private final int frameDuration;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            frame = (frame + 1) % frameCount;
            invalidateSelf();
        }
    };

    protected FrameAnimatedDrawable(int frameCount, int frameDuration) {
        this.frameCount = frameCount;
        this.frameDuration = frameDuration;
    }

    public void start() {
        started = true;
        invalidateSelf();
    }

    public void stop() {
        started = false;
        unscheduleSelf(nextFrame);
        frame = 0;
        invalidateSelf();
    }

    /**
     * Called from draw: the next frame comes frameDuration ms from now.
     */
    protected void scheduleNextFrame() {
        unscheduleSelf(nextFrame);
        scheduleSelf(nextFrame, SystemClock.uptimeMillis() + frameDuration);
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
