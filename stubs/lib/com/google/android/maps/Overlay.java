package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which is not served here:
 * something drawn over the map. The MapView stand-in draws its overlays in order and offers a
 * tap to them from the top one down.
 */
public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
