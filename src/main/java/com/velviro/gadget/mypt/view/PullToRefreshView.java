/*
 * Holds a refresh header laid out above its top edge and a list-like content view, and reveals the
 * header when the user drags down while the content is at its top. onInterceptTouchEvent and
 * onTouchEvent share the handle methods, which move this view's own scrollY (negative while
 * pulled) by half the finger distance. On release, a Scroller animates either to the header's
 * height, entering the refreshing state, or back to zero. computeScroll reports onStartRefreshing
 * or onStopRefreshing when that animation ends. Both children must be set through the setters and
 * also be attached as children before pulling, measuring or layout take effect.
 */
package com.velviro.gadget.mypt.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import adapter.DataAdapter;
import app.util2.ScreenUtil;

public class PullToRefreshView extends ViewGroup {

	/**
	 * Margins from XML are used in layout: leftMargin shifts each child, topMargin lifts the
	 * header and lowers the content.
	 */
	public static class RefreshLayoutParams extends ViewGroup.MarginLayoutParams {

		public RefreshLayoutParams(int width, int height) {
			super(width, height);
		}

		public RefreshLayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
	}

	/**
	 * Exactly one of these is called per finished animation, chosen by whether the view ended up
	 * refreshing.
	 */
	public interface RefreshListener {

		public void onStartRefreshing(PullToRefreshView view);

		public void onStopRefreshing(PullToRefreshView view);
	}

	private View contentView;

	private View refreshView;

	private Scroller scroller;

	/**
	 * Minimum finger travel in pixels before a move counts as a drag.
	 */
	private float touchSlop;

	/**
	 * Y of the tracked pointer at ACTION_DOWN or at the last applied drag step; dy is measured
	 * from here.
	 */
	private float lastY;

	private boolean dragging;

	private boolean refreshing;

	/**
	 * True while a Scroller animation runs; computeScroll returns at once when it is false.
	 */
	private boolean scrolling;

	private RefreshListener listener;

	/**
	 * -1 when no gesture is tracked, which makes findPointerIndex fail and handleMove return
	 * early.
	 */
	private int activePointerId;

	private boolean refreshEnabled;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);

		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();

		Interpolator interpolator = new DecelerateInterpolator(0.9f);
		scroller = new Scroller(context, interpolator);
		activePointerId = -1;
		refreshEnabled = true;
	}

	/**
	 * Empty or adapterless content counts as at the top. An AdapterView must show position 0 with
	 * its first child's top not above the top padding; any other content is cast to AdapterLayout
	 * and must report scroll 0.
	 */
	private boolean isContentAtTop() {
		if (contentView instanceof AdapterView<?>) {
			AdapterView<?> adapterView = (AdapterView<?>) contentView;
			Adapter adapter = adapterView.getAdapter();
			if (adapter == null || adapter.isEmpty()) {
				return true;
			}
			if (adapterView.getFirstVisiblePosition() == 0) {
				View view = adapterView.getChildAt(0);
				if (view != null) {
					// Example: with top padding 8, a first child at top 8 passes and one at top 5
					// fails.
					return view.getTop() >= adapterView.getPaddingTop();
				}
			}
			return false;
		} else {
			AdapterLayout layout = (AdapterLayout) contentView;
			DataAdapter adapter = layout.getAdapter();
			if (adapter == null || adapter.isEmpty()) {
				return true;
			}
			return layout.getScroll() == 0;
		}
	}

	private boolean hasRefreshAndContent() {
		// Checks the actual parent, so views that are set but not added, or later removed, disable
		// pulling and make measure and layout fall back.
		if (refreshView == null || refreshView.getParent() != this) {
			return false;
		}
		if (contentView == null || contentView.getParent() != this) {
			return false;
		}
		return true;
	}

	private boolean canRefresh() {
		return refreshEnabled && hasRefreshAndContent();
	}

	private void handleCancel(MotionEvent ev) {
		if (dragging) {
			dragging = false;
			returnToTop();
		}
		activePointerId = -1;
	}

	private void handleDown(MotionEvent ev) {
		activePointerId = ev.getPointerId(0);
		lastY = ev.getY();
	}

	private void handleMove(MotionEvent ev) {
		int pointerIndex = ev.findPointerIndex(activePointerId);
		if (pointerIndex == -1) {
			return;
		}
		// A drag can only begin while the content is at its top, but a drag already in progress
		// continues wherever the content is.
		if (dragging || isContentAtTop()) {
			float y = ev.getY(pointerIndex);
			float dy = y - lastY;
			if (!dragging) {
				// When idle, only a downward move past the slop starts a drag; while refreshing, a
				// move in either direction does, so the open header can be pushed back up.
				if (!refreshing && dy > touchSlop) {
					dragging = true;
				} else if (refreshing && Math.abs(dy) > touchSlop) {
					dragging = true;
				}
			}
			if (dragging) {
				// Moves by half the finger distance and clamps at 0. Example: scrollY -40 with dy
				// 30 gives -40 - 15 = -55; with dy -100 it gives min(0, 10) = 0.
				scrollTo(0, Math.min(0, getScrollY() - (int) (dy / 2)));
				// lastY only advances while dragging, so the slop is measured from the down point.
				lastY = y;
			}
		}
	}

	private void handlePointerUp(MotionEvent ev) {
		// If the lifted pointer is the tracked one, tracking switches to the other of the first
		// two pointers so dy does not jump.
		int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int pointerId = ev.getPointerId(pointerIndex);
		if (pointerId == activePointerId) {
			int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			activePointerId = ev.getPointerId(newPointerIndex);
			lastY = ev.getY(newPointerIndex);
		}
	}

	private void handleUp(MotionEvent ev) {
		if (dragging) {
			dragging = false;
			// Refresh starts only when the pull exceeds the header height: with a 120 px header,
			// scrollY -130 refreshes and -120 snaps back.
			if (-getScrollY() > refreshView.getHeight()) {
				beginRefresh();
			} else {
				returnToTop();
			}
		}
		activePointerId = -1;
	}

	private void beginRefresh() {
		refreshing = true;
		scrolling = true;
		// A header that has never been measured is measured unconstrained so the target offset has
		// a height.
		if (refreshView.getMeasuredHeight() == 0) {
			int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			refreshView.measure(widthSpec, heightSpec);
		}
		// Example: from scrollY -130 with a 120 px header, dy is 130 - 120 = 10, so the animation
		// ends at -120 after 180 ms.
		scroller.startScroll(0, getScrollY(), 0, -getScrollY() - refreshView.getMeasuredHeight(), 180);
		requestLayout();
		invalidate();
	}

	private void returnToTop() {
		refreshing = false;
		scrolling = true;
		// refreshing is cleared before animating, so computeScroll reports onStopRefreshing when
		// the animation ends.
		scroller.startScroll(0, getScrollY(), 0, -getScrollY(), 180);
		requestLayout();
		invalidate();
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
		return layoutParams instanceof RefreshLayoutParams;
	}

	@Override
	public void computeScroll() {
		// scrolling is cleared on the frame the animation ends, so each animation notifies the
		// listener once.
		if (!scrolling) {
			return;
		}
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			invalidate();
		} else {
			scrolling = false;
			if (listener != null) {
				if (refreshing) {
					listener.onStartRefreshing(this);
				} else {
					listener.onStopRefreshing(this);
				}
			}
		}
	}

	@Override
	protected RefreshLayoutParams generateDefaultLayoutParams() {
		return new RefreshLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public RefreshLayoutParams generateLayoutParams(AttributeSet attrs) {
		return new RefreshLayoutParams(getContext(), attrs);
	}

	/**
	 * True during either animation or while the header is held open.
	 */
	public boolean isBusy() {
		return scrolling || refreshing;
	}

	public View getContentView() {
		return contentView;
	}

	public View getRefreshView() {
		return refreshView;
	}

	public void collapseRefreshView() {
		// Ignored when pulling is disabled or either child is missing, as well as when no refresh
		// is showing.
		if (!canRefresh()) {
			return;
		}
		if (refreshing) {
			returnToTop();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canRefresh()) {
			return super.onInterceptTouchEvent(ev);
		}
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
			case MotionEvent.ACTION_CANCEL:
				handleCancel(ev);
				break;
			case MotionEvent.ACTION_DOWN:
				handleDown(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				handleMove(ev);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// do nothing
				break;
			case MotionEvent.ACTION_POINTER_UP:
				handlePointerUp(ev);
				break;
			case MotionEvent.ACTION_UP:
				handleUp(ev);
				break;
		}
		// Takes over the gesture only once a drag has started; until then the children receive the
		// events.
		return dragging;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!hasRefreshAndContent()) {
			return;
		}

		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();

		RefreshLayoutParams refreshLayoutParams = (RefreshLayoutParams) refreshView.getLayoutParams();
		int width = refreshView.getMeasuredWidth();
		int height = refreshView.getMeasuredHeight();
		int left = paddingLeft + refreshLayoutParams.leftMargin;
		// The header sits entirely above the top padding, so it is seen only while scrollY is
		// negative.
		int top = paddingTop - refreshLayoutParams.topMargin - height;
		refreshView.layout(left, top, left + width, top + height);

		RefreshLayoutParams contentLayoutParams = (RefreshLayoutParams) contentView.getLayoutParams();
		width = contentView.getMeasuredWidth();
		height = contentView.getMeasuredHeight();
		left = paddingLeft + contentLayoutParams.leftMargin;
		top = paddingTop + contentLayoutParams.topMargin;
		contentView.layout(left, top, left + width, top + height);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!hasRefreshAndContent()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		measureChild(refreshView, widthMeasureSpec, heightMeasureSpec);
		measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With an exact width, the children keep their sizes from measureChild and this view takes
		// its own size from the specs.
		if (widthMode == MeasureSpec.EXACTLY) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width;
		if (widthMode == MeasureSpec.AT_MOST) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		} else {
			// An unspecified width falls back to the screen width as the upper bound.
			width = ScreenUtil.getScreenWidth();
		}
		// Height is the spec size in every mode.
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Example: children 300 and 500 wide under AT_MOST 400 give 400; both children are then
		// remeasured to exactly that width at their own heights.
		width = Math.min(width, Math.max(refreshView.getMeasuredWidth(), contentView.getMeasuredWidth()));
		refreshView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(refreshView.getMeasuredHeight(), MeasureSpec.EXACTLY));
		contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(contentView.getMeasuredHeight(), MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canRefresh()) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
			case MotionEvent.ACTION_CANCEL:
				handleCancel(ev);
				break;
			case MotionEvent.ACTION_DOWN:
				// do nothing
				break;
			case MotionEvent.ACTION_MOVE:
				handleMove(ev);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// do nothing
				break;
			case MotionEvent.ACTION_POINTER_UP:
				handlePointerUp(ev);
				break;
			case MotionEvent.ACTION_UP:
				handleUp(ev);
				break;
		}
		// Consumes every event so the rest of a gesture that reached this view keeps arriving
		// here.
		return true;
	}

	/**
	 * Only stores the reference; the view must also be added as a child, and its type decides
	 * which test isContentAtTop uses.
	 */
	public void setContentView(AdapterView<?> adapterView) {
		contentView = adapterView;
	}

	public void setContentView(AdapterLayout<?> adapterLayout) {
		contentView = adapterLayout;
	}

	public void setListener(RefreshListener listener) {
		this.listener = listener;
	}

	public void setRefreshEnabled(boolean refreshEnabled) {
		this.refreshEnabled = refreshEnabled;
	}

	/**
	 * Only stores the reference; the header must also be added as a child before pulling works.
	 */
	public void setRefreshView(View refreshView) {
		this.refreshView = refreshView;
	}
}
