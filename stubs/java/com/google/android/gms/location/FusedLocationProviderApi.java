// Stand-in for Play services' fused location: hands requests on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    /**
     * Asks the first provider that is on - GPS then network for high accuracy, network then GPS
     * otherwise - for fixes every interval, delivered on the main thread until numUpdates have
     * come or the client disconnects. With both providers off nothing comes.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        String[] providers = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        final int[] left = {request.getNumUpdates()};
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                synchronized (left) {
                    if (left[0] <= 0) return;
                    if (--left[0] == 0) {
                        manager.removeUpdates(this);
                        client.removeRequest(this);
                    }
                }
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) { }

            @Override
            public void onProviderEnabled(String provider) { }

            @Override
            public void onProviderDisabled(String provider) { }
        };
        for (String provider : providers) {
            if (manager.isProviderEnabled(provider)) {
                client.addRequest(forward);
                // Fixes come on the main looper whatever thread asked; Play services delivers on
                // the calling thread's looper.
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, forward, Looper.getMainLooper());
                return;
            }
        }
    }
}
