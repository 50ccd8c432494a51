/*
 * Turns the ongoing and daily notification toggles on through the SettingsTest helpers, then
 * checks the scheduled alarms and runs the services by hand from the saved intents of the alarms'
 * pending intents, as the host would. alarmsOf filters the alarm shadow by target service, posted
 * reads a notification by its fixed id, and weatherText builds the expected text from the cached
 * forecast. For the daily notification, clockAt moves the device's time zone so the service sees
 * its own trigger time, or a later one, as "now".
 */
package com.rennevia.widgets.weather.forecast;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.rennevia.widgets.weather.forecast.activities.NotificationSetting;
import com.rennevia.widgets.weather.forecast.database.ApplicationModules;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.models.weather.Currently;
import com.rennevia.widgets.weather.forecast.service.AlarmService;
import com.rennevia.widgets.weather.forecast.service.NotificationService;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6, jobs 4 and 5: the ongoing and the daily notification, run as the host runs alarms. */
public class NotificationsTest extends AppTest {

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    static List<ScheduledAlarm> alarmsOf(Class<?> service) {
        // Keeps only the alarms whose pending intent starts the given service.
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    static Notification posted(int id) {
        // Returns null when no notification with this id is showing.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** "-2°C (Snow)": the place's current temperature in Celsius and its summary. */
    static String weatherText(Address place) {
        // The forecast is cached under the place's "lat,lng" key, so the text is rebuilt from the
        // same cached data the service reads.
        Currently now = ApplicationModules.getInstants().getWeatherData(context(),
                place.getGeometry().getLocation().getLat() + "," + place.getGeometry().getLocation().getLng()).getCurrently();
        return Math.round(WeatherUtils.fahrenheitToCelsius(now.getTemperature())) + "°C ("
                + WeatherUtils.translateSummary(now.getSummary(), context()) + ")";
    }

    @Test
    public void ongoingNotificationShowsTheWeatherUntilTurnedOff() throws Exception {
        // The controller is kept so the activity's lifecycle can be driven again below.
        ActivityController<MainActivity> app = SettingsTest.start();
        MainActivity main = app.get();
        // Clears starts queued during launch, so the next started service is the one the toggle
        // asked for.
        shadowOf(main.getApplication()).clearStartedServices();
        SettingsTest.click(R.id.tg_notifi_ongoing);
        assertTrue(new PreferenceHelper().getBooleanSPR("KEY_NOTIFICATION_ONGOING", main));
        assertEquals(1, alarmsOf(NotificationService.class).size());
        // The ongoing alarm repeats every 30 × 60 × 1000 = 1 800 000 ms.
        assertEquals(30 * 60 * 1000, alarmsOf(NotificationService.class).get(0).interval);
        Intent started = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        Address place = ApplicationModules.getAddressList(main).get(0);
        Notification ongoing = posted(1122);
        assertEquals(place.getFormatted_address(), ongoing.extras.getString(Notification.EXTRA_TITLE));
        // The notification text must match what the main page shows, which puts the main page in
        // Celsius here.
        assertEquals(pageText(main, R.id.tvTemperature) + "°C (" + pageText(main, R.id.tvSummary) + ")",
                ongoing.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Alarms lost (e.g. a reboot): the next start of the app schedules it again.
        ((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).cancel(alarmsOf(NotificationService.class).get(0).operation);
        // Coming back to the foreground must schedule exactly one alarm again, not a second one.
        app.pause().stop().restart().resume();
        assertEquals(1, alarmsOf(NotificationService.class).size());

        // Turning off must clear the flag, cancel the alarm and remove notification 1122.
        SettingsTest.click(R.id.tg_notifi_ongoing);
        assertFalse(new PreferenceHelper().getBooleanSPR("KEY_NOTIFICATION_ONGOING", main));
        assertTrue(alarmsOf(NotificationService.class).isEmpty());
        assertNull(posted(1122));
    }

    @Test
    public void dailyNotificationComesInTheFirstMinutesOfSixTwelveAndEighteen() throws Exception {
        MainActivity main = SettingsTest.start().get();
        Address here = ApplicationModules.getCurrentAddress(main);
        SettingsTest.click(R.id.tg_alarm);
        assertEquals("true", SettingsTest.pref("KEY_DAILY_NOTIFICATION"));
        List<ScheduledAlarm> daily = alarmsOf(AlarmService.class);
        assertEquals(3, daily.size());
        Calendar at = Calendar.getInstance();
        for (ScheduledAlarm alarm : daily) {
            // The alarm's target hour travels as an extra, with -1 as the default when it is
            // missing.
            int hour = shadowOf(alarm.operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -1);
            // Request codes 111, 112 and 113 for hours 6, 12 and 18 keep the three pending intents
            // apart.
            assertEquals(110 + hour / 6, shadowOf(alarm.operation).getRequestCode());
            // In the device zone, each trigger falls in the first five minutes of its hour and
            // repeats daily.
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
            assertTrue(at.get(Calendar.MINUTE) <= 5);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        }

        Intent six = shadowOf(daily.get(0).operation).getSavedIntent();
        AlarmService service = Robolectric.buildService(AlarmService.class, six).create().get();
        // onHandleIntent is not public, so it is called through reflection on a service the test
        // created.
        Method onHandleIntent = AlarmService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        TimeZone zone = TimeZone.getDefault();
        try {
            // Delivered late (ten minutes after its time): nothing is posted.
            clockAt(zone, daily.get(0).triggerAtTime + 10 * 60 * 1000);
            onHandleIntent.invoke(service, six);
            assertNull(posted(1100));
            clockAt(zone, daily.get(0).triggerAtTime);
            onHandleIntent.invoke(service, six);
            // On time, the notification appears only after the forecast arrives, hence the wait;
            // the finally block restores the zone.
            waitUntil(() -> posted(1100) != null);
        } finally {
            TimeZone.setDefault(zone);
        }
        // Only the current place exists: its weather is posted.
        assertEquals("Paris,France", posted(1100).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(weatherText(here), posted(1100).extras.getString(Notification.EXTRA_TEXT));

        // Turning daily off must cancel all three alarms.
        SettingsTest.click(R.id.tg_alarm);
        assertTrue(alarmsOf(AlarmService.class).isEmpty());
    }

    /** Sets the device's time zone so that its clock now reads the time of day this instant has in the zone. */
    private static void clockAt(TimeZone zone, long instant) {
        // Only the time of day is matched, so the date the device clock shows may differ from that
        // of the instant.
        long now = System.currentTimeMillis();
        long day = 24 * 3600_000L;
        // Adds how far the instant is from now to the zone's offset and wraps the sum into [−12 h,
        // 12 h); for example, with a UTC zone and an instant 20 h ahead, floorMod(20 h + 12 h, 24
        // h) − 12 h = −4 h, which reads the same time of day.
        long offset = Math.floorMod(zone.getOffset(now) + instant - now + day / 2, day) - day / 2;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "device"));
    }

    @Test
    public void withSystemNotificationsOffNothingIsScheduled() throws Exception {
        // System notifications are off for the app from the start.
        shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        MainActivity main = SettingsTest.start().get();
        // With notifications off, the daily toggle is not clickable, and the ongoing toggle shows
        // a toast and saves nothing.
        assertFalse(SettingsTest.drawer(R.id.tg_alarm).isClickable());
        SettingsTest.click(R.id.tg_notifi_ongoing);
        assertEquals(main.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());
        assertFalse(new PreferenceHelper().getBooleanSPR("KEY_NOTIFICATION_ONGOING", main));
        assertTrue(alarmsOf(NotificationService.class).isEmpty());
        // The notification row opens NotificationSetting, whose ongoing switch must be disabled
        // too.
        SettingsTest.click(R.id.ll_notifi);
        Intent intent = shadowOf(main).getNextStartedActivity();
        NotificationSetting screen = Robolectric.buildActivity(NotificationSetting.class, intent).setup().get();
        assertFalse(screen.findViewById(R.id.sw_notification_ongoing).isEnabled());
    }
}
