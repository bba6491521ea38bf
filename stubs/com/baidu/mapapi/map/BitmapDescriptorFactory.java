/*
 * Stand-in for the Baidu map SDK (a renderer this machine has not got): it keeps the status and
 * the overlays it is given and draws no map.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
    /** An image from a drawable resource. */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
