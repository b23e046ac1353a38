// Stand-in for Marker of the Google Maps SDK (com.google.android.gms:play-services-maps), which
// needs Google Play services on the device: a marker added to a GoogleMap, with the caller's tag.
package com.google.android.gms.maps.model;

/**
 * Position, title and snippet are fixed here; the SDK's Marker has setters and remove.
 */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private Object tag;

    /**
     * Made by GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
