// Stand-in for LocationRequest of the fused location provider (com.google.android.gms:
// play-services-location), which needs Google Play services on the device: carries the update
// intervals that FusedLocationProviderClient asks Android's LocationManager for.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Defaults to 0 here; the real class starts at one hour.
     */
    private long interval;
    private long fastestInterval;

    /**
     * @param millis the wanted time between updates
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * @param millis updates that come sooner than this after the last one are dropped
     */
    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /**
     * Every request uses all enabled providers, GPS included.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
