// Stand-in for LocationResult of the fused location provider (com.google.android.gms:
// play-services-location), which needs Google Play services on the device: the locations of one
// update.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/**
 * Lacks getLastLocation, which the real class has.
 */
public final class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /**
     * Oldest first.
     */
    public List<Location> getLocations() {
        return locations;
    }
}
