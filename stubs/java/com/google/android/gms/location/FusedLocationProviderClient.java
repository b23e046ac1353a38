// Stand-in for FusedLocationProviderClient of the fused location provider (com.google.android.gms:
// play-services-location), which needs Google Play services on the device: hands on to Android's
// LocationManager for the last known location and for updates.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest last known location of the enabled providers; the result is null when none has
     * one.
     *
     * @throws SecurityException without a location permission
     */
    public Task<Location> getLastLocation() {
        Location last = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        // The task is already complete here, whereas the real client may complete it later.
        return Tasks.forResult(last);
    }

    /**
     * Each update of an enabled provider reaches the callback as a one-location result, on the
     * calling thread's looper (the app passes a null looper). A callback already registered is
     * replaced.
     *
     * @throws SecurityException without a location permission
     */
    public Task<Void> requestLocationUpdates(final LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            private long lastTime = Long.MIN_VALUE;

            @Override
            public void onLocationChanged(Location location) {
                long now = android.os.SystemClock.elapsedRealtime();
                if (lastTime != Long.MIN_VALUE && now - lastTime < request.getFastestInterval()) {
                    return;
                }
                lastTime = now;
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        listeners.put(callback, listener);
        for (String provider : locationManager.getProviders(true)) {
            // Looper.myLooper() is used in place of the looper argument, unlike the real client,
            // which delivers on the looper it is given; each provider also reports on its own, and
            // providers enabled later are never added.
            locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, Looper.myLooper());
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
