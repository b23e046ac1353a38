// Stand-in for CameraUpdate of the Google Maps SDK (com.google.android.gms:play-services-maps),
// which needs Google Play services on the device: a camera target and zoom for GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
