// Stand-in for UiSettings of the Google Maps SDK (com.google.android.gms:play-services-maps), which
// needs Google Play services on the device: the map's control switches (kept, the plain map view
// has no such controls).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;
    private boolean zoomControlsEnabled = false;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
