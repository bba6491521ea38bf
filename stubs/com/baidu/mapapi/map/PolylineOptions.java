/*
 * Stand-in for the Baidu map SDK (a renderer this machine has not got): it keeps the status and
 * the overlays it is given and draws no map.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions extends OverlayOptions {
    public List<LatLng> points;
    public int width;
    public int color;

    /** The points; a line needs two at least. */
    public PolylineOptions points(List<LatLng> points) {
        if (points.size() < 2) {
            throw new IllegalArgumentException("a polyline needs at least 2 points");
        }
        this.points = new ArrayList<>(points);
        return this;
    }

    /** The width. */
    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    /** The colour. */
    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
