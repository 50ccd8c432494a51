/*
 * Checks the lock-screen feature end to end by driving MainActivity and then acting as the host:
 * after the drawer toggle is flipped, the test builds ServiceLockScreen from the start intent the
 * app queued, then looks for the service's ViewPager among the windows the window manager holds.
 * The helpers read the shadow application's queues of started services, stopped services and sent
 * broadcasts. The started and stopped queues are consumed as they are read, so each test drains
 * them at known points and later assertions see only new requests. Calls must come in order:
 * start(), then the toggle, then runLockService(), and only then lockWindow().
 */
package com.rennevia.widgets.weather.forecast;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rennevia.widgets.weather.forecast.database.ApplicationModules;
import com.rennevia.widgets.weather.forecast.database.Preference;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.fragments.NavigationDrawerFragment;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.models.location.Geometry;
import com.rennevia.widgets.weather.forecast.models.location.Location;
import com.rennevia.widgets.weather.forecast.models.weather.WeatherEntity;
import com.rennevia.widgets.weather.forecast.service.AlarmService;
import com.rennevia.widgets.weather.forecast.service.ServiceLockScreen;
import com.rennevia.widgets.weather.forecast.utils.TimeFormatter;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Lock-screen weather: the drawer's toggle, the service's window, the unlock bar, the lock menu
 * and the screen-on / boot receiver, with overlay and phone-state permissions granted.
 */
public class LockScreenTest extends AppTest {

    /**
     * Broadcast action the tests count as "the app was told of an unlock"; the shadow keeps every
     * broadcast sent in a test, so counts are cumulative.
     */
    private static final String UNLOCK = "com.rennevia.widgets.weather.forecast.unlock";
    /**
     * Cast so shadowOf(app) yields the ShadowApplication whose service, broadcast and permission
     * records the helpers read.
     */
    private final Application app = (Application) context();
    private MainActivity main;
    /**
     * Set by runLockService(); tests destroy it themselves, because the app only asks for a stop
     * and the window goes only when the service is destroyed.
     */
    private ServiceController<ServiceLockScreen> service;

    /**
     * Runs before every test; the overlay test overrides the overlay grant afterwards, and the
     * screen-on test needs phone state to be readable.
     */
    @Before
    public void grant() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private void start() throws Exception {
        main = launch();
        // Waits until the pager has an adapter and the first page shows a temperature, so every
        // test starts with weather loaded.
        waitUntil(() -> main.getViewPager().getAdapter() != null && !pageText(main, R.id.tvTemperature).isEmpty());
        // Opened without animation so the drawer's toggles are laid out and clickable at once.
        NavigationDrawerFragment.drawerLayout.openDrawer(GravityCompat.START, false);
    }

    private ToggleButton lockToggle() {
        return (ToggleButton) MainActivity.navigationFragment.getView().findViewById(R.id.tg_lock_screen);
    }

    /**
     * Idling the main looper after the click runs the posted work (dialogs, preference writes,
     * service requests) before the next assertion.
     */
    private void click(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private boolean lockScreenSaved() {
        return new PreferenceHelper().getBooleanSPR("KEY_LOCK_SCREEN", app);
    }

    /** The intent of the next ServiceLockScreen start the app asked for, or null. */
    private Intent nextLockServiceStart() {
        // Consumes the queue up to and including the first match; starts of other services read on
        // the way are dropped, and null means the queue ran dry.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (ServiceLockScreen.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /** Whether the app asked to stop ServiceLockScreen since the last call. */
    private boolean lockServiceStopped() {
        boolean stopped = false;
        // Drains the whole queue and ORs the matches, so a later call reports only stops requested
        // after this one.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped |= ServiceLockScreen.class.getName().equals(i.getComponent().getClassName());
        }
        return stopped;
    }

    /** Runs the started lock service as the host would. */
    private void runLockService() {
        Intent intent = nextLockServiceStart();
        assertNotNull("ServiceLockScreen not started", intent);
        // The queued intent is passed so onStartCommand sees the extras the app set; flags 0 and
        // start id 1 stand in for a first start.
        service = Robolectric.buildService(ServiceLockScreen.class, intent).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        // Draining here means a later lockServiceStopped() cannot be true from MainActivity's
        // launch.
        lockServiceStopped(); // the stops MainActivity asked for at its start, while still off
    }

    /** The lock screen's pager among the windows on the screen, or null. */
    private ViewPager lockWindow() {
        // Windows added through the window manager are recorded by this shadow; the first
        // ViewPager is taken as the lock screen, and null means it was removed.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof ViewPager) return (ViewPager) view;
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int unlockBroadcasts() {
        int n = 0;
        // Counts over every broadcast of the test, so callers compare against a count taken
        // earlier (before + 1) rather than against a reset.
        for (Intent i : shadowOf(app).getBroadcastIntents()) n += UNLOCK.equals(i.getAction()) ? 1 : 0;
        return n;
    }

    @Test
    public void drawerToggleShowsTheWeatherOverTheLockScreenAndAsksBeforeTurningOff() throws Exception {
        start();
        // Flips the main screen's unit first; the lock screen must then show the same number and
        // the unit letter "f".
        click(main.findViewById(R.id.tgTemperature));
        click(lockToggle());
        assertTrue(lockScreenSaved());
        runLockService();
        ViewPager pager = lockWindow();
        assertNotNull(pager);
        String place = text(main.getWindow().getDecorView(), R.id.tvTitle);
        String temperature = pageText(main, R.id.tvTemperature);
        assertEquals(place, text(pager, R.id.tv_address_lock));
        assertEquals(temperature, text(pager, R.id.tv_temperature_lock));
        assertEquals("f", text(pager, R.id.tv_type_temperate_lock));
        assertTrue(visibleTexts(pager).contains(place));
        // Page 1 is the details page; without smooth scrolling plus an idle it is laid out at
        // once, and the place name must stay visible there too.
        pager.setCurrentItem(1, false);
        shadowOf(getMainLooper()).idle();
        assertTrue(visibleTexts(pager).contains(place));
        assertEquals(temperature, text(pager, R.id.tv_temperature_lock_details));
        assertTrue(text(pager, R.id.tvHumidityLock).endsWith("%"));

        // Turning off asks first: the negative button must leave the toggle, the saved flag and
        // the service untouched, and only the positive button clears the flag and requests the
        // stop.
        click(lockToggle());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(lockToggle().isChecked());
        assertTrue(lockScreenSaved());
        assertFalse(lockServiceStopped());
        click(lockToggle());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(lockScreenSaved());
        assertTrue(lockServiceStopped());
        service.destroy();
        assertNull(lockWindow());
    }

    /** The first located place's details: its sunrise at its own time, whatever the device's, and its dew point in Celsius. */
    @Test
    public void detailsShowThePlaceOwnTimesAndTheChosenUnit() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // With the device on UTC, a sunrise that matches only in the place's own zone proves the
        // lock screen does not use the device zone; the finally block restores the zone for later
        // tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Address tokyo = new Address();
            tokyo.setFormatted_address("Tokyo, Japan");
            tokyo.setGeometry(new Geometry(new Location(35.6762, 139.6503)));
            // Saves Tokyo as a place, which with the unlocated current place becomes the first
            // located one.
            Preference.addAddress(app, tokyo);
            PreferenceHelper.saveApiKeyFindLocation(app, "bogus"); // the current place stays unlocated
            start();
            click(lockToggle());
            runLockService();
            ViewPager pager = lockWindow();
            pager.setCurrentItem(1, false);
            shadowOf(getMainLooper()).idle();
            // Reads the cached forecast under the same "lat,lng" key, "35.6762,139.6503", that the
            // place produces.
            WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app, 35.6762 + "," + 139.6503);
            // The forecast's offset is hours as text; for example "9" becomes 9 × 3 600 000 = 32
            // 400 000 ms.
            int offset = (int) (Float.parseFloat(weather.getOffset()) * 3600_000);
            // Sunrise comes in seconds and is scaled to milliseconds before formatting at the
            // place's offset.
            assertEquals(TimeFormatter.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, offset, "HH:mm"),
                    text(pager, R.id.tvSunriseLock));
            // The dew point is stored in Fahrenheit and shown rounded in Celsius; for example 50
            // °F gives (50 − 32) × 5 / 9 = 10.
            assertEquals("" + Math.round(WeatherUtils.fahrenheitToCelsius(weather.getCurrently().getDewPoint())),
                    text(pager, R.id.tvDewPointLock));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void slidingTheUnlockBarRemovesTheScreenAndTellsTheApp() throws Exception {
        start();
        click(lockToggle());
        runLockService();
        ViewPager pager = lockWindow();
        View bar = pager.findViewById(R.id.iv_unlock);
        int[] at = new int[2];
        // Window coordinates are used because the events go to the pager, which is the root of the
        // lock window.
        bar.getLocationInWindow(at);
        // Touches run along the bar's vertical middle.
        float y = at[1] + bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Three x positions: just inside the left padding, the middle, and 2 px before the right
        // end.
        float[] xs = {at[0] + bar.getPaddingLeft() + 2, at[0] + bar.getWidth() / 2f, at[0] + bar.getWidth() - 2};
        // The gesture is down, two moves and up; Math.min(i, 2) clamps index 3 to 2, so the up
        // lands at the right end, with events spaced 50 ms from the same down time t.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], xs[Math.min(i, 2)], y, 0));
        }
        shadowOf(getMainLooper()).idle();

        // A completed slide must remove the window, send exactly one unlock broadcast and set the
        // main screen's lock icon.
        assertNull(lockWindow());
        assertEquals(1, unlockBroadcasts());
        ImageView lockIcon = (ImageView) main.findViewById(R.id.iv_lock_home);
        assertEquals(R.drawable.ic_lock_home, shadowOf(lockIcon.getDrawable()).getCreatedFromResId());
        // The drawer still shows the lock screen on, and turning it off still asks first.
        assertTrue(lockToggle().isChecked());
        click(lockToggle());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void lockMenuSwitchesTheLockScreenAndTheDailyNotification() throws Exception {
        start();
        click(lockToggle());
        runLockService();
        // The settings icon on the lock window opens the menu dialog, whose toggles start from the
        // stored state: lock on, daily off.
        click(lockWindow().findViewById(R.id.iv_setting_lock));
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        ToggleButton lock = (ToggleButton) menu.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton daily = (ToggleButton) menu.findViewById(R.id.tg_notifi_screen_menu);
        assertTrue(lock.isChecked());
        assertFalse(daily.isChecked());

        click(daily);
        // The daily flag is stored as the string "true", unlike the boolean lock flag.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Turning daily on must schedule three alarms, every one aimed at AlarmService.
        assertEquals(3, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(AlarmService.class.getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        // Unlike the drawer, the menu's lock toggle turns off at once with no confirming dialog.
        click(lock);
        assertFalse(lockScreenSaved());
        assertTrue(lockServiceStopped());
        click(menu.findViewById(R.id.tvDoneLock));
        assertFalse(menu.isShowing());
        service.destroy();
        assertNull(lockWindow());
        // After the menu closes, the drawer must show both changes: lock off and daily on.
        assertFalse(lockToggle().isChecked());
        ToggleButton drawerDaily = (ToggleButton) MainActivity.navigationFragment.getView()
                .findViewById(R.id.tg_alarm);
        assertTrue(drawerDaily.isChecked());
    }

    @Test
    public void screenOnOrBootStartsTheLockScreenAgainUnlessOffOrInACall() throws Exception {
        start();
        click(lockToggle());
        runLockService();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // While a call rings, screen-on must not start the service, but it still sends one unlock
        // broadcast.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(getMainLooper()).idle();
        assertNull(nextLockServiceStart());
        assertEquals(1, unlockBroadcasts());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Once the call is idle, screen-on both requests a stop and queues a fresh start.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(getMainLooper()).idle();
        assertTrue(lockServiceStopped());
        assertNotNull(nextLockServiceStart());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        assertNotNull(nextLockServiceStart());

        click(lockToggle());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Taken after turning off so the boot below must add exactly one unlock broadcast and
        // start nothing.
        int before = unlockBroadcasts();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        assertNull(nextLockServiceStart());
        assertEquals(before + 1, unlockBroadcasts());
    }

    @Test
    public void overlayPermissionIsAskedBeforeTheLockScreenTurnsOn() throws Exception {
        // Overrides the grant made before each test, so the first toggle must ask for the
        // permission.
        ShadowSettings.setCanDrawOverlays(false);
        start();
        // First the user returns without granting, then with the grant in place; the toggle and
        // the saved flag must follow the grant.
        for (boolean granted : new boolean[]{false, true}) {
            click(lockToggle());
            Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
            assertFalse(lockScreenSaved());
            ShadowSettings.setCanDrawOverlays(granted);
            // The result code is always CANCELED, so the outcome can depend only on the permission
            // being checked again on return.
            shadowOf(main).receiveResult(asked, android.app.Activity.RESULT_CANCELED, null);
            shadowOf(getMainLooper()).idle();
            assertEquals(granted, lockScreenSaved());
            assertEquals(granted, lockToggle().isChecked());
        }
        // The second pass leaves a queued start, so the service can run and show its window.
        runLockService();
        assertNotNull(lockWindow());
    }

    @Test
    public void lockScreenStaysOnWhenTheAppStartsAgain() throws Exception {
        start();
        click(lockToggle());
        lockServiceStopped(); // the first start's stops, while still off
        // Launches MainActivity again; the stored flag and the checked toggle must survive, and
        // the launch must not request a stop.
        start();
        assertTrue(lockScreenSaved());
        assertTrue(lockToggle().isChecked());
        assertFalse(lockServiceStopped());
    }
}
