/*
 * Stand-in for the Google Maps SDK (the renderer runs inside Google Play services, which this
 * machine has not got): it keeps what it is given and draws no map.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolygonOptions {
    public final List<LatLng> points = new ArrayList<>();
    public final List<List<LatLng>> holes = new ArrayList<>();
    /**
     * Stroke colour and width start at 0; the Maps SDK defaults to black and 10 pixels.
     */
    public int strokeColor;
    public float strokeWidth;
    public boolean geodesic;
    public int fillColor;

    /** Adds the outline's points. */
    public PolygonOptions addAll(List<LatLng> outline) {
        points.addAll(outline);
        return this;
    }

    /** Adds a hole. */
    public PolygonOptions addHole(List<LatLng> hole) {
        holes.add(new ArrayList<>(hole));
        return this;
    }

    /** The stroke colour. */
    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    /** The stroke width. */
    public PolygonOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public PolygonOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    /** The fill colour. */
    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }
}
