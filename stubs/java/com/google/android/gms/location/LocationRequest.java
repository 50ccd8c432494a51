// Stand-in for Play services location: what a fused location request asks for.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 3600000;
    private int numUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() { return new LocationRequest(); }

    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }
    public int getPriority() { return priority; }
    public LocationRequest setInterval(long millis) { interval = millis; return this; }
    public long getInterval() { return interval; }
    /** LocationManager takes one rate, the interval, so this bound is not passed on. */
    public LocationRequest setFastestInterval(long millis) { return this; }
    /**
     * Takes any count; Play services rejects counts of zero or less, while here such a count means
     * no fix is ever passed on.
     */
    public LocationRequest setNumUpdates(int numUpdates) { this.numUpdates = numUpdates; return this; }
    public int getNumUpdates() { return numUpdates; }
}
