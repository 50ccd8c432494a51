/*
 * Two callbacks for the lock screen's unlock bar, one for each event.
 */
package com.rennevia.widgets.weather.forecast.weather;

/**
 * Told by the lock screen when the user touches the unlock bar and when it unlocks.
 */
public interface UnlockListener {

    void onUnlock();

    void onTouch();
}
