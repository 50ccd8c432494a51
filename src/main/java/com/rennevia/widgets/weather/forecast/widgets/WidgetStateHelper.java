/*
 * Keeps per-widget state in two places. One is a JSON object in preferences, keyed by widget id,
 * with each widget's address id and list position; it is read, changed and rewritten whole on
 * every save, and an empty stored string counts as {}. The other is static in-memory state: a
 * pending-request list and a map from widget id to address id, where a non-empty value means the
 * widget is refreshing and clearRefreshing resets it to empty. It also holds a time-tick and
 * locale receiver so it can be unregistered later.
 */
package com.rennevia.widgets.weather.forecast.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.receiver.ClockReceiver;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetStateHelper {


    /**
     * Address ids that already have a data request outstanding; the provider does not ask again
     * for ids listed here, and a refresh tap removes the id.
     */
    public static List<String> pendingAddressIds = new ArrayList<>();

    public static boolean isWidgetRefreshing(int widgetId) {
        // True only for a widget with a non-empty entry; a widget that was never set, or was
        // cleared, returns false.
        return (widgetAddressIds.containsKey(widgetId) && !widgetAddressIds.get(widgetId).isEmpty());
    }

    /**
     * Every widget mapped to this address id is reset to idle.
     */
    public static void clearRefreshing(String addressId) {
        // put on keys that already exist does not change the HashMap's structure, so the loop can
        // write while it iterates.
        for (Map.Entry<Integer, String> entry : widgetAddressIds.entrySet()) {
            Integer key = entry.getKey();
            String value = entry.getValue();
            if (value.equals(addressId)) {
                widgetAddressIds.put(key, "");
            }
        }
    }

    private static Map<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Maps a widget id to the address id being refreshed; an empty string means idle. These
     * entries are lost when the process ends.
     */
    private static Map<Integer, String> widgetAddressIds = new HashMap<>();
    private static ClockReceiver clockReceiver;

    public static void setWidgetAddressId(int appWidgetId, String addressId) {
        widgetAddressIds.put(appWidgetId, addressId);
    }

    public static void clearWidgetState(Context context) {
        try {
            // Clears the stored JSON for all widgets along with both in-memory maps; any error is
            // ignored.
            PreferenceHelper.saveWidgetIDUpdateDate(context, "");
            bitmapCache.clear();
            widgetAddressIds.clear();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the widget's whole entry and keeps the other widgets' entries. For example, widget
     * 12 is stored as {"12":{"address_id":"id","address_position":2}}. A parse or write error
     * leaves the stored value unchanged.
     */
    public static void saveWidgetAddress(Context context, int widgetId, String addressId, int addressPosition) {
        try {
            String strWidgetIDUpdateDate = PreferenceHelper.getWidgetIDUpdateDate(context);
            strWidgetIDUpdateDate = (strWidgetIDUpdateDate.isEmpty()) ? "{}" : strWidgetIDUpdateDate;
            JSONObject jsonObject = new JSONObject(strWidgetIDUpdateDate);
            JSONObject jsonUpdate = new JSONObject();
            jsonUpdate.put("address_id", addressId);
            jsonUpdate.put("address_position", addressPosition);
            jsonObject.put(String.valueOf(widgetId), jsonUpdate);
            PreferenceHelper.saveWidgetIDUpdateDate(context, jsonObject.toString());
        } catch (Exception e) {
        }
    }

    public static String getWidgetAddressId(Context context, int widgetId) {
        try {
            String strWidgetIDUpdateDate = PreferenceHelper.getWidgetIDUpdateDate(context);
            strWidgetIDUpdateDate = (strWidgetIDUpdateDate.isEmpty()) ? "{}" : strWidgetIDUpdateDate;
            JSONObject jsonObject = new JSONObject(strWidgetIDUpdateDate);
            // getJSONObject throws for a widget with no entry; the error is logged and an empty id
            // is returned.
            JSONObject jsonUpdate = jsonObject.getJSONObject(String.valueOf(widgetId));
            return jsonUpdate.getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    public static int getWidgetAddressPosition(Context context, int widgetId) {
        try {
            String strWidgetIDUpdateDate = PreferenceHelper.getWidgetIDUpdateDate(context);
            strWidgetIDUpdateDate = (strWidgetIDUpdateDate.isEmpty()) ? "{}" : strWidgetIDUpdateDate;
            JSONObject jsonObject = new JSONObject(strWidgetIDUpdateDate);
            JSONObject jsonUpdate = jsonObject.getJSONObject(String.valueOf(widgetId));
            // A missing widget or key falls into the catch and returns -1, which the address
            // manager treats as no saved position.
            return jsonUpdate.getInt("address_position");
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Each call creates and registers a new receiver and replaces the held reference;
     * unregisterClockReceiver releases the one that is held.
     */
    public static void registerClockReceiver(Context context) {
        try {
            IntentFilter timeFilter = new IntentFilter();
            timeFilter.addAction(Intent.ACTION_TIME_TICK);
            timeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
            clockReceiver = new ClockReceiver();
            context.registerReceiver(clockReceiver, timeFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unregisterClockReceiver(Context context) {
        try {
            // Only the registered instance can be unregistered
            if (clockReceiver != null) {
                context.unregisterReceiver(clockReceiver);
                // Clearing the reference makes a second unregister call do nothing.
                clockReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
