/*
 * Robolectric tests that run the four home-screen widget providers from placement to redraw,
 * checking their texts, spinner, buttons and the activities their taps start. @Config installs two
 * shadows: one keeps every JobWorkItem intent in a static list, and the other delivers explicit
 * broadcasts only to the named provider. Tests seed preferences and the weather cache, add
 * widgets, and read the drawn views back through view, text and spinning. Enqueued service work
 * runs only when runJobs drains that list, so tests that wait for a redraw call runJobs inside
 * their waitUntil check. The fetch helpers make real forecast requests through WeatherDataLoader.
 */
package com.rennevia.widgets.weather.forecast;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.JobIntentService;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennevia.widgets.weather.forecast.activities.SettingActivity;
import com.rennevia.widgets.weather.forecast.database.ApplicationModules;
import com.rennevia.widgets.weather.forecast.database.Preference;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.models.location.Geometry;
import com.rennevia.widgets.weather.forecast.models.location.Location;
import com.rennevia.widgets.weather.forecast.models.weather.Currently;
import com.rennevia.widgets.weather.forecast.models.weather.WeatherEntity;
import com.rennevia.widgets.weather.forecast.network.RequestType;
import com.rennevia.widgets.weather.forecast.network.WeatherDataLoader;
import com.rennevia.widgets.weather.forecast.network.WeatherListener;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.rennevia.widgets.weather.forecast.widgets.KWidgetProvider;
import com.rennevia.widgets.weather.forecast.widgets.NewWidgetProviderTrans;
import com.rennevia.widgets.weather.forecast.widgets.WidgetProvider;
import com.rennevia.widgets.weather.forecast.widgets.WidgetProviderTrans;
import com.rennevia.widgets.weather.forecast.widgets.WidgetStateHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The four home-screen widgets as a host runs them: added through the AppWidgetManager shadow,
 * their enqueued WidgetService / WidgetTransService work run as JobScheduler would.
 */
@Config(shadows = {WidgetsTest.RecordingJobScheduler.class, WidgetsTest.ExplicitWidgetBroadcasts.class})
public class WidgetsTest extends AppTest {

    /** JobScheduler that keeps the work items it is given (Robolectric's drops them). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static because Robolectric creates the shadow itself and the test holds no handle to it.
         * Every test shares it, so freshProcess empties it, and runJobs drains it front to back.
         */
        static final List<Intent> works = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Only the item's intent is kept. Its component names the service class that runJobs
            // later builds and hands the intent to.
            works.add(work.getIntent());
            return super.enqueue(job, work);
        }
    }

    /** An explicit broadcast reaches the named provider only (Robolectric gives it to every matching filter). */
    @Implements(AppWidgetProvider.class)
    public static class ExplicitWidgetBroadcasts extends ShadowBroadcastReceiver {
        /**
         * Robolectric injects here the provider instance this shadow is attached to; its class is
         * compared with the broadcast's target.
         */
        @RealObject
        private AppWidgetProvider provider;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            // A broadcast with no component still reaches every provider. One aimed at
            // WidgetProviderTrans, for example, is dropped by the other three providers because
            // their class names differ.
            if (intent.getComponent() == null || intent.getComponent().getClassName().equals(provider.getClass().getName())) {
                super.onReceive(context, intent, abort);
            }
        }
    }

    // Parallel to LAYOUTS: the provider at each index is created with the layout at the same
    // index, and addAll keeps this order in the ids it returns.
    private static final Class<?>[] PROVIDERS = {WidgetProvider.class, WidgetProviderTrans.class,
            NewWidgetProviderTrans.class, KWidgetProvider.class};
    private static final int[] LAYOUTS = {R.layout.view_widget, R.layout.view_widget_trans,
            R.layout.view_widget_new_trans, R.layout.layout_kwidget};

    @Before
    public void freshProcess() throws Exception {
        // Static collections survive from one test to the next in the same JVM, so leftover work
        // or pending ids would otherwise run or be drawn in a later test.
        RecordingJobScheduler.works.clear();
        WidgetStateHelper.pendingAddressIds.clear();
        WidgetStateHelper.clearWidgetState(context());
    }

    // ---- job 1 ----

    @Test
    public void addedWidgetsWithoutWeatherSpinLocateFetchAndDrawTheCurrentPlace() throws Exception {
        // The app was opened once offline: its current place leads the list, not yet located.
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored after the offline launch, before any widget is
        // added.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // With count 1, ids holds one widget per provider in PROVIDERS order, so ids[3] is the
        // KWidgetProvider widget.
        int[] ids = addAll(1);
        for (int id : ids) {
            assertEquals("--", text(id, R.id.tv_address_widget));
            assertTrue(spinning(id));
        }
        String services = "";
        // Each name is followed by a space, so contains matches a whole short name such as
        // ".service.WidgetService" and not a longer name that merely starts with it.
        for (Intent work : RecordingJobScheduler.works) services += work.getComponent().getShortClassName() + " ";
        assertTrue(services, services.contains(".service.WidgetService ") && services.contains(".service.WidgetTransService "));

        // Service work runs only when runJobs takes it from the list, so each check first runs
        // whatever the previous round enqueued.
        waitUntil(() -> {
            runJobs();
            for (int id : ids) if (spinning(id) || text(id, R.id.tv_temperature_widget).isEmpty()) return false;
            return true;
        });
        Address here = ApplicationModules.getCurrentAddress(context());
        // The cache is keyed by the located address's coordinates, the same "lat,lng" string that
        // key builds.
        WeatherEntity saved = ApplicationModules.getInstants().getWeatherData(context(), key(here));
        for (int id : ids) assertEquals(here.getFormatted_address(), text(id, R.id.tv_address_widget));
        assertTrue(here.getFormatted_address(), here.getFormatted_address().startsWith("Paris"));
        // Humidity is stored as a fraction: 0.63 becomes 63.0, which rounds to "63%".
        assertEquals(Math.round(saved.getCurrently().getHumidity() * 100) + "%", text(ids[3], R.id.hudimity));
    }

    @Test
    public void cachedWeatherIsDrawnInTheChosenUnitOnEveryWidgetOfOneUpdate() throws Exception {
        Address paris = current("Paris, France", 48.8566, 2.3522);
        Currently now = fetch(paris, 0).getCurrently();
        // The unit is set before the widgets are added, so their very first update already draws
        // Fahrenheit.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context());
        int[] ids = addAll(2);
        for (int id : ids) {
            assertEquals("Paris, France", text(id, R.id.tv_address_widget));
            assertEquals(WeatherUtils.translateSummary(now.getSummary(), context()), text(id, R.id.tv_summary_widget));
            // The cached temperature is only rounded for display; for example, 51.6 is shown as
            // "52".
            assertEquals("" + Math.round(now.getTemperature()), text(id, R.id.tv_temperature_widget));
            assertTrue(text(id, R.id.tv_temperature_type).endsWith("F"));
            assertFalse(spinning(id));
        }
        ImageView background = view(ids[0]).findViewById(R.id.iv_default_background_widget);
        // The background is compared by the resource id its drawable was created from, which must
        // be the one WeatherUtils picks for the forecast's icon.
        assertEquals(WeatherUtils.getBackgroundResource(now.getIcon()), shadowOf(background.getDrawable()).getCreatedFromResId());
        // With two widgets per provider, ids[6] and ids[7] belong to KWidgetProvider.
        assertEquals(Math.round(now.getHumidity() * 100) + "%", text(ids[7], R.id.hudimity));
    }

    // ---- job 2 ----

    @Test
    public void refreshFetchesAgainAndNextPreviousStepThroughThePlaces() throws Exception {
        Address paris = current("Paris, France", 48.8566, 2.3522);
        // An hour in the past, so a successful refresh shows up as a later updatedTime on the
        // Paris entry.
        long old = System.currentTimeMillis() - 3600_000L;
        fetch(paris, old);
        // London and Tokyo are appended after the current place, giving the list Paris, London,
        // Tokyo, each with fresh weather.
        for (Address place : new Address[]{place("London, UK", 51.5074, -0.1278), place("Tokyo, Japan", 35.6762, 139.6503)}) {
            Preference.addAddress(context(), place);
            fetch(place, 0);
        }
        // Only the plain and the transparent providers are added here. The plain widgets are
        // refreshed, and the transparent one is stepped through the places.
        int[] plain = shadowOf(manager()).createWidgets(WidgetProvider.class, R.layout.view_widget, 2);
        int trans = shadowOf(manager()).createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        idle();
        for (int id : plain) {
            // The plain widget must hide its next button.
            assertEquals(View.GONE, view(id).findViewById(R.id.iv_next_widget).getVisibility());
            click(id, R.id.iv_refresh_widget);
            assertTrue(spinning(id));
        }
        waitUntil(() -> {
            runJobs();
            return !spinning(plain[0]) && !spinning(plain[1]);
        });
        // The refresh stored a new forecast: its updatedTime is later than the hour-old value
        // written above.
        assertTrue(ApplicationModules.getInstants().getWeatherData(context(), key(paris)).getUpdatedTime() > old);

        // Starting from Paris, next gives London, previous returns to Paris, and a second previous
        // wraps around to the last place, Tokyo.
        String[] expected = {"London, UK", "Paris, France", "Tokyo, Japan"};
        int[] buttons = {R.id.iv_next_widget, R.id.iv_previous_widget, R.id.iv_previous_widget};
        for (int i = 0; i < buttons.length; i++) {
            click(trans, buttons[i]);
            assertEquals(expected[i], text(trans, R.id.tv_address_widget));
        }
    }

    /** Widgets on two places refreshed together: each place's refresh ends. */
    @Test
    public void widgetsOnTwoPlacesRefreshedTogetherBothEnd() throws Exception {
        fetch(current("Paris, France", 48.8566, 2.3522), 0);
        Address london = place("London, UK", 51.5074, -0.1278);
        Preference.addAddress(context(), london);
        fetch(london, 0);
        int[] ids = shadowOf(manager()).createWidgets(WidgetProviderTrans.class, R.layout.view_widget_trans, 2);
        idle();
        // Stepping the second widget to London leaves the two widgets on different places when
        // refreshAll taps them both.
        click(ids[1], R.id.iv_next_widget);
        assertEquals("London, UK", text(ids[1], R.id.tv_address_widget));
        refreshAll(ids);
    }

    // ---- job 3 ----

    @Test
    public void tappingAWidgetOpensSettingsWhichOpensHomeOnTheWidgetsPlace() throws Exception {
        Address paris = current("Paris, France", 48.8566, 2.3522);
        fetch(paris, 0);
        int[] ids = addAll(1);
        for (int i = 0; i < ids.length; i++) {
            // The KWidgetProvider widget at index 3 takes its tap on main_view; the other layouts
            // take it on ll_widget.
            click(ids[i], i == 3 ? R.id.main_view : R.id.ll_widget);
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("Paris, France", open.getStringExtra("KEY_LOCATION_WIDGET"));
            // Only the first widget's intent is followed into SettingActivity, which must at once
            // start MainActivity with the place and the widget flag.
            if (i == 0) {
                SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
                Intent home = shadowOf(settings).getNextStartedActivity();
                assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
                assertEquals("Paris, France", home.getStringExtra("KEY_LOCATION_WIDGET"));
                assertTrue(home.getBooleanExtra("KEY_HAS_WIDGET", false));
            }
        }
    }

    @Test
    public void beforeTheFirstStartAWidgetIsEmptyAndItsTapStartsTheAppWhichLocatesItsPlace() throws Exception {
        // No current address was stored, so every widget is drawn with its empty layout.
        int[] ids = addAll(1);
        Intent open = null;
        for (int id : ids) {
            assertFalse(text(id, R.id.tv_day_widget_empty).isEmpty());
            click(id, R.id.ll_widget_empty);
            open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());
            // The empty widget's tap carries its own appWidgetId. If the extra were missing, the
            // default of 0 would fail the check.
            assertEquals(id, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        }
        // Only the last tap's intent is played through, from SettingActivity on to the
        // MainActivity it starts. That activity must then locate the place and redraw every
        // widget.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
        Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        waitUntil(() -> {
            for (int id : ids) {
                // The empty layout has no temperature view, so a null lookup means the widget has
                // not been redrawn yet.
                if (view(id).findViewById(R.id.tv_temperature_widget) == null || text(id, R.id.tv_temperature_widget).isEmpty()) return false;
            }
            return true;
        });
        for (int id : ids) assertEquals("Paris,France", text(id, R.id.tv_address_widget));
    }

    // ---- job 4 ----

    @Test
    public void clockTickAndTimeFormatToggleRedrawEveryWidget() throws Exception {
        Address paris = current("Paris, France", 48.8566, 2.3522);
        Currently now = fetch(paris, 0).getCurrently();
        int[] ids = addAll(1);
        // The unit changes after the widgets were drawn, so only a redraw triggered by the tick
        // below can show it.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context());
        // The system normally sends ACTION_TIME_TICK each minute; here it is sent once by hand.
        context().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        for (int id : ids) assertEquals("" + Math.round(now.getTemperature()), text(id, R.id.tv_temperature_widget));

        // KEY_REMEMBER: the drawer saves its toggles only when it is "true" (settings issue)
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context());
        MainActivity main = launch();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The toggle lives in the drawer, which is opened at once, without animation, before the
        // click.
        drawer.openDrawer(GravityCompat.START, false);
        View toggle = main.findViewById(R.id.tg_time_format_menu);
        // Before the toggle no clock ends in "M", so no AM or PM suffix is shown; afterwards every
        // widget must show one.
        for (int id : ids) assertFalse(clock(id).endsWith("M"));
        toggle.performClick();
        idle();
        for (int id : ids) assertTrue(clock(id), clock(id).endsWith("AM") || clock(id).endsWith("PM"));
    }

    // ---- job 5 ----

    @Test
    public void failedFetchClearsTheSpinnerAndKeepsTheStoredWeather() throws Exception {
        // coordinates the forecast relay refuses (no such place on Earth)
        Address nowhere = current("Nowhere", 1e300, 1e300);
        long old = System.currentTimeMillis() - 3600_000L;
        // The forecast for the Paris coordinates is stored under the key of the 1e300 address,
        // "1.0E300,1.0E300". The widgets therefore start with stored weather for a place whose own
        // coordinates the relay refuses.
        fetch(nowhere, 48.8566, 2.3522, old);
        int[] ids = {shadowOf(manager()).createWidget(WidgetProvider.class, R.layout.view_widget),
                shadowOf(manager()).createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans)};
        idle();
        refreshAll(ids);
        for (int id : ids) assertEquals("Nowhere", text(id, R.id.tv_address_widget)); // "--" without weather
        // The failed refresh left the stored entry untouched: its updatedTime is still the
        // hour-old value.
        assertEquals(old, ApplicationModules.getInstants().getWeatherData(context(), key(nowhere)).getUpdatedTime());
    }

    // ---- helpers ----

    private static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(context());
    }

    /** Adds `count` widgets of each provider (one onUpdate per provider), in PROVIDERS order. */
    @SuppressWarnings("unchecked")
    private static int[] addAll(int count) throws Exception {
        // Provider p's widgets fill slots p*count to p*count+count-1. With count 2,
        // KWidgetProvider (p = 3) gets ids[6] and ids[7].
        int[] ids = new int[PROVIDERS.length * count];
        for (int p = 0; p < PROVIDERS.length; p++) {
            // The cast is needed because PROVIDERS is typed Class<?>, though every entry is an
            // AppWidgetProvider subclass.
            int[] made = shadowOf(manager()).createWidgets((Class<? extends AppWidgetProvider>) PROVIDERS[p], LAYOUTS[p], count);
            System.arraycopy(made, 0, ids, p * count, count);
        }
        idle();
        return ids;
    }

    private static View view(int id) {
        // The view the shadow inflated for this widget id, showing the RemoteViews last applied to
        // it.
        return shadowOf(manager()).getViewFor(id);
    }

    private static String text(int id, int viewId) {
        return ((TextView) view(id).findViewById(viewId)).getText().toString();
    }

    private static String clock(int id) {
        // Each layout carries its clock in either tv_date_time or updated_time; tv_date_time is
        // read when it exists.
        return text(id, view(id).findViewById(R.id.tv_date_time) != null ? R.id.tv_date_time : R.id.updated_time);
    }

    private static boolean spinning(int id) {
        // A widget counts as busy while its animated refresh image is visible.
        return view(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.VISIBLE;
    }

    /** Taps a view of the widget as the home screen would, then lets the app react. */
    private static void click(int id, int viewId) throws Exception {
        view(id).findViewById(viewId).performClick();
        idle();
    }

    /** Taps refresh on these widgets, which then spin, and runs the work they enqueue until none spins. */
    private static void refreshAll(int[] ids) throws Exception {
        for (int id : ids) {
            click(id, R.id.iv_refresh_widget);
            assertTrue(spinning(id));
        }
        waitUntil(() -> {
            runJobs();
            for (int id : ids) if (spinning(id)) return false;
            return true;
        });
    }

    /** Runs the enqueued widget work as JobScheduler would: one service instance per class. */
    @SuppressWarnings("unchecked")
    private static void runJobs() throws Exception {
        // onHandleWork is protected in JobIntentService, hence the reflection. Invoking the
        // declared method on a subclass instance still runs that subclass's override.
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        // One instance per service class, for this call only; a later runJobs call builds new
        // ones.
        Map<String, Service> running = new HashMap<>();
        while (!RecordingJobScheduler.works.isEmpty()) {
            // Items run one at a time on the test thread, in the order they were enqueued.
            Intent work = RecordingJobScheduler.works.remove(0);
            String name = work.getComponent().getClassName();
            if (!running.containsKey(name)) {
                running.put(name, Robolectric.buildService((Class<Service>) Class.forName(name)).create().get());
            }
            handle.invoke(running.get(name), work);
        }
    }

    private static String key(Address address) {
        // Doubles are joined as Java prints them: 48.8566 and 2.3522 give "48.8566,2.3522", and
        // 1e300 gives "1.0E300".
        return address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
    }

    private static Address place(String name, double lat, double lng) {
        // The place is built in memory only; callers store it themselves, as current and
        // Preference.addAddress do.
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** The current place, as the app stores it once found. */
    private static Address current(String name, double lat, double lng) {
        Address address = place(name, lat, lng);
        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context());
        return address;
    }

    private static WeatherEntity fetch(Address address, long updatedTime) throws Exception {
        Location at = address.getGeometry().getLocation();
        // The forecast is requested for the address's own coordinates, so the request and the
        // cache key agree.
        return fetch(address, at.getLat(), at.getLng(), updatedTime);
    }

    /** Fetches a real forecast for (lat, lng) through the relay and caches it for the address. */
    private static WeatherEntity fetch(Address address, double lat, double lng, long updatedTime) throws Exception {
        // A one-slot array lets the anonymous listener hand back the response; it stays null until
        // either callback runs.
        final String[] answer = new String[1];
        new WeatherDataLoader(new WeatherListener() {
            @Override
            public void onSuccess(RequestType type, String response, String updateTime) {
                answer[0] = response;
            }

            @Override
            public void onError(RequestType type, int code, String message) {
                // An error answers with an empty string, so the wait below ends on failure as well
                // as on success.
                answer[0] = "";
            }
        }).getWeatherData(lat, lng, 0L);
        waitUntil(() -> answer[0] != null);
        WeatherEntity entity = WeatherUtils.parseWeatherEntity(answer[0]);
        // An updatedTime of 0 means now. Any other value is written as given, which lets tests
        // store deliberately old entries.
        entity.setUpdatedTime(updatedTime == 0 ? System.currentTimeMillis() : updatedTime);
        // Stored under the address's key rather than lat and lng, which differ when this form is
        // called with other coordinates.
        ApplicationModules.getInstants().saveWeatherData(context(), key(address), entity);
        return entity;
    }
}
