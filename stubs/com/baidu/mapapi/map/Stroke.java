/*
 * Stand-in for the Baidu map SDK (a renderer this machine has not got): it keeps the status and
 * the overlays it is given and draws no map.
 */
package com.baidu.mapapi.map;

public class Stroke {
    public final int width;
    public final int color;

    public Stroke(int width, int color) {
        this.width = width;
        this.color = color;
    }
}
