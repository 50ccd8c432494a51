/*
 * Turns a Location passed in the intent into a readable address and sends it back through the
 * ResultReceiver supplied in the same intent. Geocoder returns at most one match. Its lines joined
 * with ", " make the full name and its last two lines make the short name, and the user's setting
 * picks which one is sent with result code 0. Each resolved match is also cached as a GeoPlace
 * keyed by coordinates rounded to four decimals. When geocoding fails or finds nothing, that cache
 * answers instead, and result code 1 is sent only if it has no entry either.
 */
package com.rennevia.widgets.weather.forecast.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.rennevia.widgets.weather.forecast.utils.GeoPlaceStore;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.rennevia.widgets.weather.forecast.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    /**
     * The receiver where results are forwarded from this service.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        try {
            // Both extras are read by these keys; the location and the receiver must both be
            // present for a result to be sent.
            Location location = intent
                    .getParcelableExtra("com.rennevia.widgets.weather.forecast.LOCATION_DATA_EXTRA");

            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                // Read before geocoding so that both the success path and the fallback path can
                // reply through it.
                resultReceiver = intent.getParcelableExtra("com.rennevia.widgets.weather.forecast.RECEIVER");

                List<android.location.Address> addresses = null;
                try {
                    // Asks for a single match. An I/O failure or out-of-range coordinates leave
                    // the list null, which sends the request to the cached fallback below.
                    addresses = geocoder.getFromLocation(location.getLatitude(),
                            location.getLongitude(), 1);
                } catch (IOException ioException) {
                    // Catch network or other I/O problems.

                } catch (IllegalArgumentException illegalArgumentException) {
                    // Catch invalid latitude or longitude values.

                }

                // "#.####" rounds to at most four decimals and drops trailing zeros, using the
                // default locale's separator: 10.123456 becomes "10.1235" and 10.5 stays "10.5".
                // The fallback uses the same pattern, so saved keys and looked-up keys match.
                DecimalFormat df=new DecimalFormat("#.####");
                // Handle case where no address was found.
                if (addresses == null || addresses.size() == 0) {

                    sendFallbackAddress(location);
                } else {
                    android.location.Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<String>();
                    ArrayList<String> addressShort = new ArrayList<String>();
                    try {
                        // getMaxAddressLineIndex is inclusive, hence <=. It is -1 when the match
                        // has no lines, which gives an empty list, and a failure partway keeps the
                        // lines read so far.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));

                        }
                    } catch (Exception ex) {

                    }
                    // The short form needs more than two lines: lines A, B, C, D give "C, D",
                    // while two lines or fewer leave it empty, so an empty short name is then
                    // sent.
                    if(addressFragments.size()>2){
                        addressShort.add(addressFragments.get(addressFragments.size()-2));
                        addressShort.add(addressFragments.get(addressFragments.size()-1));
                    }
                    String tempAddress = TextUtils.join(", ",
                            addressFragments);
                    String tempAddressShort = TextUtils.join(", ",
                            addressShort);
                    // Result code 0 means an address was found.
                    if(!WeatherUtils.isFullAddressEnabled(this)) {
                        sendResult(0, tempAddressShort);
                    }
                    else {
                        sendResult(0, tempAddress);
                    }


                    // Both names are cached whichever one was sent, so the fallback can serve
                    // either setting later.
                    GeoPlace geoPlace = new GeoPlace();
                    geoPlace.latitude =df.format(location.getLatitude());
                    geoPlace.longitude = df.format(location.getLongitude());
                    geoPlace.full_address_name = tempAddress;
                    geoPlace.short_address_name = tempAddressShort;
                    GeoPlaceStore.saveGeoPlace(this, geoPlace);
                }
            } catch (Exception e) {
                // Any other failure also falls back to the cache; if the fallback itself throws,
                // the outer catch swallows it and no result is sent.
                sendFallbackAddress(location);
            }
        } catch (Exception e) {
        }


    }

    private void sendFallbackAddress(Location location) {
        DecimalFormat df=new DecimalFormat("#.####");
        // Looks the place up by the same rounded strings the success path saves under.
        GeoPlace  geoPlace  = GeoPlaceStore.findGeoPlace(this,df.format(location.getLatitude()), df.format(location.getLongitude()));
        if (geoPlace != null ) {
            if(!WeatherUtils.isFullAddressEnabled(this)) {
                sendResult(0, geoPlace.short_address_name);
            }
            else {
                sendResult(0, geoPlace.full_address_name);
            }
        } else {
            // Code 1 tells the receiver that nothing could be found.
            sendResult(1, "No address found");
        }
    }


    /**
     * Sends a resultCode and message to the receiver.
     */
    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        // LocationService's AddressResultTask reads the message back under this same key.
        bundle.putString("com.rennevia.widgets.weather.forecast.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }
}
