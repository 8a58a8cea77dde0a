/*
 * Touch events on the grid pass through onTouch. Until a drag starts, they go only to a
 * GestureDetector, whose long press calls startDrag. startDrag records fromPosition, asks the
 * listener for the image and puts a translucent copy into the grid's overlay. From then on onTouch
 * consumes every event: it moves the copy with the finger, scrolls near the edges, and on release
 * resolves toPosition through positionAt before calling the listener. Both positions can be read
 * through the getters during the listener calls and return to INVALID_POSITION afterwards.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Drag-to-reorder for a grid of images. A long press on a cell asks the listener for the cell's
 * image; a copy of it then follows the finger over the grid (drawn in the grid's overlay). On
 * release over another cell the listener hears onTransitionEnded with both positions, otherwise
 * onTransitionCancelled. Near the top or bottom edge the grid scrolls along.
 */
public class ItemTransitionHelper implements View.OnTouchListener {

    private final GridView gridView;
    private final TransitionListener listener;
    private final GestureDetector gestureDetector;
    /**
     * Height in pixels (48dp) of the bands at the top and bottom of the grid that start scrolling;
     * it is also the distance scrolled per move.
     */
    private final int edge;

    /**
     * Must match the grid's column count for positionAt to work out drops between cells;
     * setNumColumns keeps it at 1 or more so dividing by it stays valid.
     */
    private int numColumns = 1;
    private int fromPosition = AdapterView.INVALID_POSITION;
    private int toPosition = AdapterView.INVALID_POSITION;
    private Drawable dragImage;
    private final Rect imageBounds = new Rect();
    /**
     * Offset from the image's top left corner to the finger at the long press, so the image keeps
     * the point where it was grabbed while it moves.
     */
    private float touchOffsetX;
    private float touchOffsetY;

    public ItemTransitionHelper(Context context, GridView gridView, TransitionListener listener) {
        this.gridView = gridView;
        this.listener = listener;
        edge = Math.round(48 * context.getResources().getDisplayMetrics().density);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                startDrag(e);
            }
        });
        // This replaces any touch listener the grid had before.
        gridView.setOnTouchListener(this);
    }

    public int getFromPosition() {
        return fromPosition;
    }

    public int getToPosition() {
        return toPosition;
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = Math.max(1, numColumns);
    }

    /**
     * Replaces the dragged picture, e.g. when the cell's image was loaded during the drag.
     */
    public void setImageView(ImageView imageView) {
        // Acts only while a drag runs; the new copy takes the current bounds, so it appears where
        // the old one was.
        if (dragImage != null && imageView != null && imageView.getDrawable() != null) {
            gridView.getOverlay().remove(dragImage);
            dragImage = copyOf(imageView.getDrawable());
            dragImage.setBounds(imageBounds);
            gridView.getOverlay().add(dragImage);
        }
    }

    /**
     * Drops any drag in progress without telling the listener.
     */
    public void reset() {
        if (dragImage != null) {
            gridView.getOverlay().remove(dragImage);
            dragImage = null;
        }
        fromPosition = AdapterView.INVALID_POSITION;
        toPosition = AdapterView.INVALID_POSITION;
    }

    private static Drawable copyOf(Drawable drawable) {
        Drawable.ConstantState state = drawable.getConstantState();
        // mutate gives the copy its own state, so the alpha below does not reach the cell's
        // drawable; without a constant state the cell's own drawable is used and dimmed.
        Drawable copy = state != null ? state.newDrawable().mutate() : drawable;
        copy.setAlpha(0xc0);
        return copy;
    }

    private void startDrag(MotionEvent e) {
        int position = gridView.pointToPosition((int) e.getX(), (int) e.getY());
        if (position == AdapterView.INVALID_POSITION) {
            return;
        }
        // Both positions are set before the listener is asked, so getTransitionView can read
        // getFromPosition to find the cell.
        fromPosition = position;
        toPosition = position;
        ImageView imageView = listener.getTransitionView(this);
        // Without an image there is nothing to drag. The listener hears a cancel only when it
        // returned a view, and reset then clears both positions.
        if (imageView == null || imageView.getDrawable() == null) {
            if (imageView != null) {
                listener.onTransitionCancelled(this);
            }
            reset();
            return;
        }
        // Child indexes count from the first visible position. The image's bounds are its offset
        // inside the cell, or start at the touch point when the cell is not found.
        View cell = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
        int left = cell != null ? cell.getLeft() + imageView.getLeft() : (int) e.getX();
        int top = cell != null ? cell.getTop() + imageView.getTop() : (int) e.getY();
        imageBounds.set(left, top, left + imageView.getWidth(), top + imageView.getHeight());
        touchOffsetX = e.getX() - left;
        touchOffsetY = e.getY() - top;
        dragImage = copyOf(imageView.getDrawable());
        dragImage.setBounds(imageBounds);
        gridView.getOverlay().add(dragImage);
        // Keeps parent views from intercepting the following moves while the drag runs.
        gridView.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * The position under a point, also between cells, from the column count and the cell size.
     */
    private int positionAt(float x, float y) {
        int position = gridView.pointToPosition((int) x, (int) y);
        // With no children there is no cell height to work from, so the INVALID_POSITION from
        // pointToPosition is returned.
        if (position != AdapterView.INVALID_POSITION || gridView.getChildCount() == 0) {
            return position;
        }
        View first = gridView.getChildAt(0);
        int cellWidth = Math.max(1, gridView.getWidth() / numColumns);
        int cellHeight = Math.max(1, first.getHeight());
        int column = Math.max(0, Math.min(numColumns - 1, (int) x / cellWidth));
        int row = (int) Math.floor((y - first.getTop()) / (float) cellHeight);
        // Example: 3 columns over 300 px give cells 100 px wide. A drop at x 250, y 410, with the
        // first row's top at -20 and 200 px rows, gives column 2 and row 2. With position 6 first
        // visible, that is 6 + 6 + 2 = 14, then clamped to the item count.
        position = gridView.getFirstVisiblePosition() + row * numColumns + column;
        return Math.max(0, Math.min(gridView.getCount() - 1, position));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (dragImage == null) {
            // Before a long press the detector only watches, and returning false lets the grid
            // scroll and handle clicks as usual.
            gestureDetector.onTouchEvent(event);
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                int left = (int) (event.getX() - touchOffsetX);
                int top = (int) (event.getY() - touchOffsetY);
                imageBounds.offsetTo(left, top);
                dragImage.setBounds(imageBounds);
                gridView.invalidate();
                // Each move inside a band queues another scroll of one band height over 100 ms, so
                // holding still sends no more scrolls.
                if (event.getY() < edge) {
                    gridView.smoothScrollBy(-edge, 100);
                } else if (event.getY() > gridView.getHeight() - edge) {
                    gridView.smoothScrollBy(edge, 100);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                toPosition = positionAt(event.getX(), event.getY());
                gridView.getOverlay().remove(dragImage);
                dragImage = null;
                // A drop on the starting cell, or with no position, counts as a cancel.
                if (toPosition != AdapterView.INVALID_POSITION && toPosition != fromPosition) {
                    listener.onTransitionEnded(this);
                } else {
                    listener.onTransitionCancelled(this);
                }
                // The positions are cleared only after the listener ran, because it reads them
                // through the getters.
                fromPosition = AdapterView.INVALID_POSITION;
                toPosition = AdapterView.INVALID_POSITION;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                gridView.getOverlay().remove(dragImage);
                dragImage = null;
                listener.onTransitionCancelled(this);
                fromPosition = AdapterView.INVALID_POSITION;
                toPosition = AdapterView.INVALID_POSITION;
                break;
        }
        // While dragging the grid itself gets no events.
        return true;
    }
}
