/*
 * Drives the lock screen window's life: onCreate registers the screen-on receiver, each start that
 * carries an intent builds the window once, and onDestroy tears both down. showLockScreen picks
 * the first address with coordinates and binds its cached weather through a fresh
 * LockScreenAdapter. It then adds the pager as an overlay window and asks WeatherDataLoader for
 * new data, passing the cache's timestamp. The loader answers on onSuccess, which stores the
 * weather and rebinds a new adapter, or on onError. The pager field marks whether the window is
 * shown, and only removeLockScreen clears it.
 */
package com.rennevia.widgets.weather.forecast.service;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.adapters.LockScreenAdapter;
import com.rennevia.widgets.weather.forecast.database.ApplicationModules;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.models.weather.WeatherEntity;
import com.rennevia.widgets.weather.forecast.network.RequestType;
import com.rennevia.widgets.weather.forecast.network.WeatherDataLoader;
import com.rennevia.widgets.weather.forecast.network.WeatherListener;
import com.rennevia.widgets.weather.forecast.utils.NotificationChecker;
import com.rennevia.widgets.weather.forecast.utils.ShareHelper;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.rennevia.widgets.weather.forecast.weather.ItemClickListener;
import com.rennevia.widgets.weather.forecast.weather.UnlockListener;
import com.rennevia.widgets.weather.forecast.weather.WeatherAdHolder;
import com.rennevia.widgets.weather.forecast.weather.listeners.current.CurrentWeatherListener;
import com.rennevia.widgets.weather.forecast.weather.listeners.daily.DailyWeatherListener;
import com.rennevia.widgets.weather.forecast.weather.listeners.hourly.HourlyWeatherListener;

/**
 * Shows the weather lock screen: a full-screen window over the keyguard holding the two pages of
 * LockScreenAdapter, for the current place (or the first saved one) with its cached weather, which
 * is fetched again when missing or older than 15 minutes. Sliding the unlock bar removes the
 * window; the service stays to hear screen-on, which LockScreenReceiver turns into a fresh start.
 */
public class ServiceLockScreen extends Service implements LockScreenAdapter.LockScreenCallback,
        ItemClickListener, UnlockListener, WeatherListener {

    private WindowManager windowManager;
    /**
     * Non-null from showLockScreen until removeLockScreen; it guards against adding or removing
     * the window twice.
     */
    private ViewPager pager;
    /**
     * Holds a time-tick registration, which must be unregistered before the adapter is replaced or
     * dropped.
     */
    private LockScreenAdapter adapter;
    /**
     * The place shown, or null when no saved address has coordinates; then the pages get an empty
     * title and no fetch runs.
     */
    private Address address;
    // Screen-on is delivered only to receivers registered in code, so it is heard while this lives.
    private final LockScreenReceiver screenReceiver = new LockScreenReceiver();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Registered once per service instance and unregistered only in onDestroy, so screen-on is
        // heard whether or not the window is up.
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    /**
     * A restart by the system (null intent) only brings the screen-on receiver back.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while the window is up does nothing, so repeated screen-on events never stack
        // windows.
        if (intent != null && pager == null) {
            showLockScreen();
        }
        // Sticky, so the system restarts a killed service and it keeps listening for screen-on.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // removeLockScreen returns at once when the window is already gone, so destroying after an
        // unlock only unregisters the receiver.
        removeLockScreen();
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    private void showLockScreen() {
        // Without overlay permission, addView would fail, so the service ends instead.
        if (!WeatherUtils.canDrawOverlays(this)) {
            stopSelf();
            return;
        }
        address = null;
        for (Address a : ApplicationModules.getAddressList(this)) {
            if (a.getGeometry() != null && a.getGeometry().getLocation() != null) {
                address = a;
                break;
            }
        }
        // Without an address there is no key, so the pages show no weather.
        WeatherEntity weather = address == null ? null
                : ApplicationModules.getInstants().getWeatherData(this, getAddressKey());
        // The pager must exist before setWeather, which binds the adapter to it.
        pager = new ViewPager(this);
        setWeather(weather);
        // From Android O, apps can only use TYPE_APPLICATION_OVERLAY for overlay windows; older
        // versions use TYPE_SYSTEM_ERROR.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        windowManager.addView(pager, params);
        // Set after the view is added; removeLockScreen sets it back to false.
        WeatherUtils.updateState(this, true);
        // With no network no request is made, and the cached weather stays on screen.
        if (address != null && WeatherUtils.isNetworkAvailable(this)) {
            for (CurrentWeatherListener l : WeatherAdHolder.currentWeather) l.onStarted();
            // The loader answers onError(-101) when the cached weather is younger than 15 minutes.
            new WeatherDataLoader(RequestType.LOCK_WEATHER, this).getWeatherData(
                    address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(),
                    weather == null ? 0 : weather.getUpdatedTime());
        }
    }

    private String getAddressKey() {
        // Each double's default text joined by a comma, e.g. 10.5 and -3.25 give "10.5,-3.25".
        // NotificationService builds the same key for the same place.
        return address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
    }

    /**
     * A new adapter binds the pages; the old one's pages are destroyed by setAdapter.
     */
    private void setWeather(WeatherEntity weather) {
        // The old adapter's time tick is stopped first, so a replaced adapter stops receiving
        // ticks.
        if (adapter != null) adapter.unregisterTimeTick();
        // The service passes itself three times, once for each listener the adapter takes; a
        // screen with no address gets an empty title.
        adapter = new LockScreenAdapter(this, weather, address == null ? "" : address.getFormatted_address(),
                this, this, this, new NotificationChecker(this), pager);
        pager.setAdapter(adapter);
    }

    private void removeLockScreen() {
        // Returns early when the window was never shown or is already removed, so unlock and
        // destroy can both call it.
        if (pager == null) return;
        adapter.unregisterTimeTick();
        // Detaching the adapter destroys its pages before the view leaves the window.
        pager.setAdapter(null);
        windowManager.removeView(pager);
        // Clearing pager lets the next start with an intent build the window again.
        pager = null;
        adapter = null;
        WeatherUtils.updateState(this, false);
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String updateTime) {
        WeatherEntity weather = WeatherUtils.parseWeatherEntity(response);
        // A parse failure, or no place, takes the error path with code -1, and nothing is stored.
        if (weather == null || address == null) {
            onError(requestType, -1, "");
            return;
        }
        weather.setUpdatedTime(System.currentTimeMillis());
        weather.setAddressFormatted(address.getFormatted_address());
        // Saved under the same coordinate key the window read from.
        ApplicationModules.getInstants().saveWeatherData(this, getAddressKey(), weather);
        // After an unlock the window is gone, so only the cache is updated.
        if (pager != null) setWeather(weather);
        for (DailyWeatherListener l : WeatherAdHolder.dailyWeather) l.onReady();
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        // The cached weather stays on screen; only the hourly listeners are told that loading
        // stopped.
        for (HourlyWeatherListener l : WeatherAdHolder.hourlyWeather) l.onStopped();
    }

    @Override
    public void onUnlock() {
        // The window is removed before the broadcast; the service itself keeps running for the
        // next screen-on.
        removeLockScreen();
        sendBroadcast(new Intent("com.rennevia.widgets.weather.forecast.unlock"));
    }

    /**
     * The unlock bar takes horizontal drags itself, so the pager must not page meanwhile.
     */
    @Override
    public void onTouch() {
        // requestDisallowInterceptTouchEvent holds only for the current gesture, so the pager
        // pages normally afterwards.
        if (pager != null) pager.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Camera, share and rate open another screen, which the lock screen would cover: it unlocks
     * first. Settings opens the adapter's menu and its Done button needs nothing here.
     */
    @Override
    public void onItemClick(View view, boolean isLongClick) {
        Intent intent;
        int id = view.getId();
        if (id == R.id.iv_camera_lock) {
            intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        } else if (id == R.id.iv_share_details_lock) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.share_app_text, getString(R.string.app_name),
                            "https://play.google.com/store/apps/details?id=" + getPackageName()));
            intent = Intent.createChooser(intent, getString(R.string.share_app_chooser));
        } else if (id == R.id.iv_rate_details_lock) {
            // Rate unlocks and returns here because ShareHelper starts the store screen itself,
            // with its own browser fallback.
            onUnlock();
            ShareHelper.rateApp(this);
            return;
        } else {
            return;
        }
        onUnlock();
        // A service has no task of its own, so NEW_TASK is required to start an activity from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app handles the intent, the screen is already unlocked and nothing opens.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignore) {
        }
    }
}
