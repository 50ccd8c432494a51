/*
 * Decides on each broadcast whether to restart the lock-screen service. When the phone-state
 * permission is held, onReceive first copies the current call state into two flags. It restarts
 * ServiceLockScreen only for screen-on or boot broadcasts, and only while WeatherUtils reports the
 * lock screen enabled and the KEY_LOCK_SCREEN preference is true. Every other case goes to
 * WeatherUtils.refreshLockScreen.
 */
package com.rennevia.widgets.weather.forecast.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.rennevia.widgets.weather.forecast.utils.PermissionHelper;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.utility.DebugLog;

public class LockScreenReceiver extends BroadcastReceiver {

    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Without the permission the call state is not read, so the flags keep the values this
        // instance already holds, which start as false.
        if (PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
            TelephonyManager telephony = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            // States other than these three leave both flags unchanged.
            switch (telephony.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING: {
                    DebugLog.loge("CALL_STATE_RINGING");
                    isRinging = true;
                }
                break;
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    isOffHook = true;
                    isRinging = false;
                }
                break;
                case TelephonyManager.CALL_STATE_IDLE: {
                    DebugLog.loge("CALL_STATE_IDLE");
                    isRinging = false;
                    isOffHook = false;
                }
                break;
            }
        }

        // The lock screen is only shown when no call is ringing or in progress
        if (WeatherUtils.isLockScreenEnabled(context) && (action.equals(Intent.ACTION_SCREEN_ON) ||
                action.equals(Intent.ACTION_BOOT_COMPLETED)) && !isOffHook && !isRinging
                && preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            try {
                Intent lockScreenIntent = new Intent(context, ServiceLockScreen.class);
                // Stopping first means an already running instance is ended, and startService then
                // starts the service afresh with this intent.
                context.stopService(lockScreenIntent);
                lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startService(lockScreenIntent);
            } catch (Exception e) {
                // A failed stop or start is only logged; there is no retry.
                DebugLog.loge(e);
            }
        } else {
            // Reached for any other action, while a call rings or is off-hook, or when either
            // lock-screen setting is off.
            WeatherUtils.refreshLockScreen(context);
        }
    }


    /**
     * These flags live on this receiver instance and are read only by the launch condition in
     * onReceive.
     */
    public volatile boolean isRinging = false;
    public volatile boolean isOffHook = false;

}
