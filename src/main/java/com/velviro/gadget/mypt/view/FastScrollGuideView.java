package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;

/**
 * Fast scroll guide laid over a grid. While the grid scrolls it shows a handle at the right edge,
 * placed by the scroll position, and beside it a bubble with the listener's text for the first
 * visible item. Dragging the handle moves the grid. The guide hides itself when the grid has been
 * still for a while; the listener hears when it shows and hides.
 */
public class FastScrollGuideView extends FastScrollThumbView implements AbsListView.OnScrollListener {

    private AbsListView gridView;
    private FastScrollGuideListener listener;
    private String text;
    private boolean dragging;
    private boolean shown;

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            if (!dragging) {
                hide();
            }
        }
    };

    public FastScrollGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    /**
     * The guide follows this grid's scrolling; it takes the grid's scroll listener.
     */
    public void setGridView(AbsListView gridView) {
        this.gridView = gridView;
        if (gridView != null) {
            gridView.setOnScrollListener(this);
        }
    }

    public void setFastScrollGuideListener(FastScrollGuideListener listener) {
        this.listener = listener;
    }

    /**
     * The grid's first visible position, or -1 without a grid.
     */
    public int getFirstVisiblePosition() {
        return gridView != null ? gridView.getFirstVisiblePosition() : -1;
    }

    /**
     * Reads the guide text again, e.g. after the items under it were loaded.
     */
    public void refresh() {
        if (shown) {
            updateText();
            invalidate();
        }
    }

    /**
     * Hides the guide at once.
     */
    public void hide() {
        removeCallbacks(hideTask);
        dragging = false;
        if (shown) {
            shown = false;
            setVisibility(GONE);
            if (listener != null) {
                listener.onFastScrollHidden(this);
            }
        }
    }

    private void show() {
        if (!shown) {
            shown = true;
            setVisibility(VISIBLE);
            if (listener != null) {
                listener.onFastScrollShown(this);
            }
        }
        removeCallbacks(hideTask);
        if (!dragging) {
            postDelayed(hideTask, HIDE_DELAY_MS);
        }
    }

    private void updateText() {
        int position = getFirstVisiblePosition();
        text = listener != null && position >= 0 ? listener.getGuideText(this, position) : null;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) {
            show();
        } else if (shown && !dragging) {
            removeCallbacks(hideTask);
            postDelayed(hideTask, HIDE_DELAY_MS);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (dragging) {
            return;
        }
        int hidden = totalItemCount - visibleItemCount;
        fraction = hidden > 0 ? Math.min(1f, (float) firstVisibleItem / hidden) : 0f;
        if (shown) {
            updateText();
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (!shown || gridView == null || !isOnThumb(event.getX(), event.getY())) {
                    return false;
                }
                dragging = true;
                removeCallbacks(hideTask);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                dragTo(event.getY());
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    dragTo(event.getY());
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    postDelayed(hideTask, HIDE_DELAY_MS);
                    return true;
                }
                return false;
            default:
                return dragging;
        }
    }

    private void dragTo(float y) {
        fraction = fractionAt(y);
        int count = gridView.getCount();
        if (count > 0) {
            gridView.setSelection(Math.round(fraction * (count - 1)));
        }
        updateText();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(hideTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shown) {
            drawThumb(canvas, text);
        }
    }
}
