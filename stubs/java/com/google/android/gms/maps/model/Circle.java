// Stand-in for Circle of the Google Maps SDK (com.google.android.gms:play-services-maps), which
// needs Google Play services on the device: a circle added to a GoogleMap until it is removed.
package com.google.android.gms.maps.model;

/**
 * Has no setters, so unlike the real Circle it cannot change once added.
 */
public final class Circle {
    private final CircleOptions options;
    private final Runnable onRemove;

    /**
     * Made by GoogleMap.addCircle; onRemove takes the circle off that map.
     */
    public Circle(CircleOptions options, Runnable onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public void remove() {
        onRemove.run();
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public int getFillColor() {
        return options.getFillColor();
    }
}
