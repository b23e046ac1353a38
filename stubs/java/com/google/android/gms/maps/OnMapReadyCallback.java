// Stand-in for OnMapReadyCallback of the Google Maps SDK (com.google.android.gms:play-services-maps),
// which needs Google Play services on the device: told by SupportMapFragment when its GoogleMap is
// ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
