/*
 * Stand-in for the Baidu map SDK (a renderer this machine has not got): it keeps the status and
 * the overlays it is given and draws no map.
 */
package com.baidu.mapapi.map;

public class MapStatusUpdateFactory {
    /** Moves to the given status. */
    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status);
    }
}
