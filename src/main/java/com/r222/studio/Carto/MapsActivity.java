/*
 * Shows a Google map centred on the LAT/LNG extras, with one shape for each radius in metres from
 * the RADIUSES extra. onCreate reads the extras, finds the largest radius, picks the colours and
 * requests the map. When onMapReady supplies the map, drawRadiuses fits the camera to a box around
 * the centre and draws radii up to circleThreshold as circles and larger ones as geodesic polygon
 * rings. offsetLatLng computes every derived point.
 */
package com.r222.studio.Carto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;
import com.quavira.studio.R;

import java.util.ArrayList;
import java.util.List;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap map;

    private LatLng center;
    private int maxRadius = 0;
    /**
     * Must be present in the intent, because onCreate calls size on it without a check.
     */
    private ArrayList<Integer> radiuses;
    /**
     * In metres. Radii up to this value are drawn as filled disks; larger ones become rings
     * circleThreshold wide.
     */
    private int circleThreshold = 1000;
    /**
     * With 10, each ring edge has 360/10 = 36 vertices.
     */
    private int angleStepDegrees = 10;

    private int strokeWidth = 5;
    /**
     * ARGB colours, where the leading byte is the alpha.
     */
    private int strokeColor = 0xbbec7700;
    private int fillColor = 0xaaec7700;

    // Destination point at distance r (metres) and the given bearing (degrees) on a spherical Earth
    static private LatLng offsetLatLng(LatLng center, int r, double angle) {
        double lat1 = Math.toRadians(center.latitude);
        double lng1 = Math.toRadians(center.longitude);
        double brng = Math.toRadians(angle);
        // Spherical destination formula with a mean radius of 6371 km, where r/6371e3 is the
        // angular distance in radians. For example, r = 6371 m gives 0.001 rad, about 0.057°.
        double lat2 = Math.asin(
                Math.sin(lat1)
                        * Math.cos(r / 6371e3)
                        + Math.cos(lat1) * Math.sin(r / 6371e3)
                        * Math.cos(brng));
        double lng2 = lng1
                + Math.atan2(Math.sin(brng) * Math.sin(r / 6371e3)
                * Math.cos(lat1), Math.cos(r / 6371e3) - Math.sin(lat1)
                * Math.sin(lat2));
        // Normalises longitude to [-180, 180). For example, 190 gives (190+540)%360−180 = −170.
        return new LatLng(Math.toDegrees(lat2),
                (Math.toDegrees(lng2) + 540) % 360 - 180);
    }

    /**
     * North and south points use width/2, east and west points use height/2. The builder returns
     * the smallest box that holds all four.
     */
    public static LatLngBounds boundsAround(LatLng center, int width, int height) {
        final LatLng nn = offsetLatLng(center, width / 2, 0.);
        final LatLng ee = offsetLatLng(center, height / 2, 90.);
        final LatLng ss = offsetLatLng(center, width / 2, 180.);
        final LatLng ww = offsetLatLng(center, height / 2, - 90.);

        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(ee);
        builder.include(ww);
        builder.include(nn);
        builder.include(ss);

        return builder.build();
    }

    private void drawRadiuses() {
        LatLngBounds bounds;

        // map is still null during onCreate's call, so only the call from onMapReady draws
        // anything.
        if (map != null) {
            bounds = boundsAround(center, maxRadius, maxRadius);
            Log.d("CARTO", bounds.toString());

            int width  = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // For example, a screen 1080 px wide gives 324 px of padding.
            int padding = (int)(width * 0.30);

            // The overload that takes width and height does not need the map view to be laid out
            // first.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            map.moveCamera(cameraUpdate);

            for (int i = 0; i < radiuses.size(); i++) {
                int r = radiuses.get(i);

                if (r <= circleThreshold) {
                    map.addCircle(new CircleOptions().
                            center(center).
                            radius(r).
                            strokeColor(strokeColor).
                            strokeWidth(strokeWidth).
                            fillColor(fillColor));
                } else {
                    // Large radii are drawn as a ring: an outer polygon with an inner hole
                    int margin = Math.max(circleThreshold / 2, 0);
                    List<LatLng> outer = new ArrayList<>();
                    List<LatLng> inner = new ArrayList<>();

                    // For example, r = 5000 with margin 500 gives an outer edge at 5500 m and an
                    // inner edge at 4500 m, each with 36 points.
                    for (int k = 0; k < 360 / angleStepDegrees; k++) {
                        outer.add(offsetLatLng(center, r + margin, k * angleStepDegrees));
                        inner.add(offsetLatLng(center, r - margin, k * angleStepDegrees));
                    }
                    // The hole removes the inner area, so only the band is filled. geodesic makes
                    // the edges follow great circles.
                    map.addPolygon(new PolygonOptions().
                                       addAll(outer).
                                       addHole(inner).
                                       strokeColor(strokeColor).
                                       strokeWidth(strokeWidth).
                                       geodesic(true).
                                       fillColor(fillColor));
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        drawRadiuses();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        Intent intent = getIntent();
        double latitude = intent.getDoubleExtra("LAT", 0);
        double longitude = intent.getDoubleExtra("LNG", 0);
        intent.getIntExtra("DEBUG_IND", 0);
        radiuses = intent.getIntegerArrayListExtra("RADIUSES");

        // maxRadius starts at 0, so an empty list, or one with only negative values, leaves it at
        // 0.
        for (int i = 0; i < radiuses.size(); i++) {
            maxRadius = Math.max(maxRadius, radiuses.get(i));
        }
        // Several radii overlap, so the lighter alpha of 0x44 lets the lower shapes show through.
        if (1 < radiuses.size()) {
            strokeColor = 0x44ec7700;
            fillColor   = 0x44ec7700;
        }

        center = new LatLng(latitude, longitude);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);

        // The map is still null here, so this call draws nothing; the real drawing happens in
        // onMapReady.
        drawRadiuses();
    }

}
