package com.velviro.gadget.mypt.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.Item;

/**
 * The items of a map screen as pins at their locations; the selected item's pin is drawn on top
 * in its own look. A tap on a pin selects its item and tells the listener.
 */
public class ItemOverlay extends Overlay {

    /** How far from a pin (in dp) a tap still hits it. */
    private static final int TOUCH_RADIUS_DP = 24;

    private final Drawable pin;
    private final Drawable selectedPin;
    private final float density;
    private OverlayListener listener;
    private int[] indexes;
    private Item[] items;
    private String selectedId;

    public ItemOverlay(Context context) {
        this.pin = context.getResources().getDrawable(R.drawable.ic_pin_on_map_normal, null);
        this.selectedPin = context.getResources().getDrawable(R.drawable.ic_pin_on_map_selected, null);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public void setListener(OverlayListener listener) {
        this.listener = listener;
    }

    /**
     * @param indexes the items' indexes in their group, or null when they are the positions in
     *            items
     */
    public void setItems(int[] indexes, Item[] items) {
        this.indexes = indexes;
        this.items = items;
    }

    public void clearItems() {
        this.indexes = null;
        this.items = null;
    }

    /**
     * The id of the item whose pin is shown as selected, or null for none.
     */
    public void setSelectedId(String id) {
        this.selectedId = id;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || items == null) {
            return;
        }
        Point point = new Point();
        Item selected = null;
        for (Item item : items) {
            GeoPoint location = item == null ? null : item.getGeoPoint();
            if (location == null) {
                continue;
            }
            if (item.getId().equals(selectedId)) {
                selected = item;
                continue;
            }
            drawPin(canvas, pin, mapView.getProjection().toPixels(location, point));
        }
        if (selected != null) {
            drawPin(canvas, selectedPin, mapView.getProjection().toPixels(selected.getGeoPoint(), point));
        }
    }

    /**
     * A pin stands on its point: its bottom centre is the item's location.
     */
    private static void drawPin(Canvas canvas, Drawable drawable, Point at) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        drawable.setBounds(at.x - w / 2, at.y - h, at.x + w / 2, at.y);
        drawable.draw(canvas);
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        if (items == null || listener == null) {
            return false;
        }
        Point tap = mapView.getProjection().toPixels(p, null);
        Point point = new Point();
        float radius = TOUCH_RADIUS_DP * density;
        int hit = -1;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < items.length; i++) {
            GeoPoint location = items[i] == null ? null : items[i].getGeoPoint();
            if (location == null) {
                continue;
            }
            mapView.getProjection().toPixels(location, point);
            // the pin's middle is half its height above its point
            double d = Math.hypot(point.x - tap.x, point.y - pin.getIntrinsicHeight() / 2.0 - tap.y);
            if (d <= radius && d < best) {
                best = d;
                hit = i;
            }
        }
        if (hit == -1) {
            return false;
        }
        selectedId = items[hit].getId();
        listener.onSelectionChanged(this, indexes != null ? indexes[hit] : hit, selectedId);
        return true;
    }
}
