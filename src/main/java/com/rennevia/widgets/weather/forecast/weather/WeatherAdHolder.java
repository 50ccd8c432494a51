/*
 * Static, process-wide state: slots for ad views and one interstitial, a few strings and flags,
 * and six listener registries. The first three registries serve home screens (updates package) and
 * the last three the lock screen (listeners package). Settings code calls one of the three
 * Notifiers after a unit or format change, and a minute tick calls timeUpdater; each walks its
 * registries and calls one method per listener. Every registry is a CopyOnWriteArrayList, so a
 * loop walks the list as it was when the loop began, and a listener added during a pass is not
 * called in it. A registered screen stays referenced statically until it unregisters.
 */
package com.rennevia.widgets.weather.forecast.weather;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.rennevia.widgets.weather.forecast.weather.updates.current.CurrentWeatherListener;
import com.rennevia.widgets.weather.forecast.weather.updates.daily.DailyWeatherListener;
import com.rennevia.widgets.weather.forecast.weather.updates.hourly.HourlyWeatherListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide holder of the loaded ads, a few flags, and the registries of the screens that redraw
 * when a setting changes. Screens register while they live; the notifiers call them on the main
 * thread.
 */
public class WeatherAdHolder {

    /**
     * Listeners in registration order; registering twice keeps one entry. Notifying walks a
     * snapshot, so a listener may unregister while being called.
     */
    public static class Registry<T> extends CopyOnWriteArrayList<T> {
        /**
         * addIfAbsent compares with equals, so a second registration of an equal listener is
         * silently skipped and order stays that of the first registration.
         */
        public void register(T listener) {
            addIfAbsent(listener);
        }

        public void unregister(T listener) {
            // Removes the first equal entry; unregistering a listener that was never registered
            // does nothing.
            remove(listener);
        }
    }

    public interface Notifier {
        void notifyChanged();
    }

    public interface TimeUpdater {
        void updateTime();
    }

    // Ads (the views stay empty when nothing fills them).
    public static AdView topAdView, bottomAdView, footerAdView, exitAdView, bannerAdView;
    public static AdView secondaryAd, homePageAd;
    public static InterstitialAd giftInterstitial;
    /** Handed to the exit-ad helper; empty means no exit ad is configured. */
    public static String exitAdConfig = "";
    public static String feedbackEmail = "feedback@weather.example";
    public static boolean lockScreenShowing = false;

    // Home screens and the drawer (fragments/BaseWeatherFragment).
    public static final Registry<CurrentWeatherListener> currentWeatherListeners = new Registry<>();
    public static final Registry<DailyWeatherListener> dailyWeatherListeners = new Registry<>();
    public static final Registry<HourlyWeatherListener> hourlyWeatherListeners = new Registry<>();
    // The lock screen (adapters/LockScreenAdapter).
    public static final Registry<com.rennevia.widgets.weather.forecast.weather.listeners.current.CurrentWeatherListener> currentWeather = new Registry<>();
    public static final Registry<com.rennevia.widgets.weather.forecast.weather.listeners.daily.DailyWeatherListener> dailyWeather = new Registry<>();
    public static final Registry<com.rennevia.widgets.weather.forecast.weather.listeners.hourly.HourlyWeatherListener> hourlyWeather = new Registry<>();

    /** The temperature unit changed: temperatures are redrawn. */
    public static final Notifier temperatureNotifier = () -> {
        // Only the daily registry hears of temperature unit changes; current and hourly listeners
        // are not called here.
        for (DailyWeatherListener l : dailyWeatherListeners) l.onTemperatureUnitChanged();
    };

    /** The distance unit changed: distances and speeds are redrawn. */
    public static final Notifier distanceNotifier = () -> {
        for (CurrentWeatherListener l : currentWeatherListeners) l.onUnitsChanged();
    };

    /** The 12/24-hour format changed: times of day and clocks are redrawn. */
    public static final Notifier timeFormatNotifier = () -> {
        for (HourlyWeatherListener l : hourlyWeatherListeners) l.onTimeFormatChanged();
        // The lock screen's current listener has no format callback, so updateTime is what redraws
        // its clock in the new format, after all hourly home screens.
        for (com.rennevia.widgets.weather.forecast.weather.listeners.current.CurrentWeatherListener l : currentWeather) l.updateTime();
    };

    /** A minute passed: clocks are redrawn. */
    public static final TimeUpdater timeUpdater = () -> {
        // Home screens are called first, then the lock screen, each loop over its own registry.
        for (CurrentWeatherListener l : currentWeatherListeners) l.updateTime();
        for (com.rennevia.widgets.weather.forecast.weather.listeners.current.CurrentWeatherListener l : currentWeather) l.updateTime();
    };
}
