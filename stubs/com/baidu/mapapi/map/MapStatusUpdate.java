/*
 * Stand-in for the Baidu map SDK (a renderer this machine has not got): it keeps the status and
 * the overlays it is given and draws no map.
 */
package com.baidu.mapapi.map;

public class MapStatusUpdate {
    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
