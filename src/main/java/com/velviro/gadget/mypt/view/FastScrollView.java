package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Fast scroll overlay of a SectionListView. It covers the whole list and draws a thumb at its
 * right edge, placed by setScrollFraction. Dragging the thumb asks the SectionLabelProvider for
 * the label at the new fraction (the provider scrolls the list) and shows that label beside the
 * thumb. Touches that miss the thumb pass through to the list. The thumb hides itself when the
 * list has been still for a while.
 */
public class FastScrollView extends FastScrollThumbView {

    /**
     * Gives the label for a fraction of the content (0 top, 1 bottom) and scrolls there.
     */
    public interface SectionLabelProvider {

        String getSectionLabel(FastScrollView view, float fraction);
    }

    public interface ScrollListener {

        void onScrollStart(FastScrollView view);

        void onScrollEnd(FastScrollView view);
    }

    private SectionLabelProvider callback;
    private ScrollListener listener;

    private boolean thumbVisible;
    private boolean dragging;
    private String label;

    private final Runnable hideThumb = new Runnable() {
        @Override
        public void run() {
            if (!dragging) {
                thumbVisible = false;
                invalidate();
            }
        }
    };

    public FastScrollView(Context context) {
        this(context, null);
    }

    public FastScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(SectionLabelProvider callback) {
        this.callback = callback;
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the thumb to the list's scroll position and shows it until the list rests again.
     * While the thumb is being dragged it follows the finger instead.
     */
    public void setScrollFraction(float fraction) {
        if (dragging) {
            return;
        }
        this.fraction = clamp(fraction);
        showThumb();
    }

    /**
     * Reads the label again, for example after the sort changed.
     */
    public void refresh() {
        if (dragging && callback != null) {
            label = callback.getSectionLabel(this, fraction);
        }
        invalidate();
    }

    private void showThumb() {
        thumbVisible = true;
        removeCallbacks(hideThumb);
        postDelayed(hideThumb, HIDE_DELAY_MS);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!thumbVisible || !isOnThumb(event.getX(), event.getY())) {
                    return false;
                }
                dragging = true;
                removeCallbacks(hideThumb);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onScrollStart(this);
                }
                dragTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    dragTo(event.getY());
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    label = null;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    if (listener != null) {
                        listener.onScrollEnd(this);
                    }
                    showThumb();
                    return true;
                }
                return false;
            default:
                return dragging;
        }
    }

    private void dragTo(float y) {
        fraction = fractionAt(y);
        label = callback != null ? callback.getSectionLabel(this, fraction) : null;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(hideThumb);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (thumbVisible || dragging) {
            drawThumb(canvas, dragging ? label : null);
        }
    }
}
