/*
 * Draws a dashed upper half circle sized to the padded view, then a solid arc covering
 * progress/max of it, then a filled dot where that arc ends. setMax and setProgress clamp their
 * values and request a redraw. onDraw derives every coordinate from the current size, so nothing
 * is cached between frames.
 */
package com.rennevia.widgets.weather.forecast.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sun's path over the day: a half circle from sunrise (left) to sunset (right), drawn dashed,
 * with the part up to progress / max drawn solid and a sun dot at its end.
 */
public class CircularSeekBar extends View {

    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    /**
     * Dot radius in pixels. It is also subtracted from the arc radius so the dot stays inside the
     * view at both ends and at the top.
     */
    private final float sunRadius;
    private int max = 100;
    private int progress = 0;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        sunRadius = 6 * density;
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(density);
        pathPaint.setColor(0x99FFFFFF);
        // Dashes and gaps are both 4 dp long.
        pathPaint.setPathEffect(new DashPathEffect(new float[]{4 * density, 4 * density}, 0));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(2 * density);
        progressPaint.setColor(Color.parseColor("#ead709"));
        sunPaint.setColor(Color.parseColor("#ead709"));
    }

    public void setMax(int max) {
        // A max of at least 1 keeps the division in onDraw from being by zero. Progress is then
        // clamped again to the new max.
        this.max = Math.max(1, max);
        setProgress(progress);
    }

    /** Kept within 0..max. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The half circle needs width 2r and height r, so r is limited by half the width and by
        // the full height. For example, a 300x100 px area with a 12 px dot (density 2) gives
        // min(150, 100) - 12 = 88.
        float radius = Math.min(width / 2f, height) - sunRadius;
        // An area too small for the dot leaves nothing drawn.
        if (radius <= 0) return;
        float cx = getPaddingLeft() + width / 2f;
        // Centres the half circle vertically: the free height (height - radius) is split evenly
        // above and below, and cy sits at the bottom of the arc.
        float cy = getPaddingTop() + height - (height - radius) / 2f;
        arc.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Start angle 180 is the left end. A clockwise sweep of 180 passes over the top to the
        // right end, since Android's y axis points down.
        canvas.drawArc(arc, 180, 180, false, pathPaint);
        // Progress 50 of max 100 gives a 90 degree sweep, ending at the top.
        float sweep = 180f * progress / max;
        canvas.drawArc(arc, 180, sweep, false, progressPaint);
        double angle = Math.toRadians(180 + sweep);
        // cos and sin of 180 + sweep give the arc's end point; at a sweep of 90 this is (cx, cy -
        // radius).
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), sunRadius, sunPaint);
    }
}
