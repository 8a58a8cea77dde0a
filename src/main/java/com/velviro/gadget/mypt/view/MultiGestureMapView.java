package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.google.android.maps.MapView;

/**
 * A map view that also zooms with two fingers: at the end of a pinch the zoom level moves by one
 * level for each doubling (or halving) of the distance between the fingers.
 */
public class MultiGestureMapView extends MapView {

    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;

    public MultiGestureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scale = 1f;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale *= detector.getScaleFactor();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                int levels = Math.round((float) (Math.log(scale) / Math.log(2)));
                if (levels != 0) {
                    getController().setZoom(getZoomLevel() + levels);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (scaleDetector.isInProgress() || event.getPointerCount() > 1) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
