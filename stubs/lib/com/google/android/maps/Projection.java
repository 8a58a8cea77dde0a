package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which is not served here:
 * turns points into screen pixels of the MapView and back, in the Mercator projection of a map
 * of 256-pixel tiles at the view's zoom level, centred on the view's centre.
 */
public class Projection {

    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        double size = worldSize();
        GeoPoint center = mapView.getMapCenter();
        double dx = worldX(in.getLongitudeE6(), size) - worldX(center.getLongitudeE6(), size);
        double dy = worldY(in.getLatitudeE6(), size) - worldY(center.getLatitudeE6(), size);
        out.set((int) Math.round(mapView.getWidth() / 2.0 + dx), (int) Math.round(mapView.getHeight() / 2.0 + dy));
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        double size = worldSize();
        GeoPoint center = mapView.getMapCenter();
        double wx = worldX(center.getLongitudeE6(), size) + x - mapView.getWidth() / 2.0;
        double wy = worldY(center.getLatitudeE6(), size) + y - mapView.getHeight() / 2.0;
        double lng = wx / size * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
    }

    private double worldSize() {
        return 256.0 * Math.pow(2, mapView.getZoomLevel());
    }

    private static double worldX(int longitudeE6, double size) {
        return (longitudeE6 / 1E6 + 180.0) / 360.0 * size;
    }

    private static double worldY(int latitudeE6, double size) {
        double sin = Math.sin(Math.toRadians(latitudeE6 / 1E6));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
    }
}
