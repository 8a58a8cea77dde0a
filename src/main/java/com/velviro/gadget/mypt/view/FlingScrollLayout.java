/*
 * Abstract vertical scroller that keeps a single integer offset, turns touch drags and flings into
 * changes of it, and leaves the placing of children to subclasses. A gesture starts in
 * onInterceptTouchEvent, which takes over the events only after the finger moves past the touch
 * slop. onTouchEvent then moves the offset by each finger delta, and on release it either starts a
 * Scroller fling, which computeScroll advances frame by frame, or goes idle. Every new offset goes
 * through the subclass's clampScroll and is applied by applyScroll, which re-runs layoutContent,
 * calls onScrollChanged and tells the listener; the listener also hears each change among the
 * idle, touch-scroll and fling states.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import app.util2.ScreenUtil;

public abstract class FlingScrollLayout extends ViewGroup {

    private static final int SCROLL_STATE_IDLE = 0;

    private static final int SCROLL_STATE_TOUCH_SCROLL = 1;

    private static final int SCROLL_STATE_FLING = 2;

    private static final int INVALID_POINTER = -1;

    /**
     * Receives the offset after each applied change, and the state constant (0 idle, 1 touch
     * scroll, 2 fling) each time a state is set, even when the value repeats.
     */
    public interface OnScrollListener {

        void onScroll(FlingScrollLayout view, int scroll);

        void onScrollStateChanged(FlingScrollLayout view, int scrollState);

    }

    private int touchSlop;

    private int minFlingVelocity;

    private int maxFlingVelocity;

    private Scroller scroller;

    /**
     * Y of the active pointer at the point the offset was last advanced from; each move is
     * measured against it.
     */
    private int lastMotionY;

    /**
     * Id of the pointer being followed, or INVALID_POINTER while no gesture is tracked.
     */
    private int activePointerId;

    private boolean scrollEnabled;

    /**
     * True from the moment the slop is crossed until release or cancel; it is also the value
     * onInterceptTouchEvent returns.
     */
    private boolean dragging;

    private int scrollState;

    /**
     * Current offset; it grows as the finger moves up, because deltas are taken as the last Y
     * minus the new Y.
     */
    private int scrollOffset;

    /**
     * Created lazily and recycled at the end of a drag, so it can be null between gestures.
     */
    private VelocityTracker velocityTracker;

    private OnScrollListener scrollListener;


    public FlingScrollLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize(context, attributeSet, 0);
    }

    public FlingScrollLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initialize(context, attributeSet, defStyle);
    }

    /**
     * Returns the clamped absolute offset after moving by delta, not a clamped delta; e.g. offset
     * 40 and delta 15 ask clampScroll for 55.
     */
    private int clampDelta(int delta) {
        return clampScroll(scrollOffset + delta);
    }


    private VelocityTracker obtainVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        return velocityTracker;
    }

    private void initialize(Context context, AttributeSet attributeSet, int defStyle) {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop();
        minFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();
        scroller = new Scroller(context);
        activePointerId = INVALID_POINTER;
        scrollEnabled = true;
        scrollState = SCROLL_STATE_IDLE;
    }

    /**
     * A down during a fling sets the state to idle, and computeScroll then stops advancing the
     * Scroller on its next frame.
     */
    private void onInterceptDown(MotionEvent event) {
        lastMotionY = (int) event.getY();
        activePointerId = event.getPointerId(0);
        resetVelocityTracker();
        setScrollState(SCROLL_STATE_IDLE, true);
    }

    private void onInterceptMove(MotionEvent event) {
        if (dragging && activePointerId == INVALID_POINTER) {
            return;
        }
        // -1 from findPointerIndex means the followed pointer is not in this event, so there is
        // nothing to measure.
        int pointerIndex = event.findPointerIndex(activePointerId);
        if (pointerIndex == -1) {
            return;
        }
        int motionY = (int) event.getY(pointerIndex);
        int deltaY = lastMotionY - motionY;
        boolean outOfSlop = exceedsTouchSlop(deltaY);
        if (!outOfSlop) {
            return;
        }
        // Only the slop crossing is handled here: the offset does not move, and lastMotionY is
        // reset to the current Y so that the first onTouchMove delta starts from here instead of
        // jumping by the slop.
        setScrolling(true);
        lastMotionY = motionY;
        setScrollState(SCROLL_STATE_TOUCH_SCROLL, true);
        onDragStarted();
    }

    /**
     * Ends a drag without a fling; a cancel that arrives when no drag was started changes nothing.
     */
    private void onCancelDrag(MotionEvent event) {
        if (!dragging) {
            return;
        }
        activePointerId = INVALID_POINTER;
        setScrolling(false);
        recycleVelocityTracker();
        setScrollState(SCROLL_STATE_IDLE, true);
    }

    /**
     * A touch during a fling stops the Scroller where it is, so the new drag starts from the
     * current offset.
     */
    private void onTouchDown(MotionEvent event) {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        lastMotionY = (int) event.getY();
        activePointerId = event.getPointerId(0);
    }

    private void onTouchMove(MotionEvent event) {
        if (activePointerId == INVALID_POINTER) {
            return;
        }
        int pointerIndex = event.findPointerIndex(activePointerId);
        if (pointerIndex == -1) {
            return;
        }
        int motionY = (int) event.getY(pointerIndex);
        int deltaY = lastMotionY - motionY;
        // Starts a drag here when onInterceptTouchEvent did not, using the same slop test.
        if (!dragging) {
            boolean outOfSlop = exceedsTouchSlop(deltaY);
            if (outOfSlop) {
                setScrolling(true);
                setScrollState(SCROLL_STATE_TOUCH_SCROLL, true);
            }
        }
        if (!dragging) {
            return;
        }
        // Example: lastMotionY 300 and a move to 280 give a delta of 20; with the offset at 100,
        // clampScroll is asked for 120, and its result becomes the new offset.
        lastMotionY = motionY;
        deltaY = clampDelta(deltaY);
        applyScroll(deltaY, true);
    }

    private void onPointerUp(MotionEvent event) {
        int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = event.getPointerId(actionIndex);
        if (pointerId == activePointerId) {
            // The active pointer went up: continue tracking with the other one.
            int newActionIndex = actionIndex == 0 ? 1 : 0;
            activePointerId = event.getPointerId(newActionIndex);
            lastMotionY = (int) event.getY(newActionIndex);
            // The velocity history belonged to the lifted pointer, so it is cleared to avoid
            // mixing the tracks of two fingers.
            resetVelocityTracker();
        }
    }

    private void onTouchUp(MotionEvent event) {
        if (!dragging) {
            return;
        }
        final VelocityTracker velocityTracker = this.velocityTracker;
        // Velocity in pixels per second, capped at the system's maximum fling speed.
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        int initialVelocityY = (int) velocityTracker.getYVelocity(activePointerId);
        boolean fling = Math.abs(initialVelocityY) > minFlingVelocity;
        if (fling) {
            // The velocity is negated because the offset grows as the finger moves up; the
            // Scroller gets no bounds, so clampScroll in computeScroll is what keeps the fling
            // inside the allowed range.
            scroller.fling(0, scrollOffset, 0, -initialVelocityY, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
            // Requests a frame so that computeScroll runs and starts advancing the fling.
            postInvalidate();
            setScrollState(SCROLL_STATE_FLING, true);
        } else {
            setScrollState(SCROLL_STATE_IDLE, true);
        }
        activePointerId = INVALID_POINTER;
        setScrolling(false);
        recycleVelocityTracker();
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private VelocityTracker resetVelocityTracker() {
        final VelocityTracker velocityTracker = this.velocityTracker;
        if (velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
        return this.velocityTracker;
    }

    private void setScrolling(boolean isDragging) {
        this.dragging = isDragging;
        // While dragging, ancestors are told not to intercept, so an enclosing scroller cannot
        // take over the gesture; this needs a non-null parent, so it runs only on an attached
        // view.
        getParent().requestDisallowInterceptTouchEvent(isDragging);
    }

    private void setScrollState(int state, boolean stateChanged) {
        this.scrollState = state;
        if (stateChanged && scrollListener != null) {
            scrollListener.onScrollStateChanged(this, state);
        }
    }

    private boolean exceedsTouchSlop(int delta) {
        return Math.abs(delta) > touchSlop;
    }

    /**
     * Takes a proposed absolute offset and returns the offset that is allowed; canScroll and each
     * drag and fling step rely on it.
     */
    protected abstract int clampScroll(int delta);

    /**
     * Called from onLayout and from applyScroll with this view's own bounds; it must position the
     * children for the current getScroll value.
     */
    protected abstract void layoutContent(int l, int t, int r, int b);

    /**
     * Called once the touch slop is crossed in onInterceptMove.
     */
    protected void onDragStarted() {
    }

    /**
     * Called after each offset change has been laid out.
     */
    protected void onScrollChanged() {
    }

    public boolean canScroll() {
        int height = getHeight();
        // Asks whether an offset of 1 survives clamping; a view that has not been laid out yet
        // (height 0) counts as scrollable.
        return (height == 0 || clampScroll(1) > 0);
    }

    @Override
    public void computeScroll() {
        final int scrollState = this.scrollState;
        if (scrollState != SCROLL_STATE_FLING) {
            return;
        }
        Scroller scroller = this.scroller;
        // computeScrollOffset returns false once the fling has ended, which moves the state to
        // idle.
        boolean finished = !scroller.computeScrollOffset();
        if (finished) {
            setScrollState(SCROLL_STATE_IDLE, true);
            return;
        }
        int oldY = this.scrollOffset;
        int y = scroller.getCurrY();
        // While the scroller runs, a frame is requested even when the offset stays, e.g. at an
        // edge, so that the fling goes on to its end and the idle state.
        if (oldY == y) {
            postInvalidate();
            return;
        }
        // After clampDelta, deltaY holds the clamped absolute offset to apply, not a difference.
        int deltaY = y - oldY;
        deltaY = clampDelta(deltaY);
        if (oldY == deltaY) {
            postInvalidate();
            return;
        }
        applyScroll(deltaY, true);
        postInvalidate();
    }

    public int getScroll() {
        return scrollOffset;
    }

    public boolean getScrollEnabled() {
        return scrollEnabled;
    }

    protected int getScrollState() {
        return scrollState;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!scrollEnabled) {
            return false;
        }
        int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                onInterceptDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onInterceptMove(event);
                break;
        }
        // Returning true takes the rest of the gesture from the children, which receive a cancel,
        // and routes it to onTouchEvent.
        return dragging;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutContent(l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int measuredWidth;
        int measuredHeight;
        // UNSPECIFIED falls back to the screen size, and AT_MOST takes the whole offered size just
        // as EXACTLY does.
        switch (widthMode) {
            case MeasureSpec.UNSPECIFIED:
            default:
                measuredWidth = ScreenUtil.getScreenWidth();
                break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                measuredWidth = widthSize;
                break;
        }
        switch (heightMode) {
            case MeasureSpec.UNSPECIFIED:
            default:
                measuredHeight = ScreenUtil.getScreenHeight();
                break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                measuredHeight = heightSize;
                break;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!scrollEnabled) {
            // With scrolling off, each touch is still consumed, so it neither scrolls nor passes
            // on to a parent's onTouchEvent.
            return true;
        }
        // Each event that reaches here is fed to the tracker before it is dispatched, so onTouchUp
        // sees the movement up to the release.
        obtainVelocityTracker().addMovement(event);
        int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                onCancelDrag(event);
                break;
        }
        return true;
    }

    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    public void setScroll(int scroll) {
        // Passes the value straight to applyScroll without clamping.
        applyScroll(scroll, true);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    /**
     * scroll is an absolute offset; passing false for notify skips only the listener, while layout
     * and onScrollChanged still run.
     */
    protected void applyScroll(int scroll, boolean notify) {
        int oldScroll = scrollOffset;
        if (scroll == oldScroll) {
            return;
        }
        scrollOffset = scroll;
        int height = getHeight();
        // Before the first layout, the new offset is only stored: layout, onScrollChanged and the
        // listener are skipped, and the next onLayout picks the offset up.
        if (height == 0) {
            return;
        }
        int l = getLeft();
        int t = getTop();
        int r = getRight();
        int b = getBottom();
        layoutContent(l, t, r, b);
        onScrollChanged();
        if (notify) {
            if (scrollListener != null) {
                scrollListener.onScroll(this, scroll);
            }
        }
    }

}
