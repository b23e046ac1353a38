// Stand-in for CircleOptions of the Google Maps SDK (com.google.android.gms:play-services-maps),
// which needs Google Play services on the device: centre, radius and colours of a new circle.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng center;
    private double radius;
    private int strokeColor = 0xFF000000;
    private int fillColor = 0;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /**
     * @param radius in metres
     */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /**
     * The plain map view draws no outline width.
     */
    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
