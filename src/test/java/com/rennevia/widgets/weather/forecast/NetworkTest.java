package com.rennevia.widgets.weather.forecast;

import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.network.BaseApplication;
import com.rennevia.widgets.weather.forecast.network.LocationDetector;
import com.rennevia.widgets.weather.forecast.network.RequestType;
import com.rennevia.widgets.weather.forecast.network.WeatherDataLoader;
import com.rennevia.widgets.weather.forecast.network.WeatherListener;
import com.rennevia.widgets.weather.forecast.receiver.ClockReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NetworkTest extends AppTest {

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
        assertTrue(context() instanceof BaseApplication);
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            registered |= wrapper.broadcastReceiver instanceof ClockReceiver
                    && wrapper.intentFilter.hasAction(Intent.ACTION_TIME_TICK);
        }
        assertTrue(registered);
    }

    @Test
    public void forecastsOfTwoPlacesArriveAndDiffer() throws Exception {
        new WeatherDataLoader(listener).getWeatherData(48.8566, 2.3522, 0L);
        waitUntil(() -> answers.size() == 1);
        new WeatherDataLoader(listener).getWeatherData(35.6762, 139.6503, 0L);
        waitUntil(() -> answers.size() == 2);
        for (String answer : answers) {
            assertTrue(answer, answer.contains("\"timezone\"") && answer.contains("\"hourly\""));
        }
        assertNotEquals(answers.get(0), answers.get(1));
    }

    @Test
    public void recentDataIsNotFetchedAgain() {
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
        new LocationDetector(listener).detectLocation(context());
        waitUntil(() -> answers.size() == 1);
        assertFalse(PreferenceHelper.getApiKeyFindLocation(context()).isEmpty());
        assertTrue(answers.get(0), answers.get(0).contains("\"country_code\""));
    }

    @Test
    public void refusedKeyEndsInError() throws Exception {
        PreferenceHelper.saveApiKeyFindLocation(context(), "not-a-key");
        new LocationDetector(listener).detectLocation(context());
        waitUntil(() -> answers.size() == 1);
        assertEquals("error -101", answers.get(0));
    }
}
