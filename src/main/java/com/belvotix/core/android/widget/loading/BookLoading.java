/*
 * Draws an animated book on every frame while started: onDraw lays out a cover and two pages
 * centred in the padded area, then a cover-coloured strip between the spine and a moving edge, and
 * posts the next frame itself. start records the time that the turning phase is measured from, and
 * stop ends the redraw loop because onDraw returns before posting another frame.
 */
package com.belvotix.core.android.widget.loading;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A busy indicator drawn as an open book whose right page keeps turning over to the left while
 * started. Stopped, it draws nothing. The colour is the theme's accent colour.
 */
public class BookLoading extends View {
    private static final long TURN_DURATION = 800;

    private final Paint coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean started = false;
    /**
     * Uptime in milliseconds at the last start call; the turn's phase is the time since then
     * modulo TURN_DURATION.
     */
    private long startTime;

    public BookLoading(Context context) {
        this(context, null);
    }

    public BookLoading(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookLoading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // If the theme does not resolve the attribute, the cover falls back to gray.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int color = a.getColor(0, Color.GRAY);
        a.recycle();
        coverPaint.setColor(color);
        coverPaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(Color.WHITE);
        pagePaint.setStyle(Paint.Style.FILL);
    }

    public void start() {
        started = true;
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public void stop() {
        started = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!started)
            return;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The book keeps a 1.6 to 1 ratio and fits the padded box: in a 160 by 60 area the height
        // limits it to 96 by 60, centred with 32 px on each side.
        float bookWidth = Math.min(width, height * 1.6f);
        float bookHeight = bookWidth / 1.6f;
        if (bookWidth <= 0)
            return;
        float left = getPaddingLeft() + (width - bookWidth) / 2;
        float top = getPaddingTop() + (height - bookHeight) / 2;
        float spine = left + bookWidth / 2;
        // The border is a twenty-fifth of the book width but at least 2 px; the pages sit inside
        // it with a border-wide gap at the spine.
        float border = Math.max(2f, bookWidth / 25);

        // Cover, then the two resting pages.
        rect.set(left, top, left + bookWidth, top + bookHeight);
        canvas.drawRoundRect(rect, border, border, coverPaint);
        rect.set(left + border, top + border, spine - border / 2, top + bookHeight - border);
        canvas.drawRect(rect, pagePaint);
        rect.set(spine + border / 2, top + border, left + bookWidth - border, top + bookHeight - border);
        canvas.drawRect(rect, pagePaint);

        // The turning page: its free edge travels from the right edge over the spine to the left.
        float phase = ((SystemClock.uptimeMillis() - startTime) % TURN_DURATION) / (float) TURN_DURATION;
        float pageWidth = bookWidth / 2 - border * 1.5f;
        // The edge follows a cosine: at phase 0 it is pageWidth right of the spine, at phase 0.5
        // on the spine, at phase 1 pageWidth to the left; min and max keep the rectangle ordered
        // as the edge crosses the spine.
        float edge = spine + (float) Math.cos(Math.PI * phase) * pageWidth;
        rect.set(Math.min(spine, edge), top + border, Math.max(spine, edge), top + bookHeight - border);
        canvas.drawRect(rect, coverPaint);
        // Posting the next frame from inside onDraw keeps the animation running for as long as
        // started stays true.
        postInvalidateOnAnimation();
    }
}
