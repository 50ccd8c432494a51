// Stand-in for the maker's logging helper, written from its callers: logs through android.util.Log.
package com.utility;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void loge(String message) { Log.e(TAG, String.valueOf(message)); }

    public static void loge(Throwable throwable) { Log.e(TAG, String.valueOf(throwable), throwable); }

    public static void logd(String message) { Log.d(TAG, String.valueOf(message)); }
}
