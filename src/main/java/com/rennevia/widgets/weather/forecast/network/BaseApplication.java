/*
 * Application class that records itself as the process-wide instance, lazily builds one Volley
 * request queue shared by all network code, and holds two static flags that other code sets and
 * reads. On create it stores the instance, installs multidex, then calls unregister and register
 * on WidgetStateHelper's clock receiver, each in its own try so a failure in one still lets the
 * other run and startup continues.
 */
package com.rennevia.widgets.weather.forecast.network;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.rennevia.widgets.weather.forecast.widgets.WidgetStateHelper;

public class BaseApplication extends android.support.multidex.MultiDexApplication {

    public static final String TAG = BaseApplication.class
            .getSimpleName();

    private RequestQueue requestQueue;
    private static BaseApplication instance;

    /**
     * Global on/off flag, true by default, changed only through enable and disable.
     */
    private static boolean enabled = true;

    public static boolean isEnabled() {
        return BaseApplication.enabled;
    }

    public static void enable() {
        BaseApplication.enabled = true;
    }

    public static void disable() {
        BaseApplication.enabled = false;
    }

    /**
     * Set by activityResumed and cleared by activityPaused; isActivityVisible is only meaningful
     * if activities call these from their lifecycle methods.
     */
    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static synchronized BaseApplication getInstance() {
        if (BaseApplication.instance == null)
            BaseApplication.instance = new BaseApplication();
        return BaseApplication.instance;
    }

    /**
     * Built on first use from the application context so it outlives any activity; later calls
     * return the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (this.requestQueue == null)
            this.requestQueue = Volley.newRequestQueue(this.getApplicationContext());
        return this.requestQueue;
    }

    /**
     * Tags each request so timeouts can cancel it by tag later; a null or empty tag falls back to
     * the class-name TAG.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        this.getRequestQueue().add(req);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so getInstance returns the running application object, which the request
        // queue needs for its context.
        BaseApplication.instance = this;
        android.support.multidex.MultiDex.install(BaseApplication.this);
        try {
            WidgetStateHelper.unregisterClockReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            WidgetStateHelper.registerClockReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
