// Stand-in for LocationCallback of the fused location provider (com.google.android.gms:
// play-services-location), which needs Google Play services on the device: receives the updates that
// FusedLocationProviderClient hands on.
package com.google.android.gms.location;

/**
 * Lacks the real class's onLocationAvailability.
 */
public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
