// Stand-in for Play services: the result of connecting to Play services (here connecting always succeeds).
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
