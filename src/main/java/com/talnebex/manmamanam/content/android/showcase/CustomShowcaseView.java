package com.talnebex.manmamanam.content.android.showcase;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.github.amlcurran.showcaseview.ShowcaseDrawer;

/**
 * Showcase drawer that cuts an oval of a settable size out of the dimmed background, so a tab
 * icon or a small button can be shown with a tight frame. The size is in pixels and may change
 * between the steps of a tutorial.
 */
public class CustomShowcaseView implements ShowcaseDrawer
{
    private final Paint eraserPaint;
    private final Paint basicPaint;
    private final RectF showcaseRect = new RectF();
    private float width;
    private float height;
    private int backgroundColour;

    public CustomShowcaseView(Resources resources)
    {
        eraserPaint = new Paint();
        eraserPaint.setColor(0xFFFFFF);
        eraserPaint.setAlpha(0);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        eraserPaint.setAntiAlias(true);
        basicPaint = new Paint();
        // Until customShowcaseSize is called the hole is 48dp across.
        width = height = 48 * resources.getDisplayMetrics().density;
    }

    public void customShowcaseSize(float width, float height)
    {
        this.width = width;
        this.height = height;
    }

    @Override
    public void setShowcaseColour(int color)
    {
        // The hole has no ring, so there is nothing to colour.
    }

    @Override
    public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier)
    {
        Canvas bufferCanvas = new Canvas(buffer);
        showcaseRect.set(x - width / 2, y - height / 2, x + width / 2, y + height / 2);
        bufferCanvas.drawOval(showcaseRect, eraserPaint);
    }

    @Override
    public int getShowcaseWidth()
    {
        return (int) width;
    }

    @Override
    public int getShowcaseHeight()
    {
        return (int) height;
    }

    @Override
    public float getBlockedRadius()
    {
        return Math.max(width, height) / 2;
    }

    @Override
    public void setBackgroundColour(int backgroundColor)
    {
        this.backgroundColour = backgroundColor;
    }

    @Override
    public void erase(Bitmap bitmapBuffer)
    {
        bitmapBuffer.eraseColor(backgroundColour);
    }

    @Override
    public void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer)
    {
        canvas.drawBitmap(bitmapBuffer, 0, 0, basicPaint);
    }
}
