/*
 * Centre and zoom live here; the controller and projection read and write them through this view,
 * and each change calls invalidate so the overlays are drawn again.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which is not served here:
 * a plain view that keeps the map's centre, zoom level and overlays, draws the overlays (no map
 * tiles) and hands a tap to them. Zoom levels run from 1 to 21, as the add-on's.
 */
public class MapView extends ViewGroup {

    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private final List<Overlay> overlays = new ArrayList<>();
    private final GestureDetector tapDetector;
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = MIN_ZOOM;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                GeoPoint point = projection.fromPixels((int) e.getX(), (int) e.getY());
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    if (overlays.get(i).onTap(point, MapView.this)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    void setMapCenter(GeoPoint point) {
        center = point;
        invalidate();
    }

    int setZoomLevel(int level) {
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        invalidate();
        return zoomLevel;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : new ArrayList<>(overlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only single taps are acted on and every event is consumed; a drag does not move the
        // centre here, unlike the add-on's MapView, which pans with the finger.
        tapDetector.onTouchEvent(event);
        return true;
    }
}
