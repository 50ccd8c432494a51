/*
 * Chooses which saved address a widget shows and moves that choice forward or back through the
 * address list from ApplicationModules. Each choice is written through
 * WidgetStateHelper.saveWidgetAddress as the widget's address id and list position, so the
 * provider can read it back on its next draw. The id is built from the address geometry's latitude
 * and longitude, or is empty when there is no geometry. The stepping methods wrap around at both
 * ends of the list and then ask WeatherUtils to redraw the widgets.
 */
package com.rennevia.widgets.weather.forecast.widgets;

import android.content.Context;

import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.rennevia.widgets.weather.forecast.database.ApplicationModules;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetAddressManager {

    public WidgetAddressManager() {

    }

    /**
     * Delegates to the application module's weather lookup for the given address id; the provider
     * calls this from its background task, off the main thread.
     */
    public WeatherEntity getWeatherData(Context context, String addressId) {
        return ApplicationModules.getInstants().getWeatherData(context, addressId);
    }

    /**
     * Clamps the requested position into the list range, saves the address at that index for the
     * widget and returns it. For example, with three addresses a deviation of -1 gives index 0 and
     * a deviation of 7 gives index 2.
     */
    public Address getAddressForWidget(Context context, int deviation, int widgetId) {
        int position = 0;
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (!addresses.isEmpty()) {
            position = (deviation < 0) ? 0 : deviation;
            position = (position >= addresses.size()) ? addresses.size() - 1 : position;
            Address address = addresses.get(position);
            String addressId = address.getGeometry() == null ? "" : WeatherUtils.getAddressId(address
                    .getGeometry().getLocation().getLat(), address
                    .getGeometry().getLocation().getLng());
            WidgetStateHelper.saveWidgetAddress(context, widgetId, addressId, position);
            return address;
        }
        // With no addresses, the widget's saved state becomes an empty id at position 0, and the
        // null result tells the caller to draw the empty layout.
        WidgetStateHelper.saveWidgetAddress(context, widgetId, "", 0);
        return null;
    }

    /**
     * Advances the saved position by one and wraps to index 0 when it is at or past the last
     * entry. With three addresses, 2 goes to 0 and 0 goes to 1; a missing saved position reads as
     * -1 and so moves to index 1.
     */
    public void showNextAddress(Context context, int widgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        int position = WidgetStateHelper.getWidgetAddressPosition(context, widgetId);
        DebugLog.logd("[" + widgetId + "]: " + position);
        if (!addresses.isEmpty()) {
            if (position >= (addresses.size() - 1)) {
                Address address = addresses.get(0);
                String addressId = address.getGeometry() == null ? "" : WeatherUtils.getAddressId(address
                        .getGeometry().getLocation().getLat(), address
                        .getGeometry().getLocation().getLng());
                WidgetStateHelper.saveWidgetAddress(context, widgetId, addressId, 0);
            } else {
                Address address = addresses.get(position + 1);
                String addressId = address.getGeometry() == null ? "" : WeatherUtils.getAddressId(address
                        .getGeometry().getLocation().getLat(), address
                        .getGeometry().getLocation().getLng());
                WidgetStateHelper.saveWidgetAddress(context, widgetId, addressId, position + 1);
            }
        }
        // The redraw is requested even when the list is empty and nothing was saved.
        WeatherUtils.refreshWidgets(context);
        DebugLog.logd("-> [" + widgetId + "]: " + WidgetStateHelper.getWidgetAddressPosition(context, widgetId));
    }

    /**
     * Steps back one position. A saved position of 0 or below (including -1 when nothing is
     * saved), or one beyond the list end, wraps to the last index. With three addresses, 0 goes to
     * 2 and 5 goes to 2.
     */
    public void showPreviousAddress(Context context, int widgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        int position = WidgetStateHelper.getWidgetAddressPosition(context, widgetId);
        DebugLog.logd("[" + widgetId + "]: " + position);
        if (!addresses.isEmpty()) {
            if (position <= 0 || position > addresses.size() - 1) {
                Address address = addresses.get(addresses.size() - 1);
                String addressId = address.getGeometry() == null ? "" : WeatherUtils.getAddressId(address
                        .getGeometry().getLocation().getLat(), address
                        .getGeometry().getLocation().getLng());
                WidgetStateHelper.saveWidgetAddress(context, widgetId, addressId, addresses.size() - 1);
            } else {
                Address address = addresses.get(position - 1);
                String addressId = address.getGeometry() == null ? "" : WeatherUtils.getAddressId(address
                        .getGeometry().getLocation().getLat(), address
                        .getGeometry().getLocation().getLng());
                WidgetStateHelper.saveWidgetAddress(context, widgetId, addressId, position - 1);
            }
        }
        WeatherUtils.refreshWidgets(context);
        DebugLog.logd("-> [" + widgetId + "]: " + WidgetStateHelper.getWidgetAddressPosition(context, widgetId));
    }
}
