/*
 * Stand-in for the Google Maps SDK (the renderer runs inside Google Play services, which this
 * machine has not got): it keeps what it is given and draws no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public CameraUpdate camera;
    public final List<CircleOptions> circles = new ArrayList<>();
    public final List<PolygonOptions> polygons = new ArrayList<>();

    GoogleMap() {
    }

    /** Moves the camera. */
    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    /**
     * These return nothing; the Maps SDK returns the drawn Circle or Polygon.
     */
    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    public void addPolygon(PolygonOptions options) {
        polygons.add(options);
    }
}
