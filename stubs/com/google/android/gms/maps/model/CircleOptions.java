/*
 * Stand-in for the Google Maps SDK (the renderer runs inside Google Play services, which this
 * machine has not got): it keeps what it is given and draws no map.
 */
package com.google.android.gms.maps.model;

public class CircleOptions {
    public LatLng center;
    public double radius;
    /**
     * Stroke colour and width start at 0; the Maps SDK defaults to black and 10 pixels.
     */
    public int strokeColor;
    public float strokeWidth;
    public int fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** In metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /** The stroke colour. */
    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    /** The stroke width. */
    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    /** The fill colour. */
    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }
}
