/*
 * Reads the platform's status bar height from the android package's dimension resources.
 */
package com.rennevia.widgets.weather.forecast.utils;

import android.content.Context;

public class StatusBarUtils {

    /**
     * Height of the system status bar in pixels, or 0 when the system does not define one.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the dimension is missing, which gives a height of 0.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
