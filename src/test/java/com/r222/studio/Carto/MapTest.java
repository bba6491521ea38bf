/*
 * Covers the heatmap screens: which map MainActivity opens for the batch selection, which shapes
 * MapsActivity and BaiduMapActivity draw for each distance, and the coordinate, bounds and zoom
 * arithmetic behind them. A map screen starts either from the intent MainActivity produced, read
 * through nextScreen, or from one built by heatmap with a centre and radiuses in metres. The map
 * objects here expose what was drawn as fields (circles, polygons, overlays, camera, status),
 * which the assertions read directly.
 */
package com.r222.studio.Carto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.quavira.studio.AppTest;
import com.quavira.studio.MainActivity;
import com.quavira.studio.R;
import com.quavira.studio.SearchRange;

import io.apptik.widget.MultiSlider;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class MapTest extends AppTest {

    private static BaiduMap baiduMap(Intent intent) {
        BaiduMapActivity screen = Robolectric.buildActivity(BaiduMapActivity.class, intent).setup().get();
        // setup runs the activity through resume, so the shapes are drawn by the time the map is
        // read.
        return ((MapView) screen.findViewById(R.id.map_view)).getMap();
    }

    private static Intent heatmap(double lat, double lng, Integer... radiuses) {
        // LAT and LNG carry the centre; RADIUSES carries one distance per match, in metres.
        return new Intent().putExtra("LAT", lat).putExtra("LNG", lng)
                .putIntegerArrayListExtra("RADIUSES", new ArrayList<>(List.of(radiuses)));
    }

    private static long count(BaiduMap map, Class<? extends OverlayOptions> type) {
        return map.overlays.stream().filter(type::isInstance).count();
    }

    @Test
    public void googleMapGetsACircleForEachNearMatchAndARingForEachFarOne() throws Exception {
        MainActivity main = batchScreen();
        shadowOf(main).clickMenuItem(R.id.menu_map_google);
        ((MultiSlider) main.findViewById(R.id.DistanceSeekBar)).getThumb(1).setValue(10);
        main.findViewById(R.id.ExtraHeatmapButton).performClick();
        Intent intent = nextScreen(main);
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());

        MapsActivity screen = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        // A one-element array lets the callback lambda hand the map out.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        // Idling the main looper runs the getMapAsync callback.
        shadowOf(Looper.getMainLooper()).idle();
        // One of the three is drawn as a filled 500 m circle, the other two as 36-point rings with
        // one hole each.
        assertEquals(1, map[0].circles.size());
        assertEquals(500, map[0].circles.get(0).radius, 1);
        assertEquals(2, map[0].polygons.size());
        assertEquals(36, map[0].polygons.get(0).points.size());
        assertEquals(1, map[0].polygons.get(0).holes.size());
        LatLngBounds bounds = map[0].camera.bounds;
        // The camera bounds are centred on the latitude of the centre, 48.8566.
        assertEquals(48.8566, (bounds.southwest.latitude + bounds.northeast.latitude) / 2, 1e-6);
    }

    @Test
    public void baiduMapGetsTheConvertedCentreTheMarkerAndAShapeForEachMatch() throws Exception {
        MainActivity main = batchScreen();
        shadowOf(main).clickMenuItem(R.id.menu_map_baidu);
        main.findViewById(R.id.ExtraHeatmapButton).performClick();
        Intent intent = nextScreen(main);
        assertEquals(BaiduMapActivity.class.getName(), intent.getComponent().getClassName());

        BaiduMap map = baiduMap(intent);
        // wgs84ToBd09 takes longitude then latitude and returns them in that order, so index 1
        // holds the latitude.
        double[] centre = CoordinateConverter.wgs84ToBd09(2.3522, 48.8566);
        assertEquals(centre[1], map.status.target.latitude, 1e-9);
        assertEquals(centre[0], map.status.target.longitude, 1e-9);
        // The marker is the first overlay drawn.
        MarkerOptions marker = (MarkerOptions) map.overlays.get(0);
        assertEquals(R.drawable.ic_action_name_32, marker.icon.resourceId);
        // One filled circle for the match within 1000 m; an arc of 36 pieces for each of the others.
        assertEquals(1, count(map, PolygonOptions.class));
        assertEquals(5 * 36, count(map, PolylineOptions.class));
    }

    @Test
    public void automaticLooksTheCountryUpOnceAndKeepsTheAnswer() throws Exception {
        MainActivity main = batchScreen();
        // No map was chosen in the menu, so the first tap starts the country lookup and opens
        // nothing yet.
        main.findViewById(R.id.ExtraHeatmapButton).performClick();
        assertNull(nextScreen(main));
        // The stand-in places this machine in China.
        Intent[] opened = new Intent[1];
        await(() -> (opened[0] = nextScreen(main)) != null);
        assertEquals(BaiduMapActivity.class.getName(), opened[0].getComponent().getClassName());

        // The answer is kept, so the second tap opens the Baidu map at once.
        main.findViewById(R.id.ExtraHeatmapButton).performClick();
        assertEquals(BaiduMapActivity.class.getName(), nextScreen(main).getComponent().getClassName());

        // The lookup would now answer FR, yet after a restart Baidu still opens at once, so the
        // kept answer outlives the screen.
        service.countries.put("127.0.0.1", "FR");
        MainActivity again = restart();
        again.onHeatmap(new SearchRange());
        assertEquals(BaiduMapActivity.class.getName(), nextScreen(again).getComponent().getClassName());
    }

    @Test
    public void automaticOpensAMapAlsoWhenTheLookupFails() throws Exception {
        MainActivity main = batchScreen();
        // With the service stopped the lookup fails, and the Google map opens instead.
        service.stop();
        main.findViewById(R.id.ExtraHeatmapButton).performClick();
        Intent[] opened = new Intent[1];
        await(() -> (opened[0] = nextScreen(main)) != null);
        assertEquals(MapsActivity.class.getName(), opened[0].getComponent().getClassName());
    }

    @Test
    public void converterShiftsOnlyInsideChinaThenAlwaysToBaidu() {
        double[] paris = CoordinateConverter.wgs84ToGcj02(2.3522, 48.8566);
        // Outside China the point comes back exactly unchanged.
        assertEquals(2.3522, paris[0], 0);
        assertEquals(48.8566, paris[1], 0);

        double[] beijing = CoordinateConverter.wgs84ToGcj02(116.397, 39.909);
        // Inside China the shift is more than 1e-4 degrees but less than 0.01.
        assertNotEquals(116.397, beijing[0], 1e-4);
        assertEquals(116.397, beijing[0], 0.01);
        assertEquals(39.909, beijing[1], 0.01);

        double[] baidu = CoordinateConverter.wgs84ToBd09(116.397, 39.909);
        // The Baidu step adds about 0.0065 to longitude and 0.006 to latitude on top of the
        // shifted point.
        assertEquals(beijing[0] + 0.0065, baidu[0], 0.001);
        assertEquals(beijing[1] + 0.006, baidu[1], 0.001);
    }

    @Test
    public void ringsAcrossTheAntimeridianAreSplitThere() {
        // A 50 km ring around longitude 179.99 crosses the antimeridian.
        BaiduMap map = baiduMap(heatmap(0, 179.99, 50000));
        boolean east = false;
        boolean west = false;
        for (OverlayOptions shape : map.overlays) {
            List<LatLng> points = shape instanceof PolygonOptions ? ((PolygonOptions) shape).points
                    : shape instanceof PolylineOptions ? ((PolylineOptions) shape).points : List.of();
            for (int i = 1; i < points.size(); i++) {
                // No step between neighbouring points may jump 180 degrees or more, as it would if
                // the ring were drawn straight across.
                assertTrue(Math.abs(points.get(i).longitude - points.get(i - 1).longitude) < 180);
            }
            for (LatLng point : points) {
                east |= point.longitude > 179.99999;
                west |= point.longitude < -179.99999;
            }
        }
        // Points at both +180 and -180 show the ring was cut at the line into an east and a west
        // part.
        assertTrue(east && west);
    }

    @Test
    public void zoomFitsTheLargestRadius() {
        // 3000 m fits zoom 14; with 300 and 100 the larger, 300, decides zoom 17; 10,000,000 m
        // stops at 0.
        assertEquals(14, baiduMap(heatmap(48.8566, 2.3522, 3000)).status.zoom, 0);
        assertEquals(17, baiduMap(heatmap(48.8566, 2.3522, 300, 100)).status.zoom, 0);
        assertEquals(0, baiduMap(heatmap(48.8566, 2.3522, 10000000)).status.zoom, 0);
    }

    @Test
    public void boundsAroundSpanHalfTheSizeEachWay() {
        // A 2000 m height and 4000 m width around 0,0 spread 1000 m and 2000 m each way, at 111195
        // m per degree on both axes at the equator.
        LatLngBounds bounds = MapsActivity.boundsAround(new com.google.android.gms.maps.model.LatLng(0, 0), 2000, 4000);
        assertEquals(-1000 / 111195.0, bounds.southwest.latitude, 1e-5);
        assertEquals(1000 / 111195.0, bounds.northeast.latitude, 1e-5);
        assertEquals(-2000 / 111195.0, bounds.southwest.longitude, 1e-5);
        assertEquals(2000 / 111195.0, bounds.northeast.longitude, 1e-5);
    }
}
