/*
 * Draws a track with a knob and turns touches into positions. onTouchEvent calls setState and
 * moveTo, and moveTo maps the touch x to a position through positionAt, stores it and tells the
 * listener. onDraw maps the stored position back to an x through xOf. setCurrentPosition and
 * setMaxPosition change the same fields from code without callbacks, and both keep the position
 * inside 0..maxPosition. The track is inset by the knob radius at both ends, so the knob's circle
 * never crosses the padding.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal page guide: a track with a knob at the current position out of 0..maxPosition.
 * Dragging or tapping the track moves the knob to the nearest position and reports it; the
 * state is 1 while a finger is on the guide and 0 otherwise.
 */
public class ScrollGuideView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both sizes are fixed in pixels at construction, from 8 dp and 2 dp times the display
     * density.
     */
    private final float knobRadius;
    private final float trackHeight;

    private ScrollGuideListener listener;
    private int currentPosition;
    private int maxPosition;
    /**
     * Only ever 0 or 1, and changed only through setState; it starts at 0.
     */
    private int state;

    public ScrollGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        knobRadius = 8 * density;
        trackHeight = 2 * density;
        trackPaint.setColor(Color.argb(0x80, 0xff, 0xff, 0xff));
        knobPaint.setColor(Color.WHITE);
    }

    public void setScrollGuideViewListener(ScrollGuideListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Moves the knob without telling the listener.
     */
    public void setCurrentPosition(int position) {
        // With maxPosition 10, 15 becomes 10 and -3 becomes 0; while maxPosition is still 0 every
        // value becomes 0, so set the maximum first.
        currentPosition = Math.max(0, Math.min(position, maxPosition));
        invalidate();
    }

    public void setMaxPosition(int maxPosition) {
        // A negative maximum counts as 0, and a position beyond the new maximum is pulled down to
        // it without a listener call.
        this.maxPosition = Math.max(0, maxPosition);
        if (currentPosition > this.maxPosition) {
            currentPosition = this.maxPosition;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits exactly the knob's diameter inside the vertical padding; the width is
        // whatever the parent's spec allows.
        int height = getPaddingTop() + getPaddingBottom() + Math.round(knobRadius * 2);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float trackLeft() {
        return getPaddingLeft() + knobRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - knobRadius;
    }

    private float xOf(int position) {
        if (maxPosition == 0) {
            return trackLeft();
        }
        // With the track running from 16 to 216, maxPosition 10 and position 3, this gives 16 +
        // 200 * 3 / 10 = 76.
        return trackLeft() + (trackRight() - trackLeft()) * position / maxPosition;
    }

    private int positionAt(float x) {
        float width = trackRight() - trackLeft();
        // A zero-width track, as before layout, or a guide with a single position always maps to
        // 0.
        if (width <= 0 || maxPosition == 0) {
            return 0;
        }
        // A touch beyond either end is clamped to that end, and rounding picks the nearest
        // position: a fraction of 0.535 with maxPosition 10 gives 5.
        float fraction = Math.max(0f, Math.min(1f, (x - trackLeft()) / width));
        return Math.round(fraction * maxPosition);
    }

    private void setState(int state) {
        // Only real changes are reported, so a repeated press does not call the listener twice.
        if (this.state != state) {
            this.state = state;
            if (listener != null) {
                listener.onScrollGuideStateChanged(this, state);
            }
        }
    }

    private void moveTo(float x) {
        int position = positionAt(x);
        // The field is updated before the callback, so a listener calling getCurrentPosition sees
        // the new value.
        if (position != currentPosition) {
            int previous = currentPosition;
            currentPosition = position;
            invalidate();
            if (listener != null) {
                listener.onScrollGuidePositionChanged(this, position, previous);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Stops scrolling parents from taking over the gesture in the middle of a
                    // drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setState(1);
                // The state goes to 1 first, so the position change caused by a tap arrives while
                // the listener already sees the drag state.
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The last x is applied before the state returns to 0, so the final position is
                // reported during the drag state.
                moveTo(event.getX());
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                setState(0);
                return true;
            default:
                // Consuming every other action keeps the rest of the gesture coming to this view.
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The vertical middle of the area between the top and bottom padding.
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawRect(trackLeft(), centerY - trackHeight / 2, trackRight(),
                centerY + trackHeight / 2, trackPaint);
        canvas.drawCircle(xOf(currentPosition), centerY, knobRadius, knobPaint);
    }
}
