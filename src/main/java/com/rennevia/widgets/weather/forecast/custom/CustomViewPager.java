/*
 * Wraps ViewPager so that its enabled flag gates touch handling. While disabled, both interception
 * and touch callbacks return false, leaving page changes to code.
 */
package com.rennevia.widgets.weather.forecast.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The home screen's pager of places. While disabled (setEnabled(false)) it ignores swipes, so
 * paging stops; setCurrentItem still works.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here while disabled keeps the pager from taking the gesture away from
        // its children.
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The && short-circuits, so a disabled pager never passes the event to ViewPager and
        // reports it as unhandled.
        return isEnabled() && super.onTouchEvent(ev);
    }
}
