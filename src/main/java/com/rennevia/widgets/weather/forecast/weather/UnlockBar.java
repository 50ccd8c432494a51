/*
 * Tracks the thumb with three fields: thumbOffset in pixels from the left padding, touchStart
 * holding the finger's x minus that offset during a drag, and unlocked, which makes the bar ignore
 * touches until reset. onTouchEvent changes the offset and onDraw paints from it. All geometry
 * comes from the current size, so the thumb's diameter always equals the inner height.
 */
package com.rennevia.widgets.weather.forecast.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rennevia.widgets.weather.forecast.R;

/**
 * The lock screen's slider: a rounded track with a hint and a round thumb at its left end. The
 * thumb follows a drag that starts on it; released at the right end (UNLOCK_FRACTION of the way)
 * it stays there and the OnUnlockListener hears onUnlock, released earlier it goes back.
 */
public class UnlockBar extends View {

    private static final float UNLOCK_FRACTION = 0.9f;

    public interface OnUnlockListener {
        void onUnlock();
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final String hint;
    private OnUnlockListener onUnlockListener;
    private float thumbOffset = 0;
    /**
     * -1 means no drag is in progress; MOVE, UP and CANCEL events are ignored while it holds.
     */
    private float touchStart = -1;
    private boolean unlocked = false;

    public UnlockBar(Context context) {
        this(context, null);
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(0x55FFFFFF);
        thumbPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        hint = context.getString(R.string.unlock_bar_hint);
        setMinimumHeight((int) (48 * density));
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.onUnlockListener = listener;
    }

    /** Puts the thumb back at the start. */
    public void reset() {
        thumbOffset = 0;
        touchStart = -1;
        unlocked = false;
        invalidate();
    }

    private float thumbRadius() {
        // Half the inner height, so the thumb fills the track vertically and doubles as the
        // track's corner radius.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private float maxOffset() {
        // How far the thumb can travel; 0 when the bar is no wider than the thumb.
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once unlocked, the bar ignores touches until reset() is called.
        if (!isEnabled() || unlocked) return false;
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float thumbLeft = getPaddingLeft() + thumbOffset;
                // Returning false for a press outside the thumb means the rest of that gesture is
                // not delivered to this view.
                if (x < thumbLeft || x > thumbLeft + 2 * thumbRadius()) return false;
                // Keeps the grab point under the finger: a press at x = 30 with the offset at 10
                // stores 20, so a move to 130 puts the offset at 110.
                touchStart = x - thumbOffset;
                // Stops scrolling parents from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchStart < 0) return false;
                // Clamps the offset between the track's start and its end.
                thumbOffset = Math.max(0, Math.min(maxOffset(), x - touchStart));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchStart < 0) return false;
                touchStart = -1;
                // For example, with width 300, height 48 and no padding, r is 24, maxOffset is 252
                // and the bar unlocks at 226.8 or more; the maxOffset() > 0 check stops a
                // zero-travel bar from unlocking when 0 >= 0.
                if (event.getAction() == MotionEvent.ACTION_UP && maxOffset() > 0
                        && thumbOffset >= UNLOCK_FRACTION * maxOffset()) {
                    thumbOffset = maxOffset();
                    unlocked = true;
                    invalidate();
                    if (onUnlockListener != null) onUnlockListener.onUnlock();
                } else {
                    // A cancelled gesture, or a release short of the threshold, sends the thumb
                    // back to the start.
                    reset();
                }
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = thumbRadius();
        track.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // A corner radius of r makes both ends of the track semicircles matching the thumb.
        canvas.drawRoundRect(track, r, r, trackPaint);
        // Moves the baseline so the text is centred vertically, since ascent is negative and
        // descent positive.
        float textY = track.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(hint, track.centerX(), textY, textPaint);
        canvas.drawCircle(getPaddingLeft() + thumbOffset + r, track.centerY(), r, thumbPaint);
    }
}
