/*
 * Stand-in for the Baidu map SDK (a renderer this machine has not got): it keeps the status and
 * the overlays it is given and draws no map.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public int mapType;
    public MapStatus status;
    public final List<OverlayOptions> overlays = new ArrayList<>();

    BaiduMap() {
    }

    /** The map type. */
    public void setMapType(int type) {
        mapType = type;
    }

    /** Moves the map to the status. */
    public void setMapStatus(MapStatusUpdate update) {
        status = update.status;
    }

    /** Adds a marker, polygon or polyline. */
    public void addOverlay(OverlayOptions options) {
        // Returns nothing, unlike the Baidu SDK, which returns the drawn Overlay.
        overlays.add(options);
    }
}
