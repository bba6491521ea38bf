/*
 * Stand-in for the Baidu map SDK (a renderer this machine has not got): it keeps the status and
 * the overlays it is given and draws no map.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
    public LatLng position;
    public int zIndex;
    public BitmapDescriptor icon;
    /**
     * Anchors start at 0 here; the Baidu SDK defaults to 0.5 and 1, the icon's bottom centre.
     */
    public float anchorX;
    public float anchorY;
    public boolean draggable;

    /** The position. */
    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** The z index. */
    public MarkerOptions zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    /** The icon. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** The icon's anchor, as fractions of its width and height. */
    public MarkerOptions anchor(float x, float y) {
        anchorX = x;
        anchorY = y;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
