// Stand-in for Play services: a client that connects at once (no Play services app to bind to) and
// owns the location requests made through it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<LocationListener> requests = new ArrayList<>();
    private volatile boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
    }

    public Context getContext() { return context; }

    /** Connects on the calling thread: the callbacks hear onConnected(null) before this returns. */
    public void connect() {
        if (connected) return;
        connected = true;
        for (ConnectionCallbacks c : new ArrayList<>(callbacks)) c.onConnected(null);
    }

    /** Disconnecting drops the location requests made through this client. */
    public void disconnect() {
        connected = false;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        synchronized (requests) {
            for (LocationListener l : requests) manager.removeUpdates(l);
            requests.clear();
        }
    }

    public boolean isConnected() { return connected; }

    /** For the stand-in's fused API: keeps a location request until it ends or the client disconnects. */
    public void addRequest(LocationListener listener) {
        synchronized (requests) { requests.add(listener); }
    }

    public void removeRequest(LocationListener listener) {
        synchronized (requests) { requests.remove(listener); }
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /** Connecting never fails here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }

        /** Every API is served by the stand-in: nothing to record. */
        public Builder addApi(Api api) { return this; }

        public GoogleApiClient build() { return new GoogleApiClient(this); }
    }
}
