/*
 * Stand-in for the Baidu map SDK (a renderer this machine has not got): it keeps the status and
 * the overlays it is given and draws no map.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap();
    public boolean paused;
    public boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    /** Destroys the map and its overlays. */
    public void onDestroy() {
        destroyed = true;
        map.overlays.clear();
    }

    /** Pauses. */
    public void onPause() {
        paused = true;
    }

    /** Resumes. */
    public void onResume() {
        paused = false;
    }
}
