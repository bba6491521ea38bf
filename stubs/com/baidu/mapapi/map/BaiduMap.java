/*
 * Stand-in for the Baidu map SDK (a renderer this machine has not got): it keeps the status and
 * the overlays it is given and draws no map.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public int mapType;
    public MapStatus status;
    public final List<OverlayOptions> overlays = new ArrayList<>();

    BaiduMap() {
    }

    /** The map type. */
    public void a(int type) {
        mapType = type;
    }

    /** Moves the map to the status. */
    public void a(MapStatusUpdate update) {
        status = update.status;
    }

    /** Adds a marker, polygon or polyline. */
    public void a(OverlayOptions options) {
        overlays.add(options);
    }
}
