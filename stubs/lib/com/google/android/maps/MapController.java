package com.google.android.maps;

/**
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which is not served here:
 * moves the centre and zoom of its MapView (at once; nothing is animated).
 */
public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Sets the zoom level (kept within the map's levels) and returns the level set.
     */
    public int setZoom(int zoomLevel) {
        return mapView.setZoomLevel(zoomLevel);
    }

    public void setCenter(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    public void animateTo(GeoPoint point) {
        mapView.setMapCenter(point);
    }
}
