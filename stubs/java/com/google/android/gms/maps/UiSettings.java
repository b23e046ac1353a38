// Stand-in for UiSettings of the Google Maps SDK (com.google.android.gms:play-services-maps), which
// needs Google Play services on the device: the map's control switches (ignored, the plain map view
// has no such controls).
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
