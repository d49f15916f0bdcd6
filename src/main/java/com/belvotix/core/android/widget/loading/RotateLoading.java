/*
 * Spins two opposite arcs by advancing a stored angle on every draw: each onDraw paints both arcs
 * at the current rotation, adds a fixed step and posts the next frame, so the speed depends on the
 * frame rate rather than on elapsed time. start and stop only flip the flag and redraw, and the
 * angle is kept across a stop.
 */
package com.belvotix.core.android.widget.loading;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A busy indicator: two arcs that turn around the centre while started. Stopped, it draws
 * nothing. The colour is the theme's accent colour.
 */
public class RotateLoading extends View {
    private static final int ARC_SWEEP = 100;
    private static final int DEGREES_PER_FRAME = 10;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Start angle in degrees of the first arc; the second starts 180 degrees later, and the modulo
     * step keeps this between 0 and 350.
     */
    private int rotation = 0;
    private boolean started = false;

    public RotateLoading(Context context) {
        this(context, null);
    }

    public RotateLoading(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotateLoading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int color = a.getColor(0, Color.GRAY);
        a.recycle();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void start() {
        started = true;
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
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0)
            return;
        // The stroke is a twelfth of the square side but at least 2 px, and the arc box is inset
        // by one stroke on each side so the thick line stays inside the view: a 120 px square
        // gives a 10 px stroke and a 100 px box.
        float stroke = Math.max(2f, size / 12f);
        paint.setStrokeWidth(stroke);
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f + stroke;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f + stroke;
        bounds.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);
        canvas.drawArc(bounds, rotation, ARC_SWEEP, false, paint);
        canvas.drawArc(bounds, rotation + 180, ARC_SWEEP, false, paint);
        // Each frame adds 10 degrees, so at 60 frames a second one full turn takes 36 frames,
        // about 0.6 s.
        rotation = (rotation + DEGREES_PER_FRAME) % 360;
        postInvalidateOnAnimation();
    }
}
