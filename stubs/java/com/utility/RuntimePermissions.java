// Stand-in for the maker's permission helper, written from its callers. MainActivity hears the
// location answer in onRequestPermissionsResult (code 1004) and the overlay one in onActivityResult (code 1002).
package com.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class RuntimePermissions {
    public static final int REQUEST_LOCATION = 1004;
    public static final int REQUEST_OVERLAY = 1002;
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** True when both fine and coarse location are granted. */
    public static boolean checkAccessLocationPermission(Context context) {
        for (String permission : LOCATION) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** Asks for location; only an activity can ask, so another context asks nothing. */
    public static void requestLocationPermission(Context context) {
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, LOCATION, REQUEST_LOCATION);
        }
    }

    /** Opens the system screen that grants drawing over other apps (API 23+; before that it is granted at install). */
    public static void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQUEST_OVERLAY);
        }
    }
}
