/*
 * Shows a Baidu map centred on a position passed in the intent and draws one shape per radius in
 * the RADIUSES list: radii up to maxRadius become filled polygons, larger ones a ring band with
 * outlines or, with several radii, a single outline. Each circle point comes from
 * destinationPoint, which walks a great-circle distance along a bearing, and crossesAntimeridian
 * decides where lines and ring sectors are split at longitude 180 so they do not stretch across
 * the whole map. onCreate does everything in one pass: read the extras, convert the centre to
 * Baidu coordinates, pick a zoom from radiusSteps, add the marker, then add the overlays. The
 * lifecycle overrides forward to the MapView.
 */
package com.r222.studio.Carto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.quavira.studio.R;

import java.util.ArrayList;
import java.util.List;

public class BaiduMapActivity extends AppCompatActivity {
    private MapView mapView;
    private BaiduMap baiduMap;

    // ------------------------
    // Adjust tuning parameters
    // ------------------------

    // Largest radius drawn as a filled circle; larger radii are drawn as rings
    private int maxRadius = 1000;

    // Number of edges = 360 / angleStep
    private int angleStep = 10;

    // Boundary line width
    private int lineWidth = 5;

    // Line Color
    private int lineColor = 0xbbec7700;

    // Filling color
    private int fillColor = 0xaaec7700;

    // Longitude shrink amount when split polygon happens at +-180 longitude boundary
    private double epsilon = 0.000001;

    // Latitude and longitude limits for drawn points
    private final int maxLatitude = 75;
    private final int maxLongitude = 180;


    /**
     * Ascending distances in meters used only to pick the zoom level; each adjacent pair gives a
     * midpoint that onCreate compares against.
     */
    private final double[] radiusSteps = {5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 25000, 50000, 100000, 200000, 500000, 1000000};
    /**
     * Set in onCreate when more than one radius is given; it dims the colours, suppresses the
     * filled ring sectors and reduces each large radius to a single arc.
     */
    private boolean hasMultipleRadii = false;


    /**
     * Spherical destination formula on a 6371000 m Earth radius: from center, travel radius meters
     * along bearing degree, where 0 is north and negative values turn west, and return the point
     * reached.
     */
    private static LatLng destinationPoint(LatLng center, int radius, double degree) {

        double originLat = Math.toRadians(center.latitude);
        double originLng = Math.toRadians(center.longitude);

        double angle = Math.toRadians(degree);

        double destLat = Math.asin(Math.sin(originLat) * Math.cos(radius / 6371000.0)
                + Math.cos(originLat) * Math.sin(radius / 6371000.0) * Math.cos(angle));
        double destLng = originLng + Math.atan2(Math.sin(angle) * Math.sin(radius / 6371000.0) * Math.cos(originLat),
                Math.cos(radius / 6371000.0) - Math.sin(originLat) * Math.sin(destLat));

        // Wraps longitude into [-180, 180): 190 becomes (190 + 540) % 360 - 180 = -170, and -190
        // becomes 170.
        return new LatLng(Math.toDegrees(destLat), (Math.toDegrees(destLng) + 540.0) % 360.0 - 180.0);
    }

    // True when the shorter way between the two points crosses the 180/-180 longitude
    private static Boolean crossesAntimeridian(LatLng p1, LatLng p2) {
        // Compares the direct longitude gap with the gap going round through ±180: for 170 and
        // -170 the direct gap is 340 and the wrap gap (-170 + 180) + (180 - 170) is 20, so the
        // pair crosses. Latitude plays no part.
        if (Math.max(p1.longitude, p2.longitude) - Math.min(p1.longitude, p2.longitude) >
                Math.min(p1.longitude, p2.longitude) - -180 + 180 - Math.max(p1.longitude, p2.longitude)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Outlines a circle as 360 / angleStep separate two-point polylines, 36 with the default step
     * of 10, skipping any segment with an endpoint outside the longitude and latitude limits.
     */
    private void drawCircleArcs(LatLng center, int radius, int angleStep) {
        LatLng leftPoint;
        LatLng rightPoint;

        // Draw circular inner and outer boundary arcs
        for (int j = 0; j < 360 / angleStep; j++) {
            List<LatLng> polyPter = new ArrayList<>();
            leftPoint = destinationPoint(center, radius, -j * angleStep);
            rightPoint = destinationPoint(center, radius, -(j + 1) * angleStep);

            // Ensure the coordinates are within [-180, +180] x [-75, 75]. Point not in this range should be skipped
            if (-180 < leftPoint.longitude && leftPoint.longitude < 180 && -180 < rightPoint.longitude &&
                    rightPoint.longitude < 180 && -maxLatitude < leftPoint.latitude && leftPoint.latitude < maxLatitude &&
                    -maxLatitude < rightPoint.latitude && rightPoint.latitude < maxLatitude) {
                if (!crossesAntimeridian(leftPoint, rightPoint)) {
                    polyPter.add(leftPoint);
                    polyPter.add(rightPoint);

                    // An overlay the SDK rejects is logged and skipped, so the remaining segments
                    // still draw.
                    try {
                        baiduMap.addOverlay(new PolylineOptions().width(lineWidth).color(lineColor).points(polyPter));
                    } catch (IllegalArgumentException e) {
                        Log.e("IllegalArgumentEx", e.getLocalizedMessage());
                    }
                } else {
                    // Separate the line segment at the 180/-180 longitude

                    // Need to de-interleave the two points

                    LatLng rPoint;
                    LatLng lPoint;
                    // rPoint is the endpoint with the larger longitude, near +180, and lPoint the
                    // one near -180.
                    if (leftPoint.longitude < rightPoint.longitude) {
                        rPoint = rightPoint;
                        lPoint = leftPoint;
                    } else {
                        rPoint = leftPoint;
                        lPoint = rightPoint;
                    }

                    // Compute ratio between the point that is far to the east, and the point that is far to the west
                    double ratio = (lPoint.latitude - rPoint.latitude) / (lPoint.longitude + 360.0 - rPoint.longitude);

                    // Compute intersection with the bounding box for the eastside
                    double crossingLatitude = ratio * 180.0 + (rPoint.latitude - rPoint.longitude * ratio);

                    // Compute the intersection east and west boundaries, then draw the segment
                    LatLng intersect1 = new LatLng(crossingLatitude, 180.0 - epsilon);
                    LatLng intersect2 = new LatLng(crossingLatitude, -180.0 + epsilon);

                    // Draw the part on each side of the boundary separately
                    polyPter = new ArrayList<>();
                    polyPter.add(rPoint);
                    polyPter.add(intersect1);

                    try {
                        baiduMap.addOverlay(new PolylineOptions().width(lineWidth).color(lineColor).points(polyPter));
                    } catch (IllegalArgumentException e) {
                        Log.e("IllegalArgumentEx", e.getLocalizedMessage());
                    }

                    polyPter = new ArrayList<>();
                    polyPter.add(intersect2);
                    polyPter.add(lPoint);

                    try {
                        baiduMap.addOverlay(new PolylineOptions().width(lineWidth).color(lineColor).points(polyPter));
                    } catch (IllegalArgumentException e) {
                        Log.e("IllegalArgumentEx", e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent receivedIntent = getIntent();

        // LAT and LNG are WGS84 degrees defaulting to 0; RADIUSES must be present, as the loops
        // below read its size.
        double lat_initial = receivedIntent.getDoubleExtra("LAT", 0.0);
        double lng_initial = receivedIntent.getDoubleExtra("LNG", 0.0);

        // Debug indicator
        receivedIntent.getIntExtra("DEBUG_IND", 0);
        ArrayList<Integer> radiuses = receivedIntent.getIntegerArrayListExtra("RADIUSES");

        // This local shadows the maxRadius field: it holds the largest requested radius and only
        // drives the zoom, while this.maxRadius (1000) still decides below which radii are filled.
        int maxRadius = 0;
        for (int i = 0; i < radiuses.size(); i++) {
            maxRadius = Math.max(maxRadius, radiuses.get(i));
        }

        // With several radii, line and fill alpha drop to 0x44 so overlapping circles show through
        // each other.
        if (1 < radiuses.size()) {
            lineColor = 0x44ec7700;
            fillColor = 0x44ec7700;
            hasMultipleRadii = true;
        }

        // Convert the WGS84 coordinates to Baidu Map coordinates
        double[] bd_coord = CoordinateConverter.wgs84ToBd09(lng_initial, lat_initial);
        // The converter is called with longitude first, and its result is read with index 1 as
        // latitude and index 0 as longitude.
        LatLng center = new LatLng(bd_coord[1], bd_coord[0]);

        setContentView(R.layout.activity_baidu_map);
        mapView = findViewById(R.id.map_view);
        baiduMap = mapView.getMap();

        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

        int zoomLevel = 0;

        // Pick the zoom level so that the largest circle still fits
        double visibleRadius = maxRadius / 3.0;

        // m scans radiusSteps for the first step whose midpoint with the previous step (0 before
        // the first) exceeds visibleRadius, and ends one past it. Example: a 3000 m largest radius
        // gives visibleRadius 1000; step 2000 is the first match (midpoint 1500), m ends at 9 and
        // the zoom is 21 - 7 = 14.
        int m = 0;
        int k = 0;
        do {
            double lowerBound = 0;
            if (m != 0) {
                lowerBound = radiusSteps[m - 1];
            }
            boolean condition = visibleRadius < (lowerBound + (radiusSteps[m] - lowerBound) / 2.0);
            if (condition) {
                k = 1;
            }
            m++;
        } while (k == 0 && m + 1 < radiusSteps.length);
        // Only indices 0 to 16 are tested; if none matches, zoomLevel stays 0. Small radii are
        // capped: radius 6 matches at index 0, m is 1, and 21 - (1 - 2) = 22 becomes 21.
        if (k != 0) {
            zoomLevel = Math.max(0, Math.min(21 - (m - 2), 21));
        }

        MapStatus.Builder builder = new MapStatus.Builder();

        builder.target(center).zoom(zoomLevel);
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

        // Render the center marker
        BitmapDescriptor locationIcon = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_action_name_32);

        // Anchored at the icon's centre so the icon sits exactly on the position.
        MarkerOptions markerOpt = new MarkerOptions()
                .position(center)
                .zIndex(7)
                .icon(locationIcon)
                .anchor(0.5f, 0.5f)
                .draggable(false);

        baiduMap.addOverlay(markerOpt);

        for (int r = 0; r < radiuses.size(); r++) { // Iterate over distinct radius
            List<LatLng> pter = new ArrayList<>();

            int radius = radiuses.get(r);

            // Radii up to 1000 m become one filled polygon of 360 / angleStep vertices, walked
            // from north through west.
            if (radius <= this.maxRadius) {
                for (int i = 0; i < 360 / angleStep; i++) {
                    LatLng leftPoint = destinationPoint(center, radius, -i * angleStep);
                    pter.add(leftPoint);
                }
                baiduMap.addOverlay(new PolygonOptions().points(pter).stroke(new Stroke(lineWidth, lineColor)).fillColor(fillColor));
            } else {
                // Draw a circular ring
                LatLng leftPoint;
                LatLng rightPoint;
                // The ring band spans radius ± offset, 500 m on each side with the default
                // maxRadius, so a 5000 m radius covers 4500 to 5500 m.
                int offset = Math.max(this.maxRadius / 2, 0);

                // The band is built as one four-corner sector per step, outer edge first and inner
                // edge reversed, and only when a single radius was given.
                for (int j = 0; j < 360 / angleStep && !hasMultipleRadii; j++) {
                    List<LatLng> polyPter = new ArrayList<>();

                    leftPoint = destinationPoint(center, radius + offset, -j * angleStep);
                    polyPter.add(leftPoint);

                    rightPoint = destinationPoint(center, radius + offset, -(j + 1) * angleStep);
                    polyPter.add(rightPoint);

                    rightPoint = destinationPoint(center, radius - offset, -(j + 1) * angleStep);
                    polyPter.add(rightPoint);

                    leftPoint = destinationPoint(center, radius - offset, -j * angleStep);
                    polyPter.add(leftPoint);

                    // Make sure vertices are well within the viewable range
                    boolean withinBound = true;
                    // A sector with any corner outside ±180 longitude or ±75 latitude is dropped
                    // entirely.
                    for (int t = 0; t < polyPter.size(); t++) {
                        if (180 < polyPter.get(t).longitude || polyPter.get(t).longitude < -180
                                || maxLatitude < polyPter.get(t).latitude || polyPter.get(t).latitude < -maxLatitude) {
                            withinBound = false;
                        }
                    }

                    if (withinBound) {
                        // Insert the intersections with the 180/-180 longitude between vertices crossing it
                        List<LatLng> splitPter = new ArrayList<>();
                        // splitPter repeats the corners in order, inserting the two ±180
                        // intersection points between every consecutive pair that crosses the
                        // antimeridian, including the closing edge from the last corner back to
                        // the first; the first corner is not appended again at the end.
                        splitPter.add(polyPter.get(0));
                        for (int t = 0; t < polyPter.size(); t++) {
                            LatLng current = polyPter.get(t);
                            LatLng next;
                            if (t + 1 < polyPter.size()) {
                                next = polyPter.get(t + 1);
                            } else {
                                next = polyPter.get(0);
                            }

                            if (crossesAntimeridian(current, next)) {
                                LatLng rPoint;
                                LatLng lPoint;
                                if (current.longitude < next.longitude) {
                                    rPoint = next;
                                    lPoint = current;
                                } else {
                                    rPoint = current;
                                    lPoint = next;
                                }

                                double ratio = (lPoint.latitude - rPoint.latitude) / (lPoint.longitude + 360.0 - rPoint.longitude);
                                double crossingLatitude = ratio * 180.0 + (rPoint.latitude - rPoint.longitude * ratio);

                                LatLng intersect1 = new LatLng(crossingLatitude, 180.0 - epsilon);
                                LatLng intersect2 = new LatLng(crossingLatitude, -180.0 + epsilon);

                                // Add the intersection on the side of the current vertex first
                                if (Math.abs(intersect1.longitude - current.longitude) < Math.abs(intersect2.longitude - current.longitude)) {
                                    splitPter.add(intersect1);
                                    splitPter.add(intersect2);
                                } else {
                                    splitPter.add(intersect2);
                                    splitPter.add(intersect1);
                                }
                            }

                            if (t + 1 < polyPter.size()) {
                                splitPter.add(next);
                            }
                        }

                        // Render Circular Ring as up to two polygons, one on each side of the boundary
                        int polygonCount = 0;
                        int startIdx = 0;
                        int lastIdx;

                        do {
                            List<LatLng> nonSelfIntPter = new ArrayList<>();
                            // Starting index of this segment
                            nonSelfIntPter.add(splitPter.get(startIdx));

                            boolean reachedEnd = false;
                            lastIdx = startIdx;
                            while (startIdx < splitPter.size() - 1 && !reachedEnd) {
                                boolean found = false;
                                for (int n = startIdx + 1; n < splitPter.size() && !found; n++) {
                                    if (!crossesAntimeridian(splitPter.get(startIdx), splitPter.get(n))) {
                                        nonSelfIntPter.add(splitPter.get(n));
                                        found = true;
                                        startIdx = n; // Fast-forward to next segment starting point
                                    } else {
                                        // Mark the segment to be handled later on
                                        if (lastIdx == 0) {
                                            lastIdx = n;
                                        }

                                        if (n == splitPter.size() - 1) {
                                            reachedEnd = true;
                                        }
                                    }
                                }
                            }

                            // Render Composite Polygon
                            try {
                                // The sector is filled with lineColor and has no stroke; its edges
                                // come from the arcs drawn below.
                                baiduMap.addOverlay(new PolygonOptions().points(nonSelfIntPter).fillColor(lineColor));
                            } catch (IllegalArgumentException e) {
                                Log.e("IllegalArgumentEx", e.getLocalizedMessage());
                            }

                            polygonCount++;
                            startIdx = lastIdx;
                        } while (lastIdx != 0 && polygonCount < 2);
                    }
                }

                // A single radius gets both band edges outlined; several radii get only the arc at
                // the radius itself, since no band was filled.
                if (!hasMultipleRadii) {
                    // Draw inner and outer arcs
                    drawCircleArcs(center, radius - offset, angleStep);
                    drawCircleArcs(center, radius + offset, angleStep);
                } else {
                    drawCircleArcs(center, radius, angleStep);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Baidu MapView is told of each destroy, pause and resume so it follows the activity's
        // lifecycle.
        mapView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }
}
