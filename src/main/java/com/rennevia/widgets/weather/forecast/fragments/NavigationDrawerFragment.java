/*
 * Drives the app's navigation drawer panel. It turns drawer row clicks into navigation callbacks,
 * dialogs and share, feedback or rating actions, and it binds a set of toggle buttons to stored
 * preferences. Turning the ongoing and daily notification toggles on or off also sets or cancels
 * repeating AlarmManager alarms for NotificationService and AlarmService. The host must be a
 * MainActivity that implements NavigationDrawerCallbacks, and setUp must run before the drawer
 * toggle handles menu items. Lock screen state is shared in both directions through
 * LockScreenListener, and the suppressListener flag keeps changes made from code from being
 * handled as user choices.
 */
package com.rennevia.widgets.weather.forecast.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.rennevia.widgets.weather.forecast.FeatureFlags;
import com.rennevia.widgets.weather.forecast.MainActivity;
import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.activities.NotificationSetting;
import com.rennevia.widgets.weather.forecast.activities.SettingActivity;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.models.Settings;
import com.rennevia.widgets.weather.forecast.news.WeatherNewsUtils;
import com.rennevia.widgets.weather.forecast.service.AlarmService;
import com.rennevia.widgets.weather.forecast.service.NotificationService;
import com.rennevia.widgets.weather.forecast.service.ServiceLockScreen;
import com.rennevia.widgets.weather.forecast.utils.NotificationChecker;
import com.rennevia.widgets.weather.forecast.utils.PermissionHelper;
import com.rennevia.widgets.weather.forecast.utils.ShareHelper;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.rennevia.widgets.weather.forecast.weather.LockScreenListener;
import com.rennevia.widgets.weather.forecast.weather.WeatherAdHolder;
import com.rennevia.widgets.weather.forecast.widgets.KWidgetProvider;
import com.rennevia.widgets.weather.forecast.widgets.NewWidgetProviderTrans;
import com.rennevia.widgets.weather.forecast.widgets.WidgetProvider;
import com.rennevia.widgets.weather.forecast.widgets.WidgetProviderTrans;
import com.chanel.lib.FeedbackHelper;
import com.google.gson.reflect.TypeToken;
import com.utility.SharedPreference;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends BaseWeatherFragment implements View.OnClickListener, LockScreenListener {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Tracks whether the user has opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private static ActionBarDrawerToggle drawerToggle;

    /**
     * Static, so every instance and any other class reading it sees the layout that the last setUp
     * call stored. closeDrawer and selectItem check it for null, but the location click uses it
     * directly.
     */
    public static DrawerLayout drawerLayout;
    /**
     * The distance, temperature and time format toggles persist their values only when
     * KEY_REMEMBER is true. The lock screen, daily and ongoing notification toggles also schedule
     * or cancel work as a side effect.
     */
    private ToggleButton timeFormatToggle, temperatureToggle, distanceToggle, lockScreenToggle, dailyNotificationToggle, ongoingNotificationToggle;
    /**
     * Loaded in onCreate and set to true the first time the drawer opens, and that value is
     * written back to default preferences.
     */
    private boolean userLearnedDrawer;
    private View rootView;
    private ToggleButton weatherNewsToggle, autoChangeBgToggle;
    private TextView weatherNewsText, changeBackgroundText;
    /**
     * Static like drawerLayout, and set in setUp to the view that closeDrawer and selectItem pass
     * to DrawerLayout.closeDrawer.
     */
    public static View fragmentContainerView;
    /**
     * Written by selectItem, saved in onSaveInstanceState and restored in onCreate. The default of
     * 1 is the position the home row passes, and 0 is the location row.
     */
    private int selectedPosition = 1;
    // Set while the lock screen toggle is changed from code, so its listener skips that change.
    private boolean suppressListener = false;
    /**
     * Created in onCreate, before onCreateView runs initViews and reads areNotificationsEnabled
     * for the notification toggles.
     */
    private NotificationChecker notificationHelper;
    /**
     * Set only by onLockStateChanged, to the source string passed with the latest lock state.
     */
    private String lockSource;
    /**
     * Must be called before the user changes the lock screen toggle, because both the toggle
     * listener and the off dialog call lockScreenListener without a null check.
     */
    public void setLockScreenListener(LockScreenListener lockScreenListener){
        this.lockScreenListener=lockScreenListener;
    }
    private LockScreenListener lockScreenListener;
    private MainActivity mainActivity;
    /**
     * Instance helper for the boolean keys. String keys such as KEY_FORMAT_TIME_12H go through the
     * static PreferenceHelper methods and are stored as "true" or "false" text.
     */
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    @Override
    public void onResume() {
        super.onResume();
        suppressListener=true;
        // The daily toggle's listener does not read the flag, so a change here runs it. It then
        // schedules or cancels the news alarms and saves the same value back.
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        weatherNewsToggle.setChecked(WeatherNewsUtils.isNewsEnabled(getContext()));
        // Sets the auto background toggle with its listener detached, so resuming does not save
        // the value or redraw the background.
        refreshAutoChangeBg();
        suppressListener=false;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext() here is the activity the fragment is already attached to, since onAttach
        // runs before onCreate.
        notificationHelper = new NotificationChecker(getContext());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        userLearnedDrawer = sharedPreferences.getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);

        }
        // The cast throws ClassCastException if the host is any other activity. The stored
        // reference is also what onDestroy uses to unregister.
        mainActivity=(MainActivity)getActivity();
        // Registered here and unregistered in onDestroy on the same activity object. The pair must
        // stay balanced, or unregisterReceiver throws for a receiver that was never registered.
        mainActivity.registerReceiver(unlockReceiver, new IntentFilter("com.rennevia.widgets.weather.forecast.unlock"));
        setHasOptionsMenu(true);

    }

    @Override
    public void onDestroy() {
        mainActivity.unregisterReceiver(unlockReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, so the selected drawer position survives recreation.
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        // Must run after the inflate above, because initViews finds every view through rootView.
        initViews();
        // Static handle so MainActivity can reach the current drawer fragment. A recreated
        // fragment replaces it here.
        MainActivity.navigationFragment = this;
        return rootView;
    }
    /**
     * Syncs the lock screen and daily toggles from their stored values when the unlock broadcast
     * arrives. The flag is cleared straight after setChecked, which runs the lock screen listener
     * synchronously or, with an unchanged state, not at all.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            suppressListener=true;
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            suppressListener=false;
            // Set after the flag is cleared. The daily listener ignores the flag anyway, so a
            // change here schedules or cancels the news alarms again.
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));

        }

    };
    public void initViews() {
        LinearLayout llNavigation, llHome, llShare, llfeedback, llReportProblem, llRate, llMoreApp, llLocatoin, llRemoveAds, llWeatherRadar, llWebsite;
        TextView tvVersion = (TextView) rootView.findViewById(R.id.tv_version);
        try {
            // Failures are swallowed, which leaves the version text as the layout set it.
            final PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = getResources().getString(R.string.app_version) + " " + pInfo.versionName;
            tvVersion.setText(version);
        } catch (Exception e) {

        }

        llNavigation = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
        llShare = (LinearLayout) rootView.findViewById(R.id.llShare);
        llfeedback = (LinearLayout) rootView.findViewById(R.id.llfeedback);
        llReportProblem = (LinearLayout) rootView.findViewById(R.id.llReportProblem);
        llRate = (LinearLayout) rootView.findViewById(R.id.llRate);
        llMoreApp = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
        llLocatoin = (LinearLayout) rootView.findViewById(R.id.llLocation);
        llRemoveAds = (LinearLayout) rootView.findViewById(R.id.llRemoveAds);
        llWeatherRadar = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);
        // The return type is inferred from the assignment, so no cast is needed here, unlike the
        // lines above.
        llWebsite = rootView.findViewById(R.id.ll_website);
        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tgTemperature);
        distanceToggle = (ToggleButton) rootView.findViewById(R.id.tgDistance);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);
        weatherNewsText=rootView.findViewById(R.id.tv_weather_news);
        weatherNewsLayout=rootView.findViewById(R.id.ll_daily_weather_news);
        // The news label and row start hidden. The weather news toggle inside the row is still
        // wired below.
        weatherNewsText.setVisibility(View.GONE);
        weatherNewsLayout.setVisibility(View.GONE);
        changeBackgroundText=rootView.findViewById(R.id.tv_change_bg);
        // Selection lets a TextView with marquee ellipsizing scroll its text.
        changeBackgroundText.setSelected(true);
        weatherNewsToggle=rootView.findViewById(R.id.tg_daily_weather_news);
        autoChangeBgToggle=rootView.findViewById(R.id.tg_backround_by_weather);
        autoChangeBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                   try {
                       MainActivity mainActivity = (MainActivity) getActivity();
                       // getActivity() is null once the fragment is detached, and the change is
                       // then dropped without saving.
                       if (null == mainActivity){
                           return;
                       }
                       preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, mainActivity);
                       mainActivity.updateAutoBackground();

                   }catch (Exception e){
                   }
                } else {
                    disableAutoChangeBg();
                }
            }
        });
        notificationLayout=rootView.findViewById(R.id.ll_notifi);
        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent settingActivity = new Intent(getActivity(), NotificationSetting.class);
                getActivity().startActivity(settingActivity);
                getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });
        unitSettingsLayout=rootView.findViewById(R.id.ll_unit_settings);
        unitSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent settingActivity = new Intent(getActivity(), SettingActivity.class);
                // The extra tells SettingActivity the launch is for resetting units; what it does
                // with it is up to that activity.
                settingActivity.putExtra("key_resetting_unit",true);
                getActivity().startActivity(settingActivity);
                getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        llWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page path is the device's ISO language code, for example "en" or "fr".
                String language = Locale.getDefault().getLanguage();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://website.example/" + language));
                startActivity(browserIntent);
            }
        });

        llLocatoin.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llfeedback.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llRemoveAds.setOnClickListener(this);
        // Pro builds hide the remove ads row. Its click listener stays attached but cannot be
        // reached.
        if (com.rennevia.widgets.weather.forecast.activities.ActivityContext.isProVersion) {
            llRemoveAds.setVisibility(View.GONE);
        }
        llWeatherRadar.setOnClickListener(this);

        // The anonymous TypeToken subclass captures Settings as the Gson target type. A null
        // result means nothing was stored under KEY_SETTINGS yet.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), getContext());
        // If no settings were stored (first start), the default Settings become the remembered
        // settings, so the toggles below save their changes; the current place is in use and the
        // GPS settings prompt is still to be offered.
        if (null == settings) {
            settings = new Settings();
            PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getContext());
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "" + settings.isTimeFormat12, getActivity());
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "" + settings.isTemperatureF, getActivity());
            PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "" + settings.isDistanceKm, getActivity());
            PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", getActivity());
            preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getActivity());
            preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getActivity());
        }
        // Boolean.parseBoolean returns false for null or any text other than "true" (case
        // ignored). A missing KEY_REMEMBER therefore sends setup to the Settings branch and makes
        // the unit listeners skip saving.
        final boolean rememberSettings = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));
        // When notifications are blocked, the daily toggle cannot be tapped. The ongoing value set
        // here is overwritten by either branch below. No listener is attached yet, so no alarm
        // changes.
        if (notificationHelper.areNotificationsEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }
        if (rememberSettings) {//if remember setting
            String temp12 = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity());
            temp12 = temp12 == null ? "false" : temp12;
            timeFormatToggle.setChecked(Boolean.parseBoolean(temp12));
            String tempF = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity());
            temperatureToggle.setChecked(Boolean.parseBoolean(tempF));
            String distanceKm = PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity());
            distanceToggle.setChecked(Boolean.parseBoolean(distanceKm));
            String dailyNoti = PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity());
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(dailyNoti));
            // The stored boolean is turned into text and parsed straight back, so the toggle
            // simply takes the stored value.
            String onGoingNoti = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()) + "";
            ongoingNotificationToggle.setChecked(Boolean.parseBoolean(onGoingNoti));
            String lockScreen = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN",getActivity()) + "";
            lockScreenToggle.setChecked(Boolean.parseBoolean(lockScreen));
            // A missing key defaults to true. This is the only line in this method that sets a
            // toggle whose listener is already attached.
            autoChangeBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        } else {//if not remember setting
            // Without remembered settings the toggles show the Settings object's fields, and the
            // listeners below save nothing for units.
            timeFormatToggle.setChecked(settings.isTimeFormat12);
            temperatureToggle.setChecked(settings.isTemperatureF);
            distanceToggle.setChecked(settings.isDistanceKm);
            dailyNotificationToggle.setChecked(settings.isDailyNotification);
            ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }

        // The three unit listeners are attached after the initial setChecked calls, so loading
        // values above does not write them back or fire the notifiers.
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rememberSettings) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                    }
                    // When the ongoing notification is on, its alarm is cancelled and set again,
                    // and NotificationService is started at once to show the new unit.
                    if (ongoingNotificationToggle.isChecked()) {
                        cancelNotifications();
                        scheduleNotifications();
                    }
                    WeatherAdHolder.temperatureNotifier.notifyChanged();
                }
            }
        });
        distanceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rememberSettings) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "false", getActivity());
                    }
                    // Only the distance notifier is told. Unlike the time format listener, this
                    // one does not refresh widgets or notifications.
                    WeatherAdHolder.distanceNotifier.notifyChanged();
                }
            }
        });
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rememberSettings) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                    }
                    WeatherAdHolder.timeFormatNotifier.notifyChanged();
                    // Widgets show times, so they are refreshed right after the new format is
                    // saved. The ongoing alarm is then set again without first calling
                    // cancelNotifications.
                    WeatherUtils.refreshWidgets(getActivity());
                    if (ongoingNotificationToggle.isChecked()) {
                        scheduleNotifications();
                    }
                }
            }
        });

        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Consumes the one-shot flag. A change made from code with the flag set is
                // skipped, and the next change by the user is handled.
                if (suppressListener){
                    suppressListener=false;
                    return;
                }
                if (!isChecked) {
                    // Turning off only opens the dialog. The preference and the service stay on
                    // until the user confirms there.
                    showLockScreenOffDialog();

                } else {
                    // Without overlay permission nothing is saved and a permission request is
                    // shown instead. The toggle stays checked until onResume sets it again from
                    // KEY_LOCK_SCREEN.
                    if (WeatherUtils.canDrawOverlays(getActivity())){
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN",true,getActivity());
                        lockScreenListener.onLockStateChanged(true,"LOCK_SETTINGS");
                        enableLockScreen();
                    }else{
                        WeatherUtils.requestOverlayPermission(getActivity());
                    }
                }
            }
        });
        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // If notifications are blocked, a toast is shown, the preference is left alone,
                // and no alarm changes.
                if (notificationHelper.areNotificationsEnabled()) {
                    if (isChecked) {
                        scheduleWeatherNews();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
                    } else {
                        // Cancels all three daily alarms, request codes 111 to 113, before the
                        // preference is saved as false.
                        cancelWeatherNews();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });
        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (notificationHelper.areNotificationsEnabled()) {
                    if (isChecked) {
                        // Schedules first, then saves KEY_NOTIFICATION_ONGOING. The temperature
                        // and time format listeners read the toggle's own checked state, not this
                        // key.
                        scheduleNotifications();
                        preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING",true,getActivity());
                    } else {
                        cancelNotifications();
                        preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING",false,getActivity());
                    }

                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        // The isNewsEnabled checks make this listener a no-op when the toggle is set to the value
        // already stored. That lets the dialog and the skip path below call setChecked without
        // re-entering.
        weatherNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!WeatherNewsUtils.isNewsEnabled(getContext())) {
                    WeatherNewsUtils.setNewsEnabled(getContext(), true);
                    ((MainActivity) getContext()).showNewsPrompt(false);
                }
            } else {
                if (WeatherNewsUtils.isNewsEnabled(getContext())) {
                    // One-shot flag on MainActivity: when set, news is turned off with no dialog,
                    // and the flag is cleared so the next turn-off asks again.
                    if (((MainActivity) getContext()).skipNewsOffConfirmation) {
                        WeatherNewsUtils.setNewsEnabled(getContext(), false);
                        weatherNewsToggle.setChecked(false);
                        ((MainActivity) getContext()).skipNewsOffConfirmation = false;
                    } else {
                        showTurnOffNewsDialog();
                    }
                }
            }
        });

    }
    public void showTurnOffNewsDialog() {
        // Re-checks the toggle while the dialog is open. The listener then sees news still enabled
        // and does nothing, so Keep needs no handler.
        weatherNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getContext()).title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((dialog, which) -> {
                    // The preference is switched off before the toggle is unchecked, so the
                    // listener finds news already disabled and does nothing.
                    WeatherNewsUtils.setNewsEnabled(getContext(), false);
                    weatherNewsToggle.setChecked(false);
                })
                .positiveText(R.string.txt_keep)
                .build()
                .show();
    }
    private void enableLockScreen() {
        // The toast is shown and the service started before the phone state check. A missing
        // permission only adds a request and does not stop the lock screen.
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(intent);
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    /**
     * Only Turn off stops ServiceLockScreen and saves false. Keep puts the toggle back on through
     * the suppress flag.
     */
    private void showLockScreenOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), ServiceLockScreen.class);
                getActivity().stopService(intent);
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN",false,getActivity());
                lockScreenListener.onLockStateChanged(false,"LOCK_SETTINGS");

            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag makes the lock listener skip the setChecked(true) below and clear the
                // flag itself, so the service is not started again and the permission is not
                // checked again.
                suppressListener=true;
                lockScreenToggle.setChecked(true);
            }
        });
        // The dialog cannot be dismissed with back or an outside tap, because that would leave the
        // toggle off while the lock screen stays on.
        builder.setCancelable(false);
        builder.show();
    }
    private void disableAutoChangeBg(){
        preferenceHelper.saveBooleanSPR("key_auto_change_bg", false,getActivity());
        // Reads back the false just saved, with a default of true. setChecked(false) on a toggle
        // that is already unchecked fires no listener, so this does not loop.
        autoChangeBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg",getActivity(), true));

        ((MainActivity) getActivity()).updateAutoBackground();
    }
    private void closeDrawer(){
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
    }
    /**
     * Asks each of the four widget providers' instances to reload the collection behind
     * adapter_view_flipper. Providers with no placed widgets return an empty id array.
     */
    private void updateWidgets() {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getContext());
        widgetManager.notifyAppWidgetViewDataChanged(widgetManager
                .getAppWidgetIds(new ComponentName(getContext(), WidgetProvider.class)), R.id.adapter_view_flipper);
        widgetManager.notifyAppWidgetViewDataChanged(widgetManager
                .getAppWidgetIds(new ComponentName(getContext(), NewWidgetProviderTrans.class)), R.id.adapter_view_flipper);
        widgetManager.notifyAppWidgetViewDataChanged(widgetManager
                .getAppWidgetIds(new ComponentName(getContext(), KWidgetProvider.class)), R.id.adapter_view_flipper);
        widgetManager.notifyAppWidgetViewDataChanged(widgetManager
                .getAppWidgetIds(new ComponentName(getContext(), WidgetProviderTrans.class)), R.id.adapter_view_flipper);
    }

    @Override
    public void onClick(View v) {
        // Only the rows given this fragment as click listener reach this switch. The website,
        // notification and unit settings rows have their own listeners.
        switch (v.getId()) {
            case R.id.llNavigation:

                break;
            case R.id.llHome:
                // selectItem already closes the drawer for user selections, so the closeDrawer
                // after it has no extra effect.
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llLocation:
                closeDrawer();
                // LOCK_MODE_LOCKED_CLOSED stops the user from opening the drawer with gestures
                // while the location screen chosen below is shown.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.llShare:
                closeDrawer();
                ShareHelper.shareApp(getActivity());
                break;
            case R.id.llfeedback:
                closeDrawer();
                // The subject is the localized feedback text, a space, the literal "bggraph" and
                // the version_code string, all joined. The problem report below uses the same
                // layout with its own text.
                String subject = getString(R.string.feedback_mail_sub_str) + " " + "bggraph" + getString(R.string.version_code);
                String hint = getString(R.string.feedback_hint_str);
                FeedbackHelper.sendFeedback(getContext(), WeatherAdHolder.feedbackEmail, subject, hint);
                break;
            case R.id.llReportProblem:
                closeDrawer();
                String subject2 = getString(R.string.report_incorrect_st) + " " + "bggraph" + getString(R.string.version_code);
                String hint2 = getString(R.string.report_hint_str);
                FeedbackHelper.sendFeedback(getContext(), WeatherAdHolder.feedbackEmail, subject2, hint2);
                break;
            case R.id.llRate:
                closeDrawer();
                ShareHelper.rateApp(getContext());
                break;
            case R.id.llMoreApp:
                closeDrawer();
                ShareHelper.openDeveloperPage(getContext());
                break;
            case R.id.llRemoveAds:
                closeDrawer();
                showGetProDialog();
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                // openRadar is called only when the context is a MainActivity, so a detached
                // fragment with a null context does nothing.
                if(getContext() instanceof MainActivity){
                    ((MainActivity)getContext()).openRadar();
                }
                break;
            default:
                break;
        }
    }
    public void showGetProDialog(){
        new MaterialDialog.Builder(getActivity())
                .content(R.string.lbl_get_pro_version_title)
                .negativeText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // OK and No thanks both store GET_PRO_APP_VERSION_DISABLE as true. Later
                        // stores nothing, so any check of that key still finds it unset.
                        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                        ShareHelper.openProVersion(getContext());
                    }
                })
                .neutralText(getString(R.string.lbl_no_thanks))
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    }
                })
                .build()
                .show();
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                drawerLayout,                    /* DrawerLayout object */
                toolbar,             /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,    /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close    /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can close after the fragment has left its activity, when
                // getActivity() returns null, so the menu refresh is skipped then.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Writes the learned flag only once. apply() saves it in the background, and later
                // opens skip the write.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // The toggle hears the drawer open and close, so the overrides above run.
        drawerLayout.addDrawerListener(drawerToggle);

        // Defer code dependent on restoration of previous instance state.
        NavigationDrawerFragment.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Stores the host as the navigation callback. Any other host fails here with a clearer
            // ClassCastException message.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem does not call into an activity that is no longer attached.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // drawerToggle is static and set only in setUp, so menu items that arrive before setUp
        // would hit a null toggle.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Saves the position for onSaveInstanceState, closes the drawer only for user picks, and
     * forwards the position to the host when one is attached.
     */
    public void selectItem(int position, boolean isUserSelect) {
        selectedPosition = position;
        if (drawerLayout != null && isUserSelect) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    public interface NavigationDrawerCallbacks {

        void onNavigationDrawerItemSelected(int position);
    }



    @Override
    public void onLockStateChanged(boolean isEnabled, String source) {
        // Setting the flag makes the lock listener skip this change from code. It is cleared right
        // after, since setChecked with an unchanged state never calls the listener.
        suppressListener=true;
        lockScreenToggle.setChecked(isEnabled);
        suppressListener=false;
        lockSource=source;
    }



    @Override
    public void onUnitsChanged() {
        super.onUnitsChanged();
        // A change here runs the distance listener, which saves the same value back and fires the
        // distance notifier again while KEY_REMEMBER is true.
        distanceToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity())));
    }
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // The temperature listener may run as well, and with the ongoing notification on it also
        // cancels and sets that alarm again.
        temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }
    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // The time format listener may also run, refreshing widgets and setting the ongoing alarm
        // again.
        timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

    /**
     * The alarm repeats every AlarmManager.INTERVAL_HALF_HOUR (1,800,000 ms, 30 minutes) starting
     * now, and the service is also started at once. Request code 0 and an intent equal to the one
     * in cancelNotifications let that method find this alarm. The "pos" extra does not affect the
     * match.
     */
    private void scheduleNotifications() {
        Intent intent = new Intent(getActivity(), NotificationService.class);
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        intent.putExtra("pos", "5");
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
        getActivity().startService(new Intent(getActivity(), NotificationService.class));
    }

    private void cancelNotifications() {
        // The cancel finds the alarm only if the intent still matches scheduleNotifications: the
        // same service, request code 0, and no extras, since extras are ignored in the match.
        Intent intent = new Intent(getActivity(), NotificationService.class);
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
        // Also removes the notification currently shown with id 1122, so turning the feature off
        // clears it at once.
        notificationManager.cancel(1122);
    }

    /**
     * Cancels the three alarms first, then sets them at hours 6, 12 and 18. The third argument of
     * setAlarm becomes the minute (0..4, within the first five minutes AlarmService accepts) and
     * the fourth the second (0..58): draws of 2 and 30 give 06:02:30, 12:02:30 and 18:02:30 daily.
     */
    private void scheduleWeatherNews() {
        // The old alarms are cancelled first so that a repeat call does not leave alarms at other
        // minutes. All three slots then share one minute and second.
        cancelWeatherNews();
        int minute = new Random().nextInt(5);
        int second = new Random().nextInt(59);
        setAlarm(111, 6, minute, second);
        setAlarm(112, 12, minute, second);
        setAlarm(113, 18, minute, second);
    }

    /**
     * Request codes 111 to 113 must match cancelWeatherNews. The hour argument also goes into the
     * "HOUR_OF_DAY" extra. A time already past today is moved to tomorrow, since AlarmManager
     * would fire it at once.
     */
    private void setAlarm(int requestCode, int hourOfDay, int minute, int second) {
        Intent intent = new Intent(getActivity(), AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hourOfDay);
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        // Example: called at 13:00 with hour 12 and 2:30, today's 12:02:30 has passed, so the
        // first run is tomorrow at 12:02:30, then every day.
        if (cal.getTimeInMillis() < System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    private void cancelWeatherNews() {
        // No HOUR_OF_DAY extra is needed here, because extras do not count when matching the
        // alarms set with codes 111, 112 and 113.
        Intent intent = new Intent(getActivity(), AlarmService.class);
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 111, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
        pendingIntent = PendingIntent.getService(getActivity(), 112, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
        pendingIntent = PendingIntent.getService(getActivity(), 113, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
    }

    public void refreshAutoChangeBg(){
        Context context = getContext();
        // getContext() is null when the fragment is not attached, and then the toggle is left as
        // it is.
        if (null == context){
            return;
        }
        // The listener is removed before setChecked so that loading the stored value does not save
        // it or redraw the background. It is attached again afterwards.
        autoChangeBgToggle.setOnCheckedChangeListener(null);
        autoChangeBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", context, true));
        autoChangeBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, getActivity());
                    ((MainActivity) getActivity()).updateAutoBackground();
                } else {
                    disableAutoChangeBg();
                }
            }
        });
    }

    /**
     * Declared at the end but assigned in initViews, which also attaches the click listeners of
     * the two layouts on the next line.
     */
    private LinearLayout weatherNewsLayout;
    private LinearLayout notificationLayout,unitSettingsLayout;
}
