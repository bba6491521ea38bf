/*
 * Stand-in for the Baidu map SDK (a renderer this machine has not got): it keeps the status and
 * the overlays it is given and draws no map.
 */
package com.baidu.mapapi.map;

/** What BaiduMap.addOverlay adds: a marker, polygon or polyline. */
public abstract class OverlayOptions {
}
