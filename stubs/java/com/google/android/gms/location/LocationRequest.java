// Stand-in for LocationRequest of the fused location provider (com.google.android.gms:
// play-services-location), which needs Google Play services on the device.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private int priority = 102;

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
     * Only PRIORITY_HIGH_ACCURACY uses GPS.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public int getPriority() {
        return priority;
    }
}
