/*
 * Every offset-aware method goes through format: it builds a new SimpleDateFormat on each call,
 * fixes it to UTC and formats the shifted instant. The public methods only choose the pattern and
 * locale. formatTime with an explicit pattern uses the device's default locale, while the Context
 * methods use the configuration locale. formatCurrentDate and getCurrentDate ignore offsets and
 * use the device time zone.
 */
package com.rennevia.widgets.weather.forecast.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates and clock times for the screens and widgets. Offsets are milliseconds east of UTC: an
 * instant is shifted by the offset and then written as UTC, so the text shows the wall clock of
 * the place the offset belongs to.
 */
public class TimeFormatter {

    private static Locale locale(Context context) {
        // The locale of the context's configuration, which can differ from Locale.getDefault().
        return context.getResources().getConfiguration().locale;
    }

    private static String format(long timeInMillis, int offsetMillis, String pattern, Locale locale) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and
        // setTimeZone changes it.
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Adding the offset moves the UTC clock to local time, e.g. 43,200,000 (12:00 UTC) with
        // -18,000,000 (-5 h) formats as 07:00.
        return format.format(new Date(timeInMillis + offsetMillis));
    }

    /**
     * The instant timeInMillis at offsetMillis from UTC, e.g. ("HH:mm") for 12:00 UTC and
     * 19,800,000 (5.5 h) gives "17:30".
     */
    public static String formatTime(long timeInMillis, int offsetMillis, String pattern) {
        return format(timeInMillis, offsetMillis, pattern, Locale.getDefault());
    }

    /**
     * The current time at offsetMillis from UTC.
     */
    public static String formatTimeWithOffset(int offsetMillis, String pattern) {
        // Reads the device clock on every call.
        return formatTime(System.currentTimeMillis(), offsetMillis, pattern);
    }

    /**
     * The hour of an instant in the user's clock format: "hh:mm a" when KEY_FORMAT_TIME_12H is
     * "true", "HH:mm" otherwise.
     */
    public static String formatTime(long timeInMillis, int offsetMillis, Context context) {
        // A missing preference, or any text other than "true", gives the 24-hour clock.
        boolean is12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        return format(timeInMillis, offsetMillis, is12h ? "hh:mm a" : "HH:mm", locale(context));
    }

    /**
     * Like formatTime, with day and month names in the app's language.
     */
    public static String formatTimeLocalized(long timeInMillis, int offsetMillis, String pattern, Context context) {
        return format(timeInMillis, offsetMillis, pattern, locale(context));
    }

    /**
     * Day and short month of an instant, in the order of the app's language ("5 Mar", "Mar 5").
     */
    public static String formatDate(long timeInMillis, int offsetMillis, Context context) {
        Locale locale = locale(context);
        // getBestDateTimePattern puts day and month in the locale's order, e.g. "d MMM" or "MMM
        // d".
        return format(timeInMillis, offsetMillis, DateFormat.getBestDateTimePattern(locale, "dMMM"), locale);
    }

    /**
     * Full day name and date of an instant, e.g. "Thursday, 5 March", for a day's title.
     */
    public static String formatDateTime(long timeInMillis, int offsetMillis, Context context) {
        Locale locale = locale(context);
        // The same ordering for a skeleton with the full weekday and full month names.
        return format(timeInMillis, offsetMillis, DateFormat.getBestDateTimePattern(locale, "EEEEdMMMM"), locale);
    }

    /**
     * Today on the device clock with the given pattern, e.g. "EEE" gives "Thu".
     */
    public static String formatCurrentDate(Context context, String pattern) {
        // Uses the device's default time zone and applies no offset, unlike the other methods.
        return new SimpleDateFormat(pattern, locale(context)).format(new Date());
    }

    /**
     * Today's day and short month on the device clock, as formatDate writes them.
     */
    public static String getCurrentDate(Context context) {
        return formatCurrentDate(context, DateFormat.getBestDateTimePattern(locale(context), "dMMM"));
    }
}
