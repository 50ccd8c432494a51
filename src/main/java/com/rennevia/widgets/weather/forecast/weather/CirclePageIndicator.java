/*
 * Measures and draws the dots from the attached pager's adapter on every pass and keeps no count
 * of its own, so adapter changes show up after the next layout or invalidate. Until setViewPager
 * is called the count is zero and nothing is drawn.
 */
package com.rennevia.widgets.weather.forecast.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.rennevia.widgets.weather.forecast.adapters.WeatherPagerAdapter;

/**
 * A row of dots, one per page of a ViewPager, centred; the current page's dot is filled and the
 * others are outlined. For the circular WeatherPagerAdapter there is one dot per address and its
 * two mirror pages light their address's dot. It listens to the pager itself and hands each event
 * on to the listener given in setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius in pixels, 3dp by default; dot centres sit four radii apart.
     */
    private float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        fillPaint.setColor(Color.WHITE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
    }

    public void setViewPager(ViewPager pager) {
        // Detaches from the old pager so its page events no longer reach this view or the
        // forwarded listener.
        if (viewPager != null) viewPager.removeOnPageChangeListener(this);
        viewPager = pager;
        if (viewPager != null) viewPager.addOnPageChangeListener(this);
        requestLayout();
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** Number of dots. */
    private int getDotCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        // For the circular adapter the dots count addresses, not pages.
        if (adapter instanceof WeatherPagerAdapter) return ((WeatherPagerAdapter) adapter).getAddressCount();
        return adapter == null ? 0 : adapter.getCount();
    }

    /** Index of the filled dot. */
    private int getCurrentDot() {
        if (viewPager == null) return 0;
        PagerAdapter adapter = viewPager.getAdapter();
        int item = viewPager.getCurrentItem();
        // Positions are mapped only when the adapter has more pages than dots, that is when mirror
        // pages exist; otherwise the page index already is the dot index.
        if (adapter instanceof WeatherPagerAdapter && adapter.getCount() > getDotCount())
            return ((WeatherPagerAdapter) adapter).getRealPosition(item);
        return item;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getDotCount();
        // Centres 4r apart span (count-1)*4r + 2r = count*4r - 2r; for example r = 6 px and 5 dots
        // give 108 px, plus 2 px for the stroke's edge. max(0, ...) stops zero dots from giving
        // -2r.
        int width = (int) (getPaddingLeft() + getPaddingRight() + Math.max(0, count * 4 * radius - 2 * radius) + 2);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 2);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getDotCount();
        if (count == 0) return;
        float spacing = 4 * radius;
        // Centre of the first dot, so the row is centred on the full width; horizontal padding
        // does not shift it.
        float left = (getWidth() - (count - 1) * spacing) / 2f;
        // Vertical centre of the area inside the top and bottom padding.
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int current = getCurrentDot();
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * spacing, cy, radius, i == current ? fillPaint : strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Re-measures and redraws so the filled dot moves to the new page.
        requestLayout();
        invalidate();
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
