/*
 * Sends forecast and location requests through WeatherDataLoader and LocationDetector and records
 * each callback in order in answers, as the body on success or "error <code>" on failure. Tests
 * that go through the request queue wait with waitUntil until the expected number of callbacks has
 * arrived. The cache tests assert with no wait, so in those cases the error callback arrives
 * before the call returns. The timeout, cache and refused-key cases all end in the same code,
 * -101.
 */
package com.rennevia.widgets.weather.forecast;

import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.network.BaseApplication;
import com.rennevia.widgets.weather.forecast.network.LocationDetector;
import com.rennevia.widgets.weather.forecast.network.RequestType;
import com.rennevia.widgets.weather.forecast.network.WeatherDataLoader;
import com.rennevia.widgets.weather.forecast.network.WeatherListener;
import com.rennevia.widgets.weather.forecast.receiver.ClockReceiver;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import android.content.Intent;

import com.android.volley.RequestQueue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NetworkTest extends AppTest {

    /**
     * Filled in callback order; each test gets a new instance, so indexes match the order of that
     * test's requests.
     */
    private final List<String> answers = new ArrayList<>();

    private final WeatherListener listener = new WeatherListener() {
        @Override
        public void onSuccess(RequestType requestType, String response, String updateTime) {
            answers.add(response);
        }

        @Override
        public void onError(RequestType requestType, int errorCode, String message) {
            answers.add("error " + errorCode);
        }
    };

    @Test
    public void applicationStartsAndRegistersClockReceiver() {
        // Confirms the test runs under the app's own application class, which holds the shared
        // request queue.
        assertTrue(context() instanceof BaseApplication);
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // A receiver counts only when it is a ClockReceiver whose filter has the minute-tick
            // action.
            registered |= wrapper.broadcastReceiver instanceof ClockReceiver
                    && wrapper.intentFilter.hasAction(Intent.ACTION_TIME_TICK);
        }
        assertTrue(registered);
    }

    @Test
    public void forecastsOfTwoPlacesArriveAndDiffer() throws Exception {
        // The second request is sent only after the first answer, so index 0 is Paris and index 1
        // is Tokyo.
        new WeatherDataLoader(listener).getWeatherData(48.8566, 2.3522, 0L);
        waitUntil(() -> answers.size() == 1);
        new WeatherDataLoader(listener).getWeatherData(35.6762, 139.6503, 0L);
        waitUntil(() -> answers.size() == 2);
        for (String answer : answers) {
            // The body is the failure message, and both answers must hold a time zone and an
            // hourly part.
            assertTrue(answer, answer.contains("\"timezone\"") && answer.contains("\"hourly\""));
        }
        assertNotEquals(answers.get(0), answers.get(1));
    }

    /** One loader asked for two places back to back (as the widget services ask): each answer carries its own place's key. */
    @Test
    public void eachAnswerCarriesTheKeyOfItsOwnRequest() throws Exception {
        List<String> keys = new ArrayList<>();
        WeatherDataLoader loader = new WeatherDataLoader(new WeatherListener() {
            @Override
            public void onSuccess(RequestType requestType, String response, String updateTime) {
                keys.add(updateTime + " " + WeatherUtils.parseWeatherEntity(response).getLatitude());
            }

            @Override
            public void onError(RequestType requestType, int errorCode, String message) {
                keys.add("error " + message);
            }
        });
        // Both keys are set and both requests sent before either answer, so each answer must carry
        // the key set at its own call and not the last one set.
        loader.setUpdateTime("48.8566,2.3522");
        loader.getWeatherDataThirtyMinCache(48.8566, 2.3522, 0L);
        loader.setUpdateTime("35.6762,139.6503");
        loader.getWeatherDataThirtyMinCache(35.6762, 139.6503, 0L);
        waitUntil(() -> keys.size() == 2);
        // Answers may arrive in either order; sorting puts Tokyo's "35.6762,139.6503 35.6762"
        // before Paris's.
        Collections.sort(keys);
        assertEquals(Arrays.asList("35.6762,139.6503 35.6762", "48.8566,2.3522 48.8566"), keys);
    }

    /** A forecast request left unanswered ends in an error after ten seconds. */
    @Test
    public void unansweredForecastRequestTimesOut() throws Exception {
        RequestQueue queue = BaseApplication.getInstance().getRequestQueue();
        // With the queue stopped the request is never sent, so only the timeout can end it; the
        // finally block restarts the queue because the app shares this one queue.
        queue.stop();
        try {
            new WeatherDataLoader(listener).getWeatherData(48.8566, 2.3522, 0L);
            // Advances the main looper's clock 11 s, one second past the ten-second limit, so the
            // timeout fires.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertEquals(Arrays.asList("error -101"), answers);
        } finally {
            queue.start();
        }
    }

    @Test
    public void recentDataIsNotFetchedAgain() {
        // Data updated five minutes ago is not fetched again by getWeatherData, and data twenty
        // minutes old is not fetched again by the thirty-minute variant; both calls must end in
        // error at once.
        long fiveMinutesAgo = System.currentTimeMillis() - 5 * 60 * 1000;
        new WeatherDataLoader(listener).getWeatherData(48.8566, 2.3522, fiveMinutesAgo);
        long twentyMinutesAgo = System.currentTimeMillis() - 20 * 60 * 1000;
        new WeatherDataLoader(listener).getWeatherDataThirtyMinCache(48.8566, 2.3522, twentyMinutesAgo);
        assertEquals(2, answers.size());
        assertEquals("error -101", answers.get(0));
        assertEquals("error -101", answers.get(1));
    }

    @Test
    public void networkPlaceUsesTheKeyFromTheRelay() throws Exception {
        // No key is saved beforehand, so the detector must obtain one, save it and return a place
        // with a country code.
        new LocationDetector(listener).detectLocation(context());
        waitUntil(() -> answers.size() == 1);
        assertFalse(PreferenceHelper.getApiKeyFindLocation(context()).isEmpty());
        assertTrue(answers.get(0), answers.get(0).contains("\"country_code\""));
    }

    @Test
    public void refusedKeyEndsInError() throws Exception {
        // A saved key that the service refuses must end in the error callback, not a place.
        PreferenceHelper.saveApiKeyFindLocation(context(), "not-a-key");
        new LocationDetector(listener).detectLocation(context());
        waitUntil(() -> answers.size() == 1);
        assertEquals("error -101", answers.get(0));
    }
}
