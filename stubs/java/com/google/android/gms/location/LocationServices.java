// Stand-in for LocationServices of the fused location provider (com.google.android.gms:
// play-services-location), which needs Google Play services on the device: makes the
// FusedLocationProviderClient.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    private LocationServices() {
    }

    /**
     * The real class also accepts a Context.
     */
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
