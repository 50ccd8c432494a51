/*
 * Declares one callback whose isEnabled is the lock-screen state after the change.
 */
package com.rennevia.widgets.weather.forecast.weather;

/**
 * Told when the lock screen is turned on or off; source names where the change was made
 * ("LOCK_HOME", "LOCK_SETTINGS").
 */
public interface LockScreenListener {

    void onLockStateChanged(boolean isEnabled, String source);
}
