/*
 * Drives the launched app through Robolectric to check the saved places screen and how the current
 * place is found, either by a GPS fix or by a network lookup. Tests start from AppTest's launch
 * helpers and wait on asynchronous work with waitUntil. openPlaces, search, pick, savedRow and
 * savedRows act on MyLocationActivity's views, and assertShowsWeatherOf waits until the pager
 * shows a place's title and forecast. The OneAddressGeocoder shadow holds one static answer that
 * every test shares, so a test that changes it resets it in a finally block. locate plays the
 * host's part for LocationService: it runs the job's work on a thread of its own, feeds it a fix
 * and starts the address service that the work asks for.
 */
package com.rennevia.widgets.weather.forecast;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.JobIntentService;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.rennevia.widgets.weather.forecast.activities.MyLocationActivity;
import com.rennevia.widgets.weather.forecast.database.ApplicationModules;
import com.rennevia.widgets.weather.forecast.database.Preference;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.models.location.Geometry;
import com.rennevia.widgets.weather.forecast.network.BaseApplication;
import com.rennevia.widgets.weather.forecast.service.FetchAddressIntentService;
import com.rennevia.widgets.weather.forecast.service.LocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Places: the saved places screen, and the current place by GPS and by network address. */
@Config(shadows = PlacesTest.OneAddressGeocoder.class)
public class PlacesTest extends AppTest {

    /** The device's geocoder: answers the address set here for any fix (none by default). */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * Static, so every Geocoder shadow instance sees whatever a test set here. The empty
         * default means the device geocoder names nothing, whatever the coordinates.
         */
        static List<android.location.Address> found = Collections.emptyList();

        /**
         * The empty body lets a Geocoder be built with any Context and Locale without touching
         * platform services.
         */
        @Implementation
        protected void __constructor__(Context context, Locale locale) {
        }

        /**
         * The arguments are ignored, including maxResults. Every fix gets the same shared list, so
         * a test that wants one answer sets a list of one.
         */
        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return found;
        }
    }

    /** Job 1: search and add two places, delete one, pick the other; the pager shows it. */
    @Test
    public void savedPlacesAreSearchedAddedDeletedAndPicked() throws Exception {
        // Waits for a drawn temperature, so the pager and the title bar exist before the places
        // screen is opened from it.
        MainActivity main = launchAndWaitForWeather();
        MyLocationActivity places = openPlaces(main);
        // One search result row for "Tokyo". Picking it saves the place, so the next search starts
        // from a list that already holds one saved row.
        assertEquals(1, search(places, "Tokyo").getCount());
        pick(places, 0);
        search(places, "London");
        pick(places, 0);
        // Saved rows keep the order in which they were added, each with the full formatted name
        // its search result carried.
        assertEquals(Arrays.asList("Tokyo, Japan", "London, England, United Kingdom"), savedRows(places));

        // A delete tap only asks for confirmation. The list changes after the positive button, and
        // only once the main looper has run the work that button posted.
        savedRow(places, 0).findViewById(R.id.ivDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("London, England, United Kingdom"), savedRows(places));
        // Checks storage as well as the list view, so the deletion has to persist and not only
        // vanish from the screen.
        assertEquals(1, Preference.getAddressList(places).size());

        // Outside selection mode a row tap finishes the screen with a result. The two activities
        // are built separately, so the test hands that result to MainActivity itself.
        savedRow(places, 0).findViewById(R.id.ll_my_location).performClick();
        assertTrue(places.isFinishing());
        shadowOf(main).receiveResult(places.getIntent(), shadowOf(places).getResultCode(),
                shadowOf(places).getResultIntent());
        // The coordinates "51.5074,-0.1278" are latitude and longitude joined by a comma, the key
        // under which the forecast for London is stored.
        assertShowsWeatherOf(main, "London, England, United Kingdom", "51.5074,-0.1278");
    }

    /** In selection mode two of three saved places are selected and deleted at once; back leaves the mode. */
    @Test
    public void selectionModeDeletesTheSelectedPlaces() throws Exception {
        String[] names = {"Tokyo", "London", "Sydney"};
        // Stores three places before launch, at (0,0), (10,10) and (20,20), so the screen opens
        // with three saved rows in this order.
        for (int i = 0; i < names.length; i++) {
            Address place = new Address(names[i], false);
            place.setGeometry(new Geometry(new com.rennevia.widgets.weather.forecast.models.location.Location(10 * i, 10 * i)));
            Preference.addAddress(context(), place);
        }
        MainActivity main = launchAndWaitForWeather();
        MyLocationActivity places = openPlaces(main);
        Menu menu = ((Toolbar) places.findViewById(R.id.toolbar_my_location)).getMenu();
        // Keeps the newest dialog so that a later comparison can prove no new dialog was shown.
        Dialog before = ShadowDialog.getLatestDialog();
        // Entering selection mode must make the delete action visible, so the idle lets the menu
        // update before it is checked.
        menu.performIdentifierAction(R.id.action_select_places, 0);
        shadowOf(getMainLooper()).idle();
        assertTrue(menu.findItem(R.id.action_delete_places).isVisible());
        menu.performIdentifierAction(R.id.action_delete_places, 0);
        assertEquals(before, ShadowDialog.getLatestDialog()); // nothing selected, nothing asked
        // In selection mode a row tap selects the row instead of finishing the screen. Rows 0 and
        // 2 are Tokyo and Sydney, which leaves London as the only unselected row.
        savedRow(places, 0).findViewById(R.id.ll_my_location).performClick();
        savedRow(places, 2).findViewById(R.id.ll_my_location).performClick();
        menu.performIdentifierAction(R.id.action_delete_places, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("London"), savedRows(places));
        assertEquals(1, Preference.getAddressList(places).size());

        // The first back press only leaves selection mode and hides the delete action. The second
        // back press finishes the screen.
        places.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(!places.isFinishing() && !menu.findItem(R.id.action_delete_places).isVisible());
        places.onBackPressed();
        // The result goes back by hand, so MainActivity rebuilds its pager from the stored list
        // that now holds one place.
        shadowOf(main).receiveResult(places.getIntent(), shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        assertEquals(5, main.getViewPager().getAdapter().getCount()); // current place, London, ad page, two mirrors
    }

    /** A search with no match says so and lists nothing. */
    @Test
    public void searchThatFindsNothingSaysSo() throws Exception {
        MyLocationActivity places = openPlaces(launchAndWaitForWeather());
        // A name with no match leaves the result list empty. search returns as soon as either the
        // list or the empty text is visible, so a count of 0 means no match.
        assertEquals(0, search(places, "Atlantis").getCount());
        TextView empty = places.findViewById(R.id.tv_search_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(places.getString(R.string.places_not_found), empty.getText().toString());
    }

    /** Job 2: with permission and GPS on, the start runs LocationService; its fix, after the network place, becomes the current place. */
    @Test
    public void gpsFixBecomesTheCurrentPlace() throws Exception {
        Application app = (Application) context();
        // Both permissions granted and the GPS provider enabled make the start take the GPS path
        // instead of offering settings.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = launch();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The start must leave a pending job under this id whose service is LocationService. The
        // test then runs that work itself in locate.
        assertEquals(LocationService.class.getName(), jobs.getPendingJob(104654).getService().getClassName());
        // As on a device: the start's network lookup answers first, the GPS fix comes after it.
        waitUntil(() -> ApplicationModules.getCurrentAddress(app).getGeometry() != null);
        assertEquals("Paris,France", ApplicationModules.getCurrentAddress(app).getFormatted_address());

        // The device's geocoder names nothing: the relay's geocoding names the fix.
        locate(app, manager, -33.8688, 151.2093);
        // After the fix the stored current address carries the name that the fallback lookup gave
        // for those coordinates.
        Address current = ApplicationModules.getCurrentAddress(app);
        assertEquals("Sydney, New South Wales, Australia", current.getFormatted_address());
        assertShowsWeatherOf(main, current.getFormatted_address(), "-33.8688,151.2093");

        // It names the next fix, all on its first line as geocoders often give it.
        android.location.Address found = new android.location.Address(Locale.UK);
        found.setAddressLine(0, "Westminster, London SW1A 0AA, UK");
        OneAddressGeocoder.found = Collections.singletonList(found);
        // The finally resets the shared answer even if locate fails, so the address cannot leak
        // into later tests.
        try {
            locate(app, manager, 51.4995, -0.1248);
        } finally {
            OneAddressGeocoder.found = Collections.emptyList();
        }
        // When the device geocoder answers, its line is shown exactly as given rather than the
        // relay's name.
        assertShowsWeatherOf(main, "Westminster, London SW1A 0AA, UK", "51.4995,-0.1248");
    }

    /** Runs a LocationService job whose location request gets this fix, with the address lookup it starts. */
    private static void locate(Application app, LocationManager manager, double lat, double lng) throws Exception {
        // The host's part: run the job's work off the main thread, as JobIntentService does.
        ServiceController<LocationService> job = Robolectric.buildService(LocationService.class).create();
        // onHandleWork is protected on JobIntentService, so reflection opens it. Calling it
        // directly runs one unit of the job's work without a scheduler.
        Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // The work runs on its own thread because it waits for a fix while the test keeps driving
        // the main thread and the location manager.
        Thread worker = new Thread(() -> {
            try {
                work.invoke(job.get(), new Intent(app, LocationService.class));
            } catch (Exception e) {
                // Wraps the checked reflection exceptions. A throw here ends only the worker
                // thread, and the wait below then sees the thread has finished.
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // The fix can only reach the service once it has registered a GPS request. Simulating the
        // fix earlier would deliver it to no listener.
        waitUntil(() -> !shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf(manager).simulateLocation(fix);
        // Robolectric records started services without running them. So each poll runs a recorded
        // FetchAddressIntentService start in place, and polling ends when the worker thread
        // returns.
        waitUntil(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && FetchAddressIntentService.class.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildService(FetchAddressIntentService.class, next).create().startCommand(0, 1);
            }
            return !worker.isAlive();
        });
        // Destroying the service ends its lifecycle before a later locate builds a fresh one.
        job.destroy();
    }

    /** With permission and GPS off, the first start offers the GPS settings; a later start does not. */
    @Test
    public void gpsSettingsAreOfferedOnceAtTheFirstStartWithGpsOff() throws Exception {
        Application app = (Application) context();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Launches twice in one process. The prompt count below covers both starts.
        launch();
        launch();
        int prompts = 0;
        // getShownDialogs keeps every dialog shown during the test, not just the newest, so both
        // launches are counted.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // Only dialogs whose message view holds the GPS settings text are counted. A dialog
            // without a message view is skipped.
            if (message != null && app.getString(R.string.msg_gps_settings).contentEquals(message.getText())) prompts++;
        }
        assertEquals(1, prompts);
    }

    /** Job 3: without permission the start asks the IP locator; its city becomes the current place. */
    @Test
    public void networkAddressBecomesTheCurrentPlace() throws Exception {
        MainActivity main = launch();
        // No permission is granted, so the network lookup decides the place. "48.8566,2.3522" are
        // the coordinates it gives for Paris.
        assertShowsWeatherOf(main, "Paris,France", "48.8566,2.3522");
    }

    /** A refused network lookup shows its message and locates no current place. */
    @Test
    public void refusedNetworkLookupShowsItsMessage() throws Exception {
        // Stores a key that the lookup refuses, so the request fails instead of naming a place.
        PreferenceHelper.saveApiKeyFindLocation(context(), "bogus");
        launch();
        // The failure arrives asynchronously, so the test waits for the toast before reading it.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Detect current location failed.", ShadowToast.getTextOfLatestToast());
        // After the failure the current address still has no geometry, so no place was located.
        assertNull(ApplicationModules.getCurrentAddress(context()).getGeometry());
    }

    /** A lookup left unanswered times out with the same message, and a later denial asks again. */
    @Test
    public void unansweredNetworkLookupTimesOutAndIsAskedAgain() throws Exception {
        RequestQueue queue = BaseApplication.getInstance().getRequestQueue();
        // Stopping the app's request queue leaves the lookup queued but never sent, so only its
        // timeout can end it.
        queue.stop();
        MainActivity main;
        try {
            main = launch();
            waitUntil(() -> ShadowToast.shownToastCount() == 1);
        } finally {
            // Restarted in finally, so later tests get a working queue even if the wait fails.
            queue.start();
        }
        assertEquals("Detect current location failed.", ShadowToast.getTextOfLatestToast());
        // Feeding a denial for this request code makes the app start the network lookup again.
        // With the queue running it fails once more, and the wait expects a second toast.
        main.onRequestPermissionsResult(1004, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
    }

    /**
     * Returns once the pager has an adapter and the current page shows a temperature, so the first
     * forecast has loaded and been drawn.
     */
    private static MainActivity launchAndWaitForWeather() throws Exception {
        MainActivity main = launch();
        waitUntil(() -> main.getViewPager().getAdapter() != null && !pageText(main, R.id.tvTemperature).isEmpty());
        return main;
    }

    /** The title bar opens the saved places for result 110. */
    private static MyLocationActivity openPlaces(MainActivity main) {
        main.findViewById(R.id.llTitleToolbar).performClick();
        // The title bar starts the places screen for a result. Building MyLocationActivity from
        // the recorded intent gives the test the screen the app asked for.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(110, started.requestCode);
        return Robolectric.buildActivity(MyLocationActivity.class, started.intent).setup().get();
    }

    /**
     * Types the query, starts the search and waits until either the list or the empty text shows.
     * The list is returned even when empty, so its count tells the outcome.
     */
    private static ListView search(MyLocationActivity places, String text) throws Exception {
        ((EditText) places.findViewById(R.id.et_search_location)).setText(text);
        places.findViewById(R.id.btn_search_location).performClick();
        TextView empty = places.findViewById(R.id.tv_search_empty);
        ListView found = places.findViewById(R.id.lv_search_location);
        waitUntil(() -> found.getVisibility() == View.VISIBLE || empty.getVisibility() == View.VISIBLE);
        return found;
    }

    /** Taps the search result at this row. */
    private static void pick(MyLocationActivity places, int row) {
        ListView found = places.findViewById(R.id.lv_search_location);
        // Asks the adapter for a fresh row view instead of reading a laid-out child. The click
        // goes to the inner container, which is the view the tap acts on.
        found.getAdapter().getView(row, null, found).findViewById(R.id.ll_item_search).performClick();
    }

    private static View savedRow(MyLocationActivity places, int row) {
        RecyclerView list = places.findViewById(R.id.rv_my_location);
        // RecyclerView creates row views only during layout, so the list is measured and laid out
        // at a fixed 1080 by 1920 before each lookup. findViewByPosition returns null for a
        // position without a row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(row);
    }

    private static List<String> savedRows(MyLocationActivity places) {
        List<String> rows = new ArrayList<>();
        // Walks positions until savedRow returns null. Only rows that fit inside the 1920 pixel
        // layout are read.
        for (int i = 0; savedRow(places, i) != null; i++) {
            rows.add(((TextView) savedRow(places, i).findViewById(R.id.tvInfoLocation)).getText().toString());
        }
        return rows;
    }

    /** The current page is this place's: its title, and the forecast it loaded for these coordinates. */
    private static void assertShowsWeatherOf(MainActivity main, String place, String coordinates) throws Exception {
        TextView title = main.findViewById(R.id.tvTitle);
        // All three must hold at once: the title shows the place, a forecast is stored for these
        // coordinates, and the page shows a temperature.
        waitUntil(() -> place.equals(title.getText().toString())
                && ApplicationModules.getInstants().getWeatherData(main, coordinates) != null
                && !pageText(main, R.id.tvTemperature).isEmpty());
    }
}
