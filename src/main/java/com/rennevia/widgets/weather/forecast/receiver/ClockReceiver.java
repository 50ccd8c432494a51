/*
 * Refreshes the widgets through WeatherUtils.refreshWidgets each time this receiver gets a
 * broadcast, logging the tick first; the intent's action and extras are never read.
 */
package com.rennevia.widgets.weather.forecast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.utility.DebugLog;

public class ClockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {

        DebugLog.logd("ON_TICKK");

        WeatherUtils.refreshWidgets(context);
    }
}
