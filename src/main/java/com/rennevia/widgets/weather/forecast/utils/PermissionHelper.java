/*
 * A lazily created singleton that holds no state. Each check compares
 * ContextCompat.checkSelfPermission with PERMISSION_GRANTED. The only request asks for phone state
 * through ActivityCompat, and its result reaches the Activity's onRequestPermissionsResult.
 */
package com.rennevia.widgets.weather.forecast.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks and requests. Requests need an Activity; MainActivity answers the
 * phone-state request under REQUEST_PHONE_STATE.
 */
public class PermissionHelper {

    /**
     * Request code returned with the result, which tells this answer apart from other permission
     * requests.
     */
    public static final int REQUEST_PHONE_STATE = 1010;
    private static PermissionHelper instance;

    /**
     * Synchronized, so two threads that ask at the same time cannot each create an instance.
     */
    public static synchronized PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    private boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when either fine or coarse location is granted.
     */
    public boolean hasLocationPermission(Context context) {
        // Coarse location alone is enough, so this is true even when only an approximate position
        // is allowed.
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public boolean hasPhoneStatePermission(Context context) {
        return isGranted(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Asks for the phone state permission; does nothing when the context is not an Activity.
     */
    public void requestPhoneStatePermission(Context context) {
        // A service or application context cannot show the permission dialog, so nothing is asked
        // and no result arrives.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
        }
    }
}
