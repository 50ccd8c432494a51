/*
 * Each listener instance keeps its own timestamp, so views with separate listeners are throttled
 * independently; subclasses implement onSafeClick, because onClick is final.
 */
package com.rennevia.widgets.weather.forecast.weather;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops clicks arriving within MIN_INTERVAL_MS of the last accepted one, so
 * a double tap opens a screen once.
 */
public abstract class SafeClickListener implements View.OnClickListener {

    private static final long MIN_INTERVAL_MS = 1000L;
    private long lastClickTime = 0;

    public abstract void onSafeClick(View v);

    @Override
    public final void onClick(View v) {
        // elapsedRealtime only moves forward and ignores wall-clock changes, so the interval check
        // still holds when the clock changes.
        long now = SystemClock.elapsedRealtime();
        // For example, a click accepted at 5000 ms means one at 5600 is dropped and one at 6000 is
        // accepted; dropped clicks do not move the window.
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL_MS) return;
        lastClickTime = now;
        onSafeClick(v);
    }
}
