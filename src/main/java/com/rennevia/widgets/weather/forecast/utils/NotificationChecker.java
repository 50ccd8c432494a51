/*
 * Wraps the system's per-app notification switch, so callers can hold a checker instead of a
 * Context.
 */
package com.rennevia.widgets.weather.forecast.utils;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Tells whether the user allows this app's notifications.
 */
public class NotificationChecker {

    private final Context context;

    public NotificationChecker(Context context) {
        // Keeps only the application context, so holding a checker does not keep an activity or
        // service alive.
        this.context = context.getApplicationContext();
    }

    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
