/*
 * Runs the weather home screen: a swipeable pager over the saved addresses with a trailing
 * advertisement page, a navigation drawer, and toolbar controls for current location, lock screen
 * and automatic backgrounds. onCreate shows a splash, registers five broadcast receivers, checks
 * network and location permission, and posts the address load and pager setup. A countdown then
 * ends the splash either directly through finishSetup or by showing a loaded interstitial whose
 * close calls finishSetup. The current location comes from LocationService or from an IP lookup
 * whose callbacks store it as the current address. Every address change refills the single shared
 * addresses list in place, passes it through ensureAdItem and then rebuilds or notifies the pager.
 */
package com.rennevia.widgets.weather.forecast;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.rennevia.widgets.weather.forecast.activities.ActivityContext;
import com.rennevia.widgets.weather.forecast.activities.MyLocationActivity;
import com.rennevia.widgets.weather.forecast.activities.radar.RadarActivity;
import com.rennevia.widgets.weather.forecast.adapters.WeatherPagerAdapter;
import com.rennevia.widgets.weather.forecast.custom.CustomViewPager;
import com.rennevia.widgets.weather.forecast.database.ApplicationModules;
import com.rennevia.widgets.weather.forecast.database.Preference;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.fragments.CurrentWeatherFragment;
import com.rennevia.widgets.weather.forecast.fragments.DailyForecastFragment;
import com.rennevia.widgets.weather.forecast.fragments.HomeFragment;
import com.rennevia.widgets.weather.forecast.fragments.HourlyForecastFragment;
import com.rennevia.widgets.weather.forecast.fragments.HourlyWeatherFragment;
import com.rennevia.widgets.weather.forecast.fragments.NavigationDrawerFragment;
import com.rennevia.widgets.weather.forecast.models.LocationNetwork;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.models.location.Geometry;
import com.rennevia.widgets.weather.forecast.network.BaseApplication;
import com.rennevia.widgets.weather.forecast.network.LocationDetector;
import com.rennevia.widgets.weather.forecast.network.RequestType;
import com.rennevia.widgets.weather.forecast.news.WeatherNewsUtils;
import com.rennevia.widgets.weather.forecast.service.LocationService;
import com.rennevia.widgets.weather.forecast.service.NotificationService;
import com.rennevia.widgets.weather.forecast.service.ServiceLockScreen;
import com.rennevia.widgets.weather.forecast.utils.AdManager;
import com.rennevia.widgets.weather.forecast.utils.GeoPlaceStore;
import com.rennevia.widgets.weather.forecast.utils.PermissionHelper;
import com.rennevia.widgets.weather.forecast.utils.ShareHelper;
import com.rennevia.widgets.weather.forecast.utils.StatusBarUtils;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.rennevia.widgets.weather.forecast.weather.CirclePageIndicator;
import com.rennevia.widgets.weather.forecast.weather.LockScreenListener;
import com.rennevia.widgets.weather.forecast.weather.SafeClickListener;
import com.rennevia.widgets.weather.forecast.weather.WeatherAdHolder;
import com.rennevia.widgets.weather.forecast.weather.customview.PageChangeHandler;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the permission-result, drawer-item and LockScreenListener callbacks, so lock toggles
 * made in the drawer reach this screen through onLockStateChanged.
 */
public class MainActivity extends ActivityContext
        implements ActivityCompat.OnRequestPermissionsResultCallback, NavigationDrawerFragment.NavigationDrawerCallbacks, LockScreenListener {
    /**
     * Static handle to the running activity, assigned near the end of onCreate after the receivers
     * are registered and the lock state is applied.
     */
    public static MainActivity instance;

    /**
     * Minimum time in milliseconds the splash stays up while waiting for the splash ad, and the
     * base length of the splash countdown.
     */
    private static int splashDurationMs = 2000;

    /**
     * initViews passes the navigation drawer fragment here. The lock button, the turn-off dialog
     * and the overlay result all call this callback without a null check, so it must be set before
     * any of them can run.
     */
    public void setLockScreenCallback(LockScreenListener callback) {
        this.lockScreenCallback = callback;
    }

    /**
     * Static so that the receivers and updateAutoBackground can reach the drawer. It is taken from
     * the fragment manager in initViews, and both users check it for null.
     */
    public static NavigationDrawerFragment navigationFragment;
    /**
     * Set true at the end of onCreate and false in onStop. No other method shown here changes it.
     */
    public static boolean isForeground;
    /**
     * Toolbar button that flips the key_auto_change_bg preference. updateAutoBackground sets its
     * icon to match the current value.
     */
    private ImageView autoChangeBgView;

    /**
     * Returns the activity that onCreate stored in instance.
     */
    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * Reads and writes the string-keyed boolean preferences this screen depends on, such as
     * KEY_CURRENT_LOCATION, KEY_LOCK_SCREEN and key_auto_change_bg.
     */
    private PreferenceHelper prefHelper = new PreferenceHelper();

    /**
     * Zero means not yet set. The first onResume stamps it, and afterwards it only advances when a
     * refresh actually happens, which gives the 60-second refresh throttle.
     */
    private long lastResumeTime = 0L;

    /**
     * Set from outside this class. When the bottom banner loads, its listener calls refreshAd on
     * the hourly and current fragments if they are non-null.
     */
    public CurrentWeatherFragment currentFragment;
    public HourlyForecastFragment hourlyFragment;
    public DailyForecastFragment dailyFragment;
    /**
     * Loading overlay that covers the content until the splash flow ends. showSplashAd or the
     * splash ad's close handler hides it.
     */
    FrameLayout loadingLayout;
    /**
     * Created lazily by startMarquee and used only to post marqueeRunnable.
     */
    Handler handler;
    /**
     * Rebuilt on every setupPager call so it always holds the adapter and list that were just
     * created.
     */
    private PageChangeHandler pageChangeListener;
    private CirclePageIndicator pageIndicator;
    private Toolbar toolbar;
    private LinearLayout titleLayout;
    private LinearLayout locationLayout;
    private LinearLayout lockHomeLayout;
    private RelativeLayout optionLayout;
    private TextView titleText;
    private TextView lockText;
    private ImageView homeImage;
    /**
     * The one list handed to WeatherPagerAdapter and PageChangeHandler. Every update clears and
     * refills it instead of assigning a new list, so both holders keep seeing the same object.
     * ensureAdItem keeps the advertisement entry last.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Refreshed from KEY_LOCK_SCREEN on each lock button tap before it decides whether to turn the
     * lock on or ask to turn it off.
     */
    private boolean lockScreenOn = false;
    /**
     * Copy of KEY_FIRT_SETTINGS. When it is true and GPS is off, the GPS settings dialog is shown
     * once and both the flag and the preference are cleared, so the prompt never repeats
     * automatically.
     */
    private boolean firstSettings = false;
    /**
     * Set by the location button. While it is true, new location results jump the pager to page 1
     * and the GPS dialog's Cancel falls back to an IP lookup. The low-accuracy Cancel, a denied
     * permission and onLocationIpResponse clear it; addressChangedReceiver leaves it set.
     */
    private boolean pendingLocationUpdate = false;
    /**
     * Stays 0 until setBackgroundRes or setBackgroundImage stores a drawable. setHomeBackground
     * falls back to bg1 while it is 0.
     */
    private int backgroundRes;
    /**
     * Performs the IP-based location lookup. requestLocationIp checks isDetecting first, so only
     * one lookup runs at a time.
     */
    private LocationDetector locationIpRequester;
    /**
     * Written by localeReceiver on the broadcast thread and read in onRestoreInstanceState, hence
     * volatile.
     */
    public volatile boolean localeChanged = false;
    /**
     * Cleared first thing in onDestroy. The IP lookup callbacks return early when it is false, so
     * late responses do not touch the views of a destroyed activity.
     */
    public volatile boolean isActive = true;
    /**
     * Runs exitRunnable's 100 ms polling. exitRunnable sets it to null once the exit completes.
     */
    private Handler runnableHandler = new Handler();
    /**
     * Network state captured once in onCreate. The posted ad loads, the exit-ad load and
     * loadAddressesAndLocation all read this snapshot, not the live state.
     */
    private boolean networkAvailable = false;
    /**
     * Kept so showNewsPrompt can see that a permission dialog is already on screen and not open a
     * second one.
     */
    private MaterialDialog overlayPermissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the fragment manager restores no
        // fragments from an earlier instance, so the pager pages and dialogs are always built
        // fresh.
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        // The splash covers the screen right away. startSplashTimer decides when it goes.
        splashView = findViewById(R.id.rl_splash);
        splashView.setVisibility(View.VISIBLE);
        loadingLayout = (FrameLayout) findViewById(R.id.progress_loading);
        networkAvailable = WeatherUtils.isNetworkAvailable(this);
        // The exit/splash interstitial is requested only when ads are on and this is not the pro
        // build. The zero-delay post makes the request run after onCreate returns on the main
        // looper.
        if (ActivityContext.adsEnabled && !ActivityContext.isProVersion) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (networkAvailable) {
                        loadExitAd();
                    }
                }
            }, 0L);
        }

        // The timer starts before the views are wired. Its ticks only read exitInterstitialAd,
        // splashView and loadingLayout, and the last two are already assigned above.
        startSplashTimer();
        try {
            // On Lollipop and later the window draws behind a transparent status bar, and the main
            // view is padded by the status bar height so the toolbar starts below it. For example,
            // a 72 px bar gives a 72 px top padding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Color.TRANSPARENT);
                int statusBarHeight = StatusBarUtils.getStatusBarHeight(this);
                LinearLayout mainView = (LinearLayout) findViewById(R.id.main_view);
                mainView.setPadding(0, statusBarHeight, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        UtilsLib.preventCrashError(this);
        locationIpRequester = new LocationDetector(this);
        // A true value means the one-time GPS prompt has not been shown yet.
        firstSettings = prefHelper.getBooleanSPR("KEY_FIRT_SETTINGS", MainActivity.this);
        // These five receivers must match the five unregisterReceiver calls in onDestroy. Adding
        // one here without removing it there leaks the receiver.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        // A custom action with no payload; the receiver reloads the stored address list whenever
        // it arrives.
        registerReceiver(addressChangedReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockScreenReceiver, new IntentFilter("com.rennevia.widgets.weather.forecast.unlock"));
        // ACTION_TIME_TICK fires once a minute and can only be received by a receiver registered
        // in code, like this one.
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        // Location startup runs only while online. With permission, it shows the one-time GPS
        // prompt if GPS is off and the prompt is still pending, otherwise it starts the location
        // service. Without permission it requests it, and the answer arrives in
        // onRequestPermissionsResult.
        if (networkAvailable) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled() && firstSettings) {
                    firstSettings = false;
                    prefHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();

                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }

        // Starts or stops the lock-screen service so it matches the saved KEY_LOCK_SCREEN value.
        updateLockScreenState();
        instance = this;

        // Needed by openWifiSettingsIfOffline, which reads the active network from it.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Must follow setContentView, because it looks up every view. It also posts the address
        // load and pager setup.
        initViews();

        clearOldHourlyData();
        // The banner and interstitial loads run after onCreate. loadGiftInterstitial inside
        // loadAds touches giftImage, which initViews has already assigned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (networkAvailable) {
                    loadAds();
                }
            }
        }, 0L);
        isForeground = true;
    }

    // Offers the pro version on the 3rd launch and then every 5th launch
    private void schedulePromptCheck() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (SharedPreference.getBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", false)) {
                    return;
                }
                SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", SharedPreference.getInt(getContext(), "GET_PRO_APP_VERSION", 0) + 1);
                int selected = SharedPreference.getInt(getContext(), "GET_PRO_APP_VERSION", 0);
                if (selected > 0) {
                    if (selected == 3 || selected % 5 == 0) {
                        if (selected == 3) {
                            SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", 5);
                        }
                        showGetProDialog();
                    }
                }

            }
        }, 500);

    }

    /**
     * OK and No thanks both set the disable flag that schedulePromptCheck tests, and OK also opens
     * the pro listing. Later leaves the flag unset, so the counter keeps bringing the dialog back.
     * Exceptions are logged, for example when the window is already gone.
     */
    public void showGetProDialog() {

        try {
            new MaterialDialog.Builder(this).content(R.string.lbl_get_pro_version_title).negativeText(getString(R.string.lbl_later)).positiveText(getString(R.string.lbl_ok)).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);

                    ShareHelper.openProVersion(getContext());

                }
            }).neutralText(getString(R.string.lbl_no_thanks)).onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                }
            }).build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Warns through the low-accuracy dialog when the GPS provider is on but the location mode is
     * not high accuracy. It enqueues the location work in every case and always returns true.
     */
    public boolean startLocationService() {
        if (!isLocationEnabled() && isGpsEnabled()) {
            showLowAccuracyDialog();
        }
        LocationService.enqueueLocationWork(this, new Intent(this, LocationService.class));
        return true;
    }

    private void clearOldHourlyData() {
        // Posted so the clean-up of stored hourly weather runs after onCreate returns.
        new Handler().postDelayed(() -> ApplicationModules.getInstants().clearOldDataOfHourlyWeather(getContext()), 0);
    }

    /**
     * From KitKat on, only LOCATION_MODE_HIGH_ACCURACY returns true. OFF, battery saving and
     * sensors-only modes all return false, because the local isLocationEnabled is never set. If
     * the setting cannot be read, locationMode stays 0, which equals LOCATION_MODE_OFF. Before
     * KitKat, any non-empty allowed-providers string counts as enabled.
     */
    public boolean isLocationEnabled() {
        int locationMode = 0;
        String locationProviders;
        boolean isLocationEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode == Settings.Secure.LOCATION_MODE_OFF ? false : locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY ? true : isLocationEnabled;
        } else {
            locationProviders = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }

    }

    /**
     * Not cancelable, so the user must pick a button. Cancel drops the pending jump and closes the
     * progress dialog. Settings opens the location source settings with request 116, and
     * onActivityResult then checks GPS again.
     */
    private void showLowAccuracyDialog() {
        try {
            new MaterialDialog.Builder(getContext()).content(R.string.lbl_alert_gps_low_accuracy_mode).cancelable(false).negativeText(R.string.button_cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    pendingLocationUpdate = false;
                    dismissProgress();
                }
            }).positiveText(R.string.settings).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    Intent myIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    startActivityForResult(myIntent, 116);
                }
            }).build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reloads the stored list into the shared addresses list, restores the ad entry, then builds
     * the pager the first time or notifies the existing adapter. With two or more entries, meaning
     * at least one address plus the ad page, a pending location request moves to page 1. Page 1 is
     * refreshed whenever it is the current page.
     */
    private BroadcastReceiver addressChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgress();
            List<Address> newAddresses = ApplicationModules.getAddressList(context);
            addresses.clear();
            addresses.addAll(newAddresses);
            ensureAdItem(addresses);
            if (pagerAdapter == null) {
                setupPager();
            } else {
                pagerAdapter.notifyDataSetChanged();
            }
            if (viewPager != null && addresses.size() >= 2) {
                if (pendingLocationUpdate) {
                    viewPager.setCurrentItem(1);
                }
            }
            if (viewPager.getCurrentItem() == 1)
                pagerAdapter.updateFragment(1);
        }
    };

    /**
     * Only records the change. onRestoreInstanceState decides whether to restart the task.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            localeChanged = true;
        }
    };

    /**
     * Set whenever connectivity changes while the activity is not visible, whether the network
     * went up or down. onResume then calls checkLocationOnResume to reload.
     */
    boolean connectionLost = false;
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registering for CONNECTIVITY_ACTION immediately delivers the last sticky broadcast.
            // Skipping it keeps registration in onCreate from triggering a reload.
            if (isInitialStickyBroadcast()) {
                return;
            }
            boolean connected = false;
            try {
                connected = WeatherUtils.isNetworkAvailable(MainActivity.this);
            } catch (Exception e) {

            }
            try {
                if (!BaseApplication.isActivityVisible()) {
                    connectionLost = true;
                    return;
                }
                // Back online: close the no-network dialog, then either run an IP lookup when
                // current location is enabled but no current address is stored, or rebuild the
                // pager from the stored list. Offline: close any progress dialog and show a toast.
                // Exceptions are swallowed.
                if (connected) {
                    connectionLost = false;
                    if (networkDialog != null && networkDialog.isShowing()) {
                        networkDialog.dismiss();
                    }

                    boolean currentChecked = prefHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
                    if (currentAddress == null && currentChecked) {
                        requestLocationIp(true);
                    } else {
                        ArrayList<Address> addresses = new ArrayList<>(ApplicationModules.getAddressList(getContext()));
                        updateAddresses(addresses);
                    }
                } else {
                    dismissProgress();
                    Toast.makeText(getContext(), getContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {

            }

        }
    };
    private BroadcastReceiver lockScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // This local value shadows the field. The icon and the drawer are synced to the
            // preference, which other components may have changed.
            boolean lockScreenOn = prefHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
            if (lockScreenOn) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }
            if (navigationFragment != null) {
                navigationFragment.onResume();
            }
        }
    };
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs once a minute from the time-tick broadcast.
            WeatherAdHolder.timeUpdater.updateTime();
        }
    };
    /**
     * Tells the shared exit interstitial listener that the ad was opened for exit. onAdOpened then
     * shows the exit dialog beneath the ad, so the dialog is waiting once the ad closes.
     */
    private volatile boolean exitAdOpened = false;
    /**
     * Tells the same listener that the ad was opened from the splash. onAdClosed then hides the
     * loading overlay and runs finishSetup.
     */
    private volatile boolean finishAfterAd = false;
    private boolean gpsPromptPending = false;
    /**
     * Polls every 100 ms, starting from scheduleExit. Once the a_2.a() check returns true, it
     * resets it with false, stops polling, drops the handler and finishes the activity. Otherwise
     * it posts itself again.
     */
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            if (com.chanel.lib.a_2.a()) {
                com.chanel.lib.a_2.a(false);
                runnableHandler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                runnableHandler = null;
                finish();
            } else {
                runnableHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * When true, showSplashAd skips the interstitial and goes straight to finishSetup.
     */
    public volatile boolean interstitialDisabled = false;
    /**
     * Set when the back-navigation interstitial is shown. onExitRequested then skips the exit
     * interstitial and opens the exit dialog directly.
     */
    private volatile boolean exitAdShown = false;
    /**
     * Kept as a field so the Yes button can dismiss this exact dialog before finishing.
     */
    private AlertDialog exitDialog;

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume only sets the timestamp, so the 60-second check below cannot fire on
        // it.
        if (lastResumeTime == 0) {
            lastResumeTime = System.currentTimeMillis();
        }
        // isActivityVisible is read before activityResumed at the end of this method, so it
        // reports the state before this resume; false means the screen is coming back from a
        // pause. For example, stamped at T and resumed at T+90 s: the current page refreshes and
        // the stamp moves to T+90 s. A resume at T+120 s is only 30 s later, so nothing refreshes.
        if (!BaseApplication.isActivityVisible()) {
            if (connectionLost) {
                checkLocationOnResume();
            }
            if (System.currentTimeMillis() - lastResumeTime > 60000L) {
                if (pagerAdapter != null) {
                    lastResumeTime = System.currentTimeMillis();
                    pagerAdapter.refreshFragment(viewPager.getCurrentItem());
                }
            }
        }
        BaseApplication.activityResumed();
    }


    @Override
    protected void onPause() {
        // Pairs with activityResumed, so the connectivity receiver and the splash timer can tell
        // when the screen is hidden.
        super.onPause();
        BaseApplication.activityPaused();
    }

    @Override
    protected void onStop() {
        // Called with false, as handleBack and toggleDrawer also do on returning home.
        WeatherUtils.updateState(this, false);
        isForeground = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cleared before the receivers are unregistered, so IP lookup callbacks that arrive during
        // teardown return early.
        isActive = false;
        // The splash timer would otherwise go on to set up this destroyed activity.
        if (splashTimer != null) splashTimer.cancel();
        // Each of these matches one registerReceiver call in onCreate.
        unregisterReceiver(addressChangedReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockScreenReceiver);
        unregisterReceiver(timeTickReceiver);
        super.onDestroy();

    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Runs on every start. Exceptions are logged so a failing alarm cannot break the
            // start.
            scheduleNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void scheduleNotification() {
        // Does nothing unless the ongoing notification preference is on. startService also runs
        // the notification service at once instead of waiting for the alarm.
        if (prefHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", MainActivity.this)) {
            Intent notificationIntent = new Intent(this, NotificationService.class);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // FLAG_CANCEL_CURRENT replaces the earlier pending intent, so calling this on every
            // onStart keeps one alarm. It first fires now and then repeats every 30 minutes.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(calendar.getTimeInMillis());

            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
            startService(new Intent(this, NotificationService.class));

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // When the locale changed, the app relaunches itself as a new task, clearing the old one,
        // so every screen is built again with the new language resources.
        if (localeChanged) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
    }

    private void loadAds() {
        // Each load runs only when ads are enabled and the device is connected at call time. The
        // six loads are independent of one another.
        if (ActivityContext.adsEnabled) {
            if (UtilsLib.isNetworkConnect(getContext())) {
                loadTopAd();
                loadGiftInterstitial();
                loadHeaderAd();
                loadBottomAd();
                loadExitInterstitial();
                loadFooterAd();
            }
        }
    }


    /**
     * The footer banner is stored in the shared WeatherAdHolder, not in a field here. Its listener
     * shows it only after a successful load and hides it on failure.
     */
    private void loadFooterAd() {
        if (ActivityContext.adsEnabled)
            if (UtilsLib.isNetworkConnect(getContext())) {

                WeatherAdHolder.footerAdView = AdManager.createFooterAd(getContext(), new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        if (WeatherAdHolder.footerAdView != null)
                            WeatherAdHolder.footerAdView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (WeatherAdHolder.footerAdView != null)
                            WeatherAdHolder.footerAdView.setVisibility(View.VISIBLE);
                    }
                });
            }
    }

    /**
     * Has no ads or network check of its own; it relies on loadAds having checked both.
     */
    private void loadTopAd() {

        WeatherAdHolder.topAdView = AdManager.createBannerAd(getContext(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                WeatherAdHolder.topAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                WeatherAdHolder.topAdView.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * When the banner loads, the hourly and current fragments are also told to refresh their ad,
     * so they can pick up the now-visible view.
     */
    private void loadBottomAd() {
        WeatherAdHolder.bottomAdView = AdManager.createBannerAd(getContext(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                WeatherAdHolder.bottomAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                WeatherAdHolder.bottomAdView.setVisibility(View.VISIBLE);
                if (hourlyFragment != null) {
                    hourlyFragment.refreshAd();
                }
                if (currentFragment != null) {
                    currentFragment.refreshAd();
                }
            }
        });
    }

    private void loadGiftInterstitial() {
        // The gift icon stays hidden until an ad is loaded. After the ad closes it is hidden again
        // and a new load starts, and the icon reappears when that load succeeds.
        giftImage.setVisibility(View.GONE);
        WeatherAdHolder.giftInterstitial = AdManager.createGiftInterstitial(getContext());
        WeatherAdHolder.giftInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                giftImage.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                giftImage.setVisibility(View.GONE);
                WeatherAdHolder.giftInterstitial.loadAd(AdManager.adRequest);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                giftImage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shown by showInterstitialAd when a pushed fragment is popped.
     */
    private InterstitialAd interstitialAd;
    /**
     * Copy of KEY_CURRENT_LOCATION taken in loadAddressesAndLocation.
     */
    private boolean currentLocationEnabled;
    private View splashView;
    private LockScreenListener lockScreenCallback;

    /**
     * Loads the interstitial that showInterstitialAd uses. After each close it loads again, so the
     * next back navigation has one ready. A failed load does nothing, so isLoaded stays false and
     * showInterstitialAd skips it.
     */
    private void loadExitInterstitial() {
        if (ActivityContext.adsEnabled) {
            if (UtilsLib.isNetworkConnect(getContext())) {
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {

                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdClosed() {
                        try {
                            interstitialAd.loadAd(AdManager.adRequest);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onAdFailedToLoad(int i) {

                    }

                });
                interstitialAd.loadAd(AdManager.adRequest);
            }

        }
    }

    /**
     * Checks only the GPS provider. A device using network location alone counts as off here.
     */
    public boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean result = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + result);
        return result;
    }

    /**
     * Not cancelable. Settings opens the location source settings with request 116. Cancel runs an
     * IP lookup when the user pressed the location button, and otherwise still enqueues the
     * location work.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setTitle(R.string.title_gps_settings);
        alertDialog.setMessage(R.string.msg_gps_settings);

        // On pressing Settings button
        alertDialog.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent myIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                startActivityForResult(myIntent, 116);
            }
        });
        alertDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (pendingLocationUpdate)
                    requestLocationIp(true);
                else
                    LocationService.enqueueLocationWork(MainActivity.this, new Intent(MainActivity.this, LocationService.class));
                dialog.dismiss();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1004: {
                // grantResults is empty when the request was interrupted, which is treated as a
                // denial. A denial drops the pending page jump and falls back to the IP lookup.
                boolean accept = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (accept) {
                    // Granted but GPS off: the settings prompt is shown and the first-run flag is
                    // cleared, so onCreate will not show the prompt again.
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        prefHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    } else {
                        startLocationService();

                    }
                } else {
                    pendingLocationUpdate = false;
                    requestLocationIp(true);
                }
                break;
            }
            // Phone-state access is requested by startLockService. A denial only shows a toast and
            // leaves the lock service running.
            case PermissionHelper.REQUEST_PHONE_STATE: {
                boolean accept = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!accept) {
                    UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;
            }

        }

    }

    /**
     * Returns false and does nothing when a network is connected. Otherwise it opens Wi-Fi
     * settings with request 115 and returns true, and onActivityResult re-checks the network when
     * the user comes back.
     */
    public boolean openWifiSettingsIfOffline() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected) {
            return false;
        }
        // Not connected.
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivityForResult(intent, 115);

        return true;
    }

    private void updateLockScreenState() {
        // Applies the saved lock-screen choice: true starts ServiceLockScreen, false stops it.
        boolean open = prefHelper.getBooleanSPR("KEY_LOCK_SCREEN", MainActivity.this);
        if (open) {
            startLockService();
        } else {
            stopLockService();
        }

    }

    private void startLockService() {
        // The service is started before the phone-state check, so it runs even if that permission
        // is denied later.
        startService(new Intent(this, ServiceLockScreen.class));
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    private void stopLockService() {
        stopService(new Intent(this, ServiceLockScreen.class));

    }


    public ViewPager getViewPager() {
        return this.viewPager;
    }

    public HourlyWeatherFragment dayDetailFragment;
    public boolean skipNewsOffConfirmation = false;

    public View getAddLocationView() {
        return locationLayout;
    }

    /**
     * Turns user interaction with the pager on or off through setEnabled.
     */
    public void setRefreshEnabled(boolean enabled) {
        viewPager.setEnabled(enabled);
    }

    private void showProgress(String message) {

        try {
            // Any earlier dialog is closed first, so only one progress dialog exists. Because it
            // is not cancelable, it must be closed by dismissProgress from a callback, receiver or
            // dialog button.
            dismissProgress();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAddressesAndLocation() {
        // From the first start the current place leads the list, without coordinates until found.
        if (ApplicationModules.getCurrentAddress(getContext()) == null) {
            PreferenceHelper.saveObjectSPR(new Address(), "KEY_OBJECT_ADDRESS", getContext());
        }
        // Afterwards the list is refilled and the ad page appended. Online with current location
        // enabled, an IP lookup starts when the current entry has no coordinates. Offline, the
        // no-network dialog opens. Online with current location off, nothing more happens.
        List<Address> newAddresses = ApplicationModules.getAddressList(getContext());
        addresses.clear();
        addresses.addAll(newAddresses);
        ensureAdItem(addresses);
        currentLocationEnabled = prefHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (networkAvailable && currentLocationEnabled) {
            Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
            if (currentAddress == null || currentAddress.getGeometry() == null) {
                requestLocationIp(true);
            }
        } else if (!networkAvailable) {
            showNoNetworkDialog();
        }
    }

    private void requestLocationIp(boolean first) {
        // Returns early while a lookup is already running. When offline it does nothing at all,
        // not even show the progress dialog. Every caller here passes true, which shows the
        // blocking progress dialog.
        if (locationIpRequester.isDetecting()) return;
        if (WeatherUtils.isNetworkAvailable(this)) {
            DebugLog.loge("requestLocationIP");
            if (first)
                showProgress(getString(R.string.alert_detecting_data));
            locationIpRequester.detectLocation(getContext());
        }

    }

    /**
     * Not cancelable. The dialog is stored in networkDialog so the connectivity receiver and the
     * Wi-Fi settings result can close it once the connection returns. Each call creates a new
     * dialog and overwrites the field.
     */
    private void showNoNetworkDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setTitle(R.string.network_not_found);
        alertDialog.setMessage(R.string.msg_network_setttings);

        // On pressing Settings button
        alertDialog.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openWifiSettingsIfOffline();
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setCancelable(false);
        networkDialog = alertDialog.create();
        networkDialog.show();

    }


    private void setupPager() {
        try {
            // A new adapter is built on every call over the same shared addresses list.
            pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addresses);
            viewPager.setAdapter(pagerAdapter);
            // Keeps up to four pages on each side of the current one alive, so switching between
            // nearby addresses does not recreate their fragments.
            viewPager.setOffscreenPageLimit(4);
            float density = getResources().getDisplayMetrics().density;
            pageIndicator.setViewPager(viewPager);
            // The indicator dots get a 5 dp radius; for example, a density of 3.0 gives 15 px.
            pageIndicator.setRadius(5 * density);
            pageChangeListener = new PageChangeHandler(viewPager, pagerAdapter, addresses);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            // With at least one address plus the ad entry, the pager opens on page 1. Exceptions
            // are swallowed, so a failed setup leaves the old adapter in place.
            if (addresses.size() >= 2) viewPager.setCurrentItem(1);
        } catch (Exception e) {

        }

    }


    private ConnectivityManager connectivityManager;
    private AlertDialog networkDialog;

    /**
     * Compares without regard to case and takes the first match. List index i maps to pager page i
     * + 1. For example, with [Current, Paris, Ad] and "paris", i is 1 and page 2 is selected. With
     * no match the page stays where it is, and an entry with a null name throws, which is caught
     * and logged.
     */
    private void selectAddressPage(String formattedAddress) {
        try {
            if (viewPager == null) return;
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).getFormatted_address().equalsIgnoreCase(formattedAddress)) {
                    viewPager.setCurrentItem(i + 1);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateAddresses(ArrayList<Address> newAddresses) {
        // Called before the null check. It appends the ad entry to the caller's own list, and for
        // a null argument it only fills a local list, so the branch below is skipped.
        ensureAdItem(newAddresses);
        if (newAddresses != null) {
            addresses.clear();
            addresses.addAll(newAddresses);
            setupPager();
            // When the screen was launched from a widget, the pager returns to that widget's
            // address after each rebuild.
            if (openedFromWidget) {
                selectAddressPage(widgetLocation);
            }
        }

    }

    /**
     * Read from the launch intent in initViews. openedFromWidget is cleared when the user taps the
     * location button, so later reloads stop jumping back to the widget's page.
     */
    private String widgetLocation;
    private boolean openedFromWidget;

    private void initViews() {
        boolean currentChecked = prefHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // The widget extras are read before the posted task below, which relies on them.
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");

        openedFromWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);
        // Posted so the address load, pager setup and widget page selection run after onCreate
        // finishes registering receivers and wiring the views.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAddressesAndLocation();
                setupPager();
                if (openedFromWidget) {
                    selectAddressPage(widgetLocation);
                }
            }
        }, 0);

        locationLayout = (LinearLayout) findViewById(R.id.llLocation);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View rightMenu = findViewById(R.id.navigation_drawer);
        optionLayout = (RelativeLayout) findViewById(R.id.rl_option_home);
        titleLayout = (LinearLayout) findViewById(R.id.llTitleToolbar);

        homeImage = (ImageView) findViewById(R.id.ivHome);

        locationImage = (ImageView) findViewById(R.id.ivLocation);
        giftImage = (ImageView) findViewById(R.id.iv_gift_home);
        lockImage = (ImageView) findViewById(R.id.iv_lock_home);
        lockHomeLayout = (LinearLayout) findViewById(R.id.ll_lock_home);
        lockText = (TextView) findViewById(R.id.tv_lock_home);
        lockText.setSelected(true);
        lockText.setHorizontalFadingEdgeEnabled(false);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        autoChangeBgView = (ImageView) findViewById(R.id.auto_change_bg);
        updateAutoBackground();
        autoChangeBgView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference defaults to true. A tap flips it: on goes through
                // disableAutoBackground, off saves true and refreshes the background.
                boolean autoChange = prefHelper.getBooleanSPR("key_auto_change_bg", MainActivity.this, true);
                if (autoChange) {
                    disableAutoBackground();
                } else {
                    prefHelper.saveBooleanSPR("key_auto_change_bg", true, MainActivity.this);
                    updateAutoBackground();
                }

            }
        });

        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleText = (TextView) toolbar.findViewById(R.id.tvTitle);
        // The title shows the advertisement label until setTitleText supplies the page title.
        titleText.setText(getString(R.string.txt_advertisement));
        titleText.setSelected(true);
        giftImage.setVisibility(View.GONE);
        // Both directions are wired: the drawer reports lock changes to this activity, and this
        // activity reports them to the drawer through lockScreenCallback.
        navigationFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationFragment.setLockScreenListener(this);
        setLockScreenCallback(navigationFragment);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        assert rightMenu != null;
        // The drawer takes 80% of the screen width in integer pixels; for example, 1080 px gives
        // 864 px, and 1081 px also gives 864 px because of integer division.
        rightMenu.getLayoutParams().width = screenWidth * 8 / 10;
        if (currentChecked) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
        navigationFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        setSupportActionBar(toolbar);
        assert (getSupportActionBar() != null);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // The pager stops being clickable while the drawer is open and becomes clickable again
        // when it closes.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                viewPager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDrawer();
            }
        });
        // SafeClickListener handles the click. Taps are ignored while the drawer is open. When
        // online, the location list opens with request 110 and the drawer is locked closed; when
        // offline, the no-network dialog opens.
        titleLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START))
                    return;
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    Intent myLocationIntent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(myLocationIntent, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNoNetworkDialog();
                }

            }
        });

        assert (locationLayout != null);
        locationImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks a user-driven location request, so the next result jumps to page 1 instead
                // of the widget's page. Online with permission and GPS on, it shows progress and
                // starts the service. GPS off opens the GPS dialog, a missing permission is
                // requested, and offline shows the no-network dialog.
                openedFromWidget = false;
                pendingLocationUpdate = true;
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                        if (isGpsEnabled()) {
                            showProgress(getString(R.string.alert_detecting_data));
                            startLocationService();

                        } else {
                            showGpsSettingsDialog();
                        }
                    } else {
                        RuntimePermissions.requestLocationPermission(getContext());
                    }
                } else {
                    showNoNetworkDialog();

                }
            }
        });


        // Shows the gift ad when online, or opens Wi-Fi settings when offline.
        giftImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WeatherUtils.isNetworkAvailable(getContext())) {
                    showGiftAd();
                } else {
                    openWifiSettingsIfOffline();
                }
            }
        });
        // The lock button is hidden here but still gets a handler. Turning the lock on needs the
        // overlay permission: without it, this only asks for it and leaves the preference off.
        // Turning it off goes through a confirmation dialog.
        lockHomeLayout.setVisibility(View.GONE);
        lockHomeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                lockScreenOn = prefHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
                WeatherAdHolder.lockScreenShowing = false;
                if (!lockScreenOn) {

                    if (!WeatherUtils.canDrawOverlays(MainActivity.this)) {
                        WeatherUtils.requestOverlayPermission(MainActivity.this);
                    } else {
                        prefHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                        lockImage.setImageResource(R.drawable.ic_lock_home);
                        lockScreenCallback.onLockStateChanged(true, "LOCK_HOME");
                        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                        startLockService();
                    }
                } else {
                    showTurnOffLockDialog();
                }
            }
        });
    }

    public TextView getLockText() {
        return lockText;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Handles up navigation as a back press, then lets the framework finish its own handling.
        onBackPressed();
        return super.onSupportNavigateUp();

    }


    /**
     * Not cancelable. Turn off clears the preference, swaps the icon, tells the drawer and stops
     * the service. Keep closes the dialog and changes nothing.
     */
    private void showTurnOffLockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
                lockImage.setImageResource(R.drawable.ic_unlock_home);
                lockScreenCallback.onLockStateChanged(false, "LOCK_HOME");
                stopLockService();

            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    public void setLocationEnabled(boolean enabled) {
        // Sets the same two views as setLocationClickDisabled, with the opposite meaning of its
        // argument.
        locationLayout.setClickable(enabled);
        titleLayout.setClickable(enabled);
    }


    public void setNavigationIconDrawable(Drawable icon) {
        toolbar.setNavigationIcon(icon);
    }

    public void setTitleText(String title) {
        titleText.setText(title);
        startMarquee();
        // Stored so handleBack and toggleDrawer can restore this title when the user returns to
        // the home pages.
        this.title = title;
    }

    private String title;

    // Shows the title ellipsized first and switches it to a marquee after 3 seconds
    public void startMarquee() {
        // Shows the title ellipsized at the end first.
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);
        if (handler == null) {
            handler = new Handler();
        }
        // Removing the pending runnable first means a quick series of title changes leaves only
        // one switch, due 3 seconds after the last change.
        handler.removeCallbacks(marqueeRunnable);
        handler.postDelayed(marqueeRunnable, 3000);
    }

    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 makes the marquee scroll forever. It only scrolls while the
            // view is selected, which initViews sets.
            titleText.setMarqueeRepeatLimit(-1);
            titleText.setSingleLine(true);
            titleText.setFocusable(true);
        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setBackgroundRes(int res) {
        // The resource is stored even when automatic backgrounds are off; in that case a solid
        // blue is shown instead. When they are on, the image is applied and the location button,
        // pager and option bar are hidden. handleBack and toggleDrawer make the pager and option
        // bar visible again.
        backgroundRes = res;

        if (!prefHelper.getBooleanSPR("key_auto_change_bg", this, true)) {
            WeatherUtils.setBackgroundColor(this, R.color.blue_background_2, homeImage);
            return;
        }
        homeImage.setBackgroundResource(res);
        locationImage.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        optionLayout.setVisibility(View.GONE);
    }

    public void setHomeBackground(boolean isSearching) {
        // Shows the search image while searching. Otherwise it shows the last stored background,
        // or bg1 when none is stored yet.
        if (!isSearching) {
            if (backgroundRes != 0)
                homeImage.setBackgroundResource(backgroundRes);
            else
                homeImage.setBackgroundResource(R.drawable.bg1);
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    public void setBackgroundImage(int res) {
        // Unlike setBackgroundRes, this stores the resource only when automatic backgrounds are
        // on, and sets the view's image rather than its background.
        if (!prefHelper.getBooleanSPR("key_auto_change_bg", this, true)) {
            WeatherUtils.setBackgroundColor(this, R.color.blue_background_2, homeImage);
            return;
        }
        backgroundRes = res;
        homeImage.setImageResource(res);
    }

    private ImageView lockImage;
    private ImageView giftImage;
    private ImageView locationImage;
    private CustomViewPager viewPager;
    private WeatherPagerAdapter pagerAdapter;
    private ProgressDialog progressDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnData) {

        // Read once here for the Wi-Fi settings branch. The result branches below are separate ifs
        // keyed on the request code.
        final boolean currentChecked = prefHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        // Request 115 returns from Wi-Fi settings. It ignores resultCode and re-reads the live
        // network, permission and address state instead.
        if (requestCode == 115) {
            Address currentAddress = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkAvailable(this)) {
                if (networkDialog != null && networkDialog.isShowing()) {
                    networkDialog.dismiss();
                }
                // The GPS prompt from here appears only while the first-run flag is still set.
                if (RuntimePermissions.checkAccessLocationPermission(getContext()) && currentChecked && !isGpsEnabled() && firstSettings) {
                    showGpsSettingsDialog();
                }
                // If the current entry already has coordinates, or current location is off, only
                // the visible page is refreshed. Otherwise the location is fetched: by IP lookup
                // when location or permission is missing, or by the location service when both are
                // present.
                if ((currentAddress != null && currentAddress.getGeometry() != null) || !currentChecked) {

                    if (pagerAdapter != null)
                        pagerAdapter.updateFragment(viewPager.getCurrentItem());
                } else {
                    if (!(WeatherUtils.isLocationEnabled(getContext()) && RuntimePermissions.checkAccessLocationPermission(getContext()))) {
                        requestLocationIp(true);
                    } else {
                        startLocationService();
                    }
                }

            } else {
                showNoNetworkDialog();
            }

        }

        // Request 110 returns from the location list, and returnData is expected to be non-null on
        // RESULT_OK. A changed list is reloaded, the pager rebuilt and the widgets refreshed. A
        // returned address is then selected.
        if (resultCode == RESULT_OK && requestCode == 110) {
            if (returnData.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddresses();
                setupPager();
                WeatherUtils.refreshWidgets(this);
            }
            if (returnData.hasExtra("KEY_FORMATTED_ADDRESS")) {
                String formated = returnData.getStringExtra("KEY_FORMATTED_ADDRESS");
                selectAddressPage(formated);
            }
        }
        // Request 116 returns from location settings and again ignores resultCode. With GPS now
        // on, it shows progress and starts the service; otherwise it falls back to the IP lookup.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showProgress(getString(R.string.alert_detecting_data));
                startLocationService();

            } else {
                requestLocationIp(true);
            }
        }
        if (requestCode == WeatherUtils.REQUEST_OVERLAY_LOCK_SCREEN) {
            // Without the overlay permission, the drawer is told the lock is off. With it, the
            // lock is turned on here just as the lock button does.
            if (!WeatherUtils.canDrawOverlays(this)) {
                lockScreenCallback.onLockStateChanged(false, "LOCK_HOME");
            } else {
                prefHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockScreenCallback.onLockStateChanged(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockService();
            }
        }
        // Request 888 returns from the radar screen. An address is selected only when ADDRESS_NAME
        // is present, after reloading if the list changed there.
        if (resultCode == RESULT_OK && requestCode == 888) {
            if (returnData.getExtras() != null && returnData.getExtras().containsKey("ADDRESS_NAME")) {
                if (returnData.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    reloadAddresses();
                    setupPager();
                    WeatherUtils.refreshWidgets(this);
                }
                String formated = returnData.getExtras().getString("ADDRESS_NAME");
                selectAddressPage(formated);
            }
        }
        if (requestCode == 1002 && WeatherUtils.canDrawOverlays(this)) {
            WeatherUtils.onOverlayPermissionGranted(this);
        }
        super.onActivityResult(requestCode, resultCode, returnData);
    }

    /**
     * Refills the shared list and restores the ad entry. If the first entry is the
     * current-location slot without coordinates, an IP lookup starts. The pager is not rebuilt
     * here; both callers call setupPager next.
     */
    private void reloadAddresses() {
        List<Address> newAddresses = ApplicationModules.getAddressList(getContext());
        addresses.clear();
        addresses.addAll(newAddresses);
        ensureAdItem(addresses);
        if (!addresses.isEmpty()) {
            if (addresses.get(0).isCurrentAddress && addresses.get(0).getGeometry() == null) {
                requestLocationIp(true);
            }
        }
        if (prefHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext())) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when no dialog exists. The field is nulled after dismissal, and exceptions, for
     * example from a detached window, are logged.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the list through Preference rather than ApplicationModules. A null result keeps the
     * current list, but the ad entry and pager are rebuilt either way. Any exception is swallowed.
     */
    private void loadSavedAddresses() {
        try {
            dismissProgress();
            ArrayList<Address> savedAddresses = Preference.getAddressList(this);
            if (savedAddresses != null) {
                addresses.clear();
                addresses.addAll(savedAddresses);
            }
            ensureAdItem(addresses);
            setupPager();
        } catch (Exception e) {

        }

    }

    /**
     * Any Volley error also closes the progress dialog, so a failed request does not leave the
     * screen blocked.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        dismissProgress();
    }

    @Override
    public void onLocationIpError(RequestType requestType, int code, String message) {
        super.onLocationIpError(requestType, code, message);
        // Only the current-location IP lookup is handled. If the stored current address already
        // has coordinates, the error is silent. Otherwise the saved list is shown and the message
        // appears as a toast.
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (!isActive) return;
            dismissProgress();

            Address currentAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
            }.getType(), getContext());
            if (currentAddress == null || currentAddress.getGeometry() == null) {
                loadSavedAddresses();
                UtilsLib.showToast(this, message);
            }
        }
    }

    @Override
    public void onLocationIpResponse(RequestType requestType, String response, String updateTime) {
        super.onLocationIpResponse(requestType, response, updateTime);
        try {
            if (!requestType.equals(RequestType.CURRENT_LOCATION_IP)) return;
            if (!isActive) return;
            // Responses without "country_code" are ignored; only the progress dialog is closed.
            if (!response.contains("country_code")) {
                dismissProgress();
                return;
            }
            // The location button is shown again before the stored current address is rewritten.
            locationImage.setVisibility(View.VISIBLE);
            LocationNetwork locationModel = parseLocationNetwork(response);
            Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
            if (currentAddress == null) {
                currentAddress = new Address();
            }
            // Stores the place as city and country joined by a comma, for example "Lyon,France",
            // together with its coordinates. If parsing returned null, the inner catch keeps the
            // old coordinates and uses the generic current-location label when the entry has no
            // name.
            try {
                currentAddress.setFormatted_address(locationModel.getCity() + "," + locationModel.getCountry());
                currentAddress.setGeometry(new Geometry(new com.rennevia.widgets.weather.forecast.models.location.Location(locationModel.getLatitude(), locationModel.getLongitude())));
                PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getContext());

            } catch (Exception e) {
                if (currentAddress.getFormatted_address() == null || currentAddress.getFormatted_address().isEmpty()) {
                    currentAddress.setFormatted_address(getString(R.string.txt_current_location));
                }
                PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getContext());

            }
            // Marks the current-location weather as needing an update before the pager is
            // refreshed.
            PreferenceHelper.saveKeyWeatherDataCurAllChange(getContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);
            List<Address> newAddresses = ApplicationModules.getAddressList(getContext());
            addresses.clear();
            addresses.addAll(newAddresses);
            ensureAdItem(addresses);
            dismissProgress();
            if (pagerAdapter == null) {
                setupPager();
            } else {
                pagerAdapter.notifyDataSetChanged();
            }
            // Unlike addressChangedReceiver, this clears pendingLocationUpdate after jumping to
            // page 1, so later reloads stay on the current page.
            if (viewPager != null && addresses.size() >= 2) {
                if (pendingLocationUpdate) {
                    pendingLocationUpdate = false;
                    viewPager.setCurrentItem(1);
                }
            }
            if (viewPager.getCurrentItem() == 1)
                pagerAdapter.updateFragment(1);
            // A widget launch wins last: its address is selected after the jump to page 1.
            if (openedFromWidget) {
                selectAddressPage(widgetLocation);
            }

            GeoPlaceStore.saveCountry(this, locationModel.getCountry());
        } catch (Exception e) {

        }

    }

    private LocationNetwork parseLocationNetwork(String response) {
        // Parses in two steps, first into a JsonObject and then into the bean. Malformed JSON is
        // logged and null is returned.
        try {
            Gson gson = new Gson();
            JsonObject obj = gson.fromJson(response, JsonObject.class);
            return gson.fromJson(obj, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replace fragment in the FrameLayout.
     *
     * @param fragment
     * @param addToBackStack
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        // Exceptions from commit are swallowed, for example an IllegalStateException after the
        // state has been saved, so the replacement is silently dropped.
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            if (addToBackStack) transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception e) {
        }

    }

    /**
     * Counts back navigations made while the interstitial was loaded. It shows on counts 0, 3, 6
     * and so on, so pops 1, 4 and 7 get the ad.
     */
    private int interstitialShowCount = 0;

    // Shows the interstitial on the first and then every third back navigation
    private void showInterstitialAd() {
        if (ActivityContext.adsEnabled) {

            if (interstitialAd != null && interstitialAd.isLoaded()) {
                if (interstitialShowCount == 0 || interstitialShowCount % 3 == 0) {
                    interstitialAd.show();
                    exitAdShown = true;
                }
                interstitialShowCount++;
            }
        }

    }

    @Override
    public synchronized void onBackPressedCompat() {
        // Synchronized and routed through handleBack, so all back presses follow one path.
        handleBack();
    }

    public void handleBack() {
        try {
            // popBackStack is asynchronous, so the count read just after still includes the entry
            // being popped. A count of 1 or less therefore means the home pages are about to show
            // again, and the drawer, background, title, menu icon and location controls are
            // restored.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                showInterstitialAd();
                WeatherUtils.updateState(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackground(false);
                    setTitleText(title);
                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButton();
                    optionLayout.setVisibility(View.VISIBLE);
                    setLocationClickDisabled(false);
                }

            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START | Gravity.LEFT)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.fragmentContainerView);
            } else {
                // The exit path calls a_2.a. When it returns true, finishing is left to
                // exitRunnable's polling. Otherwise the exit interstitial or dialog runs, unless
                // "never show again" was checked, in which case the activity finishes at once.
                boolean adShowing = com.chanel.lib.a_2.a(this, 1, WeatherAdHolder.exitAdConfig, getString(R.string.app_name) + " " + "bggraph" + getString(R.string.version_code));
                if (adShowing) {
                    scheduleExit();
                } else {
                    // EXIT_APP_SEL is written by the checkbox in showExitDialog.
                    SharedPreferences preferences = getSharedPreferences(
                            "com.rennevia.widgets.weather.forecast.EXIT_APP_PREF", Context.MODE_PRIVATE);
                    boolean isCBChecked = preferences.getBoolean("EXIT_APP_SEL",
                            false);

                    if (!isCBChecked) {
                        onExitRequested();
                    } else {
                        finish();
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public int getBackgroundRes() {
        return backgroundRes;
    }

    private void scheduleExit() {
        // The first poll of exitRunnable runs 100 ms from now.
        runnableHandler.postDelayed(exitRunnable, 100);
    }

    private void updateLocationButton() {
        // The title is re-enabled and the location button is shown and enabled only when current
        // location is on.
        titleLayout.setEnabled(true);
        if (prefHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Fills WeatherAdHolder.exitAdView, which showExitDialog places in its ad container. The
     * listener shows it only after a successful load.
     */
    private void loadHeaderAd() {
        if (ActivityContext.adsEnabled)
            if (UtilsLib.isNetworkConnect(getContext())) {
                WeatherAdHolder.exitAdView = AdManager.createExitDialogAd(getContext(), new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        if (WeatherAdHolder.exitAdView != null)
                            WeatherAdHolder.exitAdView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (WeatherAdHolder.exitAdView != null)
                            WeatherAdHolder.exitAdView.setVisibility(View.VISIBLE);
                    }
                });

            }
    }

    /**
     * The custom layout holds the exit banner and a "never show again" checkbox.
     */
    private void showExitDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.msg_exit_app);
        LayoutInflater inflater = getLayoutInflater();
        View checkboxLayout = inflater.inflate(R.layout.dialog_exit_app_2, null);


        LinearLayout llAdContainer = (LinearLayout) checkboxLayout.findViewById(R.id.ll_ads_container_exit);
        AdManager.showAdInView(llAdContainer, WeatherAdHolder.exitAdView);
        CheckBox cb = (CheckBox) checkboxLayout.findViewById(R.id.cb_never_show_again);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Writes the choice as soon as the box is toggled, so it is kept even if the user
                // then answers No.
                SharedPreferences preferences = getSharedPreferences(
                        "com.rennevia.widgets.weather.forecast.EXIT_APP_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("EXIT_APP_SEL", isChecked);
                editor.apply();
            }
        });
        alert.setView(checkboxLayout);
        alert.setPositiveButton(R.string.btn_yes,
                new AlertDialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes closes the dialog and finishes the activity 150 ms later.
                        exitDialog.dismiss();
                        finishDelayed();
                    }
                });

        alert.setNegativeButton(R.string.btn_no,
                new AlertDialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                });
        exitDialog = alert.create();
        exitDialog.show();
    }

    /**
     * Shows the gift ad when it is loaded, otherwise starts a new load, which shows the gift icon
     * when it succeeds. It does nothing when ads are off or the device is offline.
     */
    public void showGiftAd() {
        if (ActivityContext.adsEnabled)
            if (UtilsLib.isNetworkConnect(getContext())) {
                if (WeatherAdHolder.giftInterstitial != null && WeatherAdHolder.giftInterstitial.isLoaded()) {
                    WeatherAdHolder.giftInterstitial.show();
                } else {
                    loadGiftInterstitial();
                }
            }
    }

    private void finishDelayed() {
        // finish runs 150 ms after the Yes click, once the dialog's dismissal has been handled.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 150);
    }

    public void toggleDrawer() {
        try {
            // With fragments pushed, the navigation icon works as back but shows no interstitial.
            // Because the pop is asynchronous, a count above 1 means entries remain, so the back
            // arrow stays; otherwise the home toolbar returns. With nothing pushed it opens or
            // closes the drawer.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                homeImage.setBackgroundResource(backgroundRes);
                WeatherUtils.updateState(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackground(false);
                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButton();
                    setTitleText(title);
                    setLocationClickDisabled(false);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START | Gravity.LEFT)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.fragmentContainerView);
            } else {
                NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.fragmentContainerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Position 0 opens the location list with request 110 when online; position 1 jumps to
        // page 1. Other positions are ignored.
        switch (position) {
            case 0:
                if (WeatherUtils.isNetworkAvailable(this)) {
                    Intent myLocationIntent = new Intent(this, MyLocationActivity.class);
                    startActivityForResult(myLocationIntent, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNoNetworkDialog();
                }
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
        }



    }

    /**
     * Same as drawer position 0, but without the network check.
     */
    public void openMyLocation() {
        Intent myLocationIntent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(myLocationIntent, 110);
        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void setLocationClickDisabled(boolean disable) {

        if (disable) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

    // Moves the advertisement page to the end of the list, adding one if it is missing
    private void ensureAdItem(ArrayList<Address> newAddresses) {
        try {
            Address adItem = null;
            if (newAddresses == null) newAddresses = new ArrayList<>();
            for (int i = 0; i < newAddresses.size(); i++) {
                Address address = newAddresses.get(i);
                if (address.isAdView()) {
                    adItem = address;
                    newAddresses.remove(i);
                    break;
                }
            }
            if (adItem != null) {
                newAddresses.add(adItem);

            } else {
                newAddresses.add(new Address(getString(R.string.txt_advertisement), true));

            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onLockStateChanged(boolean lockState, String lockType) {
        // Called by the drawer, so only the home lock icon needs updating here.
        if (lockState) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Works from the adapter's real position. If the shared list is empty, it is reloaded first.
     * An address without coordinates gets 0,0. The last entry, which is always the ad page, falls
     * back to the first address: with [Current, Paris, Ad], real position 2 opens radar for
     * Current. An out-of-range position is caught and logged, and nothing opens.
     */
    public void openRadar() {
        if (pagerAdapter == null) return;
        int realPosition;
        try {
            realPosition = pagerAdapter.getRealPosition(viewPager.getCurrentItem());
            if (addresses != null && addresses.size() == 0) {
                List<Address> newAddresses = ApplicationModules.getAddressList(getContext());
                addresses.clear();
                addresses.addAll(newAddresses);
                ensureAdItem(addresses);
            }
            Address address = addresses.get(realPosition);
            if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                if (address == null) address = new Address();
                address.setGeometry(new Geometry(new com.rennevia.widgets.weather.forecast.models.location.Location(0d, 0d)));
            }
            String formated = "";
            try {
                formated = addresses.get(realPosition).getFormatted_address();
                // The last page and the advertisement page fall back to the first address
                if (realPosition == addresses.size() - 1 || (address.isAdView() && addresses.size() >= 2)) {
                    address = addresses.get(0);
                    formated = addresses.get(0).getFormatted_address();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(getContext(), RadarActivity.class);
            intent.putExtra("ADDRESS_NAME", formated);
            intent.putExtra("ADDRESS_LAT", address.getGeometry().getLocation().getLat());
            intent.putExtra("ADDRESS_LNG", address.getGeometry().getLocation().getLng());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request 888 lets onActivityResult select any address chosen on the radar screen.
            startActivityForResult(intent, 888);
        } catch (Exception e) {
            DebugLog.loge(e);
            return;
        }


    }

    /**
     * Does the same as the connectivity receiver, for a change that happened while the screen was
     * hidden. When still offline, connectionLost stays true, so the next resume tries again.
     */
    private void checkLocationOnResume() {
        boolean connected = false;
        try {
            connected = WeatherUtils.isNetworkAvailable(this);
        } catch (Exception e) {

        }
        if (!connected) {


            dismissProgress();

        } else {
            if (networkDialog != null && networkDialog.isShowing()) {
                networkDialog.dismiss();
            }
            boolean currentChecked = prefHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
            Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
            if (currentAddress == null && currentChecked) {
                requestLocationIp(true);
            } else {
                ArrayList<Address> addresses = new ArrayList<>(ApplicationModules.getAddressList(getContext()));
                updateAddresses(addresses);
            }
            connectionLost = false;


        }
    }

    /**
     * When automatic backgrounds are on, the current page redraws its background if it is a
     * HomeFragment. When off, a solid blue is used. The drawer's toggle is refreshed in both
     * cases.
     */
    public void updateAutoBackground() {
        if (autoChangeBgView != null) {
            boolean autoChange = prefHelper.getBooleanSPR("key_auto_change_bg", this, true);
            if (autoChange) {
                autoChangeBgView.setImageResource(R.drawable.ic_auto_change_bg);
                if (pagerAdapter != null && (pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof HomeFragment)) {
                    try {
                        ((HomeFragment) pagerAdapter.getItem(viewPager.getCurrentItem())).updateBackground();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            } else {
                autoChangeBgView.setImageResource(R.drawable.ic_auto_change_bg_on);
                WeatherUtils.setBackgroundColor(this, R.color.blue_background_2, homeImage);
            }
        }

        if (navigationFragment != null) {
            navigationFragment.refreshAutoChangeBg();
        }
    }

    /**
     * Saving the value first matters, because updateAutoBackground reads it back from the
     * preferences.
     */
    private void disableAutoBackground() {

        prefHelper.saveBooleanSPR("key_auto_change_bg", false, MainActivity.this);
        updateAutoBackground();

    }

    /**
     * One interstitial serves both the splash and the exit flow, told apart by finishAfterAd and
     * exitAdOpened. It is set to null on load failure, which ends the splash's wait.
     */
    private InterstitialAd exitInterstitialAd;
    private CountDownTimer splashTimer;

    /**
     * The listener handles both uses. Opening for exit shows the exit dialog beneath the ad.
     * Closing after the splash hides the loading overlay and runs finishSetup.
     */
    private void loadExitAd() {
        if (ActivityContext.adsEnabled)
            if (UtilsLib.isNetworkConnect(getContext())) {
                exitInterstitialAd = AdManager.createInterstitial(getContext(), new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        exitInterstitialAd = null;
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        if (exitAdOpened) {
                            exitAdOpened = false;
                            showExitDialog();
                        }

                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        if (finishAfterAd) {
                            finishAfterAd = false;
                            loadingLayout.setVisibility(View.GONE);
                            finishSetup();
                        }
                    }
                });
            }
    }

    private void showSplashAd() {
        // If ads are disabled, missing or not loaded, setup finishes at once. Otherwise
        // finishSetup waits for onAdClosed. The splash is hidden in both cases.
        if (interstitialDisabled || exitInterstitialAd == null || !exitInterstitialAd.isLoaded()) {
            finishSetup();
            loadingLayout.setVisibility(View.GONE);
        } else {
            finishAfterAd = true;
            exitInterstitialAd.show();
        }

        splashView.setVisibility(View.GONE);
    }

    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);
        // Without the pro version the splash waits longer for the interstitial to load
        final long startOffset = splashDurationMs + (ActivityContext.isProVersion ? 0 : 5000);
        // Ticks every 100 ms. For the non-pro build the total is 2000 + 5000 = 7000 ms.
        splashTimer = new CountDownTimer(startOffset, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The timer keeps waiting while the ad exists but is not loaded, or while the
                // screen is hidden. The splash image goes after 2000 ms, but the loading overlay
                // stays. With no ad object at all, as for the pro build or when offline, the first
                // tick ends the splash. If the ad loads at 3.4 s, the next tick shows it.
                if (exitInterstitialAd != null && (!exitInterstitialAd.isLoaded() || !BaseApplication.isActivityVisible())) {

                    if ((startOffset - millisUntilFinished) < splashDurationMs) {
                        return;
                    } else {
                        splashView.setVisibility(View.GONE);
                    }
                } else {
                    splashTimer.cancel();
                    showSplashAd();
                }
            }

            @Override
            public void onFinish() {
                // Reached only when the ad never became ready while visible. showSplashAd then
                // shows a loaded ad, or runs finishSetup directly.
                showSplashAd();
            }
        };
        splashTimer.start();
    }


    /**
     * Shows the exit interstitial only if it is loaded and no back-navigation interstitial was
     * shown. onAdOpened then opens the exit dialog. Otherwise the dialog opens directly.
     */
    public void onExitRequested() {

        if (exitInterstitialAd != null && exitInterstitialAd.isLoaded() && !exitAdShown) {
            exitAdOpened = true;
            exitInterstitialAd.show();
        } else {
            showExitDialog();
        }
    }

    /**
     * Runs once the splash flow ends. It repeats the permission and GPS check from onCreate,
     * re-applies the lock state, handles the open-settings extra and, for the non-pro build,
     * schedules the pro prompt.
     */
    private void finishSetup() {
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled() && gpsPromptPending) {
                    gpsPromptPending = false;
                    prefHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();

                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        updateLockScreenState();
        checkOpenSettingsExtra();
        if (!ActivityContext.isProVersion) {
            schedulePromptCheck();
        }

    }

    public void checkOpenSettingsExtra() {
        // A launch intent with OPEN_APP_SETTINGS sets the flag. toggleDrawer then runs 200 ms
        // later and opens the drawer when no fragment is pushed. This method never clears the
        // flag.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
            openSettingsRequested = true;
        }
        new Handler().postDelayed(() -> {
            if (openSettingsRequested) {
                toggleDrawer();
            }
        }, 200);
    }

    public boolean openSettingsRequested = false;

    /**
     * Returns early when news is off, the overlay permission is already granted or the dialog is
     * showing. After two cancels, a call with noNotification true turns news off instead. For
     * example, with counts 0 and 1 the dialog shows, each Cancel adds one, and once the count
     * reaches 2 a call with false still shows the dialog.
     */
    public void showNewsPrompt(boolean noNotification) {

        boolean newsEnabled = WeatherNewsUtils.isNewsEnabled(getContext());
        if (!newsEnabled) {
            return;
        }
        boolean hasPermission = WeatherUtils.canDrawOverlays(this);
        if (hasPermission) return;
        if (overlayPermissionDialog != null && overlayPermissionDialog.isShowing()) return;
        if (isOverlayPromptLimited() && noNotification) {
            // stop showing this notification for the next time
            WeatherNewsUtils.setNewsEnabled(getContext(), false);
            return;
        }
        overlayPermissionDialog = new MaterialDialog.Builder(getContext()).title(R.string.lbl_today_weather_news).content(R.string.lbl_description_today_weather_news_permission).negativeText(R.string.button_cancel).onNegative((dialog, which) -> incrementOverlayCancelCount()).positiveText(R.string.lbl_grant).onPositive((dialog, which) -> RuntimePermissions.requestOverlayPermission(this)).build();
        overlayPermissionDialog.show();


    }

    private boolean isOverlayPromptLimited() {
        // The prompt counts as limited once Cancel has been pressed twice or more.
        return SharedPreference.getInt(this, "com.rennevia.widgets.weather.forecastCOUNT_CANCEL_OVERLAY_PERMISSION", 0) >= 2;
    }

    private void incrementOverlayCancelCount() {
        // Read-then-write increment of the cancel counter, run on each Cancel press.
        SharedPreference.setInt(this, "com.rennevia.widgets.weather.forecastCOUNT_CANCEL_OVERLAY_PERMISSION", SharedPreference.getInt(this, "com.rennevia.widgets.weather.forecastCOUNT_CANCEL_OVERLAY_PERMISSION", 0) + 1);
    }
}
