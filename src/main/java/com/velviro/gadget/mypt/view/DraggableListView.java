/*
 * Shows adapter items as fixed-height rows with optional dividers, scrolled by the value from
 * getScroll, and lets one row be dragged to a new place. clearViews reads the item count, measures
 * the first row once and derives the content height. layoutContent then recycles every child and
 * rebuilds only the rows inside the scrolled window, each wrapped in a WideDraggableItemLayout
 * kept in a per-view-type pool. startDrag snapshots each child's slot coordinates, touch moves
 * slide the dragged row and swap the other rows between those slots, and touch up or cancel
 * reinserts the dragged row, renumbers positions and reports from and to to the drag listener.
 * startDrag reads the laid-out children, so it only works after a layout.
 */
package com.velviro.gadget.mypt.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Arrays;

import com.velviro.gadget.mypt.R;
import adapter.DraggableViewAdapter;

public class DraggableListView extends ItemListView implements View.OnClickListener {

	/**
	 * During a drag, the child occupying each slot, indexed by child index; cleared to null when
	 * the drag ends.
	 */
	private View[] itemViews;
	/**
	 * Slot coordinates captured in startDrag; shifted rows move to these, and entries beyond the
	 * current child count keep NaN from the last reset.
	 */
	private float[] itemXs;
	private float[] itemYs;
	private Drawable dividerDrawable;
	private int dividerHeight;
	private int itemCount;
	/**
	 * Height used for every row, taken from the first item in clearViews.
	 */
	private int itemHeight;
	private int contentHeight;
	/**
	 * Adapter positions of the first and last rows meeting the viewport, set by
	 * updateVisibleRange.
	 */
	private int firstVisibleIndex;
	private int lastVisibleIndex;
	/**
	 * Zero or negative: how far the first visible row starts above the top padding.
	 */
	private int firstItemOffset;
	private boolean dragging;
	/**
	 * Non-null only from startDrag until onTouchUp.
	 */
	private WideDraggableItemLayout dragView;
	private float dragTouchY;
	/**
	 * Adapter positions; dragToPosition follows the slot under the dragged row's centre.
	 */
	private int dragFromPosition;
	private int dragToPosition;

	public DraggableListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		this.initialize(context, attrs, 0);
	}

	/**
	 * Padding plus every row plus one divider between each pair, e.g. 3 rows of 100, divider 2,
	 * padding 10 and 10 give 20 + 300 + 4 = 324.
	 */
	private int computeContentHeight() {
		int contentHeight;
		contentHeight = this.getPaddingTop() + this.getPaddingBottom();
		contentHeight += this.itemHeight * this.itemCount;
		contentHeight += this.dividerHeight * (this.itemCount - 1);
		return contentHeight;
	}

	/**
	 * Scans slots from the bottom and returns the first whose top is at or above y, skipping NaN
	 * slots; a y above every slot falls back to the first visible position.
	 */
	private int positionAt(final float y) {
		final int firstVisiblePosition = this.getFirstVisiblePosition();

		for (int i = this.itemYs.length - 1; i >= 0; i--) {
			if (y >= this.itemYs[i] && !Float.isNaN(this.itemYs[i])) {
				return firstVisiblePosition + i;
			}
		}
		return firstVisiblePosition;
	}

	/**
	 * Reuses the wrapper pooled for this view type if getViewAt returns one, otherwise builds a
	 * new one with default params and this list as its click listener.
	 */
	private WideDraggableItemLayout obtainItemView(final int position) {
		final DraggableViewAdapter adapter = this.getAdapter();
		final int viewType = adapter.getItemViewType(position);
		WideDraggableItemLayout view = (WideDraggableItemLayout)this.getViewAt(viewType);
		View convertView;

		if (view == null) {
			view = new WideDraggableItemLayout(this.getContext());
			view.setLayoutParams(this.generateDefaultLayoutParams());
			view.setOnClickListener(this);

			convertView = null;
		}
		else {
			convertView = view.getConvertView();
		}

		// Only a view different from the old convert view replaces the wrapper's content, so a
		// reused view is not removed and re-added.
		final View item = adapter.getView(position, convertView, view);
		if (item != convertView) {
			view.removeAllViews();
			view.addView(item);
		}

		// onClick, recycling and dragging read position, type and id back from the wrapper.
		view.setItemPosition(position);
		view.setItemViewType(viewType);
		view.setItemId(adapter.getItemId(position));

		return view;
	}

	/**
	 * WRAP_CONTENT measures the row unconstrained, MATCH_PARENT takes this list's measured height,
	 * and any other value is used as a fixed pixel height.
	 */
	private int measureItemHeight(final View item) {
		int height;

		switch (item.getLayoutParams().height) {
			case ViewGroup.LayoutParams.WRAP_CONTENT:
				final int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				item.measure(spec, spec);
				height = item.getMeasuredHeight();
				break;
			case ViewGroup.LayoutParams.MATCH_PARENT:
				height = this.getMeasuredHeight();
				break;
			default:
				height = item.getLayoutParams().height;
				break;
		}
		return height;
	}

	/**
	 * Places rows from firstVisibleIndex to lastVisibleIndex one stride apart, starting at the top
	 * padding plus the first row's offset, so the first row may be partly above the top.
	 */
	private void layoutVisibleItems() {
		int y = this.firstItemOffset + this.getPaddingTop();

		for (int position = this.firstVisibleIndex, index = 0; position <= this.lastVisibleIndex; position++, index++) {
			final WideDraggableItemLayout item = this.obtainItemView(position);

			this.addViewInLayout(item, index, item.getLayoutParams(), false);

			// Position and size pass through the wrapper's padding helpers before it is measured
			// exactly at that size and laid out there.
			final int x = item.subtractLeftPadding(this.getPaddingLeft());
			final int itemY = item.subtractTopPadding(y);
			final int measuredWidth = item.addHorizontalPadding(this.getWidth() - (this.getPaddingLeft() + this.getPaddingRight()));
			final int measuredHeight = item.addVerticalPadding(this.itemHeight);

			item.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY));
			item.layout(x, itemY, measuredWidth + x, measuredHeight + itemY);

			// Setting X and Y to the laid-out place clears any translation left from a previous
			// drag.
			item.setX(x);
			item.setY(itemY);
			item.invalidate();

			y += this.itemHeight + this.dividerHeight;
		}
	}

	/**
	 * Swaps neighbouring slots one at a time, e.g. from 2 to 4 swaps 2 with 3, then 3 with 4, so
	 * the dragged row ends in slot 4 and the rows from slots 3 and 4 move up one slot.
	 */
	private void shiftItems(final int from, final int to) {
		final int firstVisiblePosition = this.getFirstVisiblePosition();

		if (from < to) {
			for (int i = from; i < to; i++) {
				final View item1 = this.itemViews[i - firstVisiblePosition];
				final View item2 = this.itemViews[i + 1 - firstVisiblePosition];

				this.itemViews[i - firstVisiblePosition] = item2;
				this.itemViews[i + 1 - firstVisiblePosition] = item1;

				// The dragged row is never repositioned here because it follows the finger.
				if (item1 != null && item1 != this.dragView) {
					item1.setX(this.itemXs[i + 1 - firstVisiblePosition]);
					item1.setY(this.itemYs[i + 1 - firstVisiblePosition]);
				}
				if (item2 != null && item2 != this.dragView) {
					item2.setX(this.itemXs[i - firstVisiblePosition]);
					item2.setY(this.itemYs[i - firstVisiblePosition]);
				}
			}
		}
		else if (from > to) {
			for (int i = from; i > to; i--) {
				final View item1 = this.itemViews[i - firstVisiblePosition];
				final View item2 = this.itemViews[i - 1 - firstVisiblePosition];

				this.itemViews[i - firstVisiblePosition] = item2;
				this.itemViews[i - 1 - firstVisiblePosition] = item1;

				if (item1 != null && item1 != this.dragView) {
					item1.setX(this.itemXs[i - 1 - firstVisiblePosition]);
					item1.setY(this.itemYs[i - 1 - firstVisiblePosition]);
				}
				if (item2 != null && item2 != this.dragView) {
					item2.setX(this.itemXs[i - firstVisiblePosition]);
					item2.setY(this.itemYs[i - firstVisiblePosition]);
				}
			}
		}

		this.dragToPosition = to;
	}

	/**
	 * Walks backwards so removing a child does not shift the indices still to visit; children
	 * whose position is INVALID_POSITION are left in place.
	 */
	private void recycleChildren() {
		for (int i = this.getChildCount() - 1; i >= 0; i--) {
			final WideDraggableItemLayout child = (WideDraggableItemLayout)this.getChildAt(i);
			final int position = child.getItemPosition();

			if (position != AdapterView.INVALID_POSITION) {
				this.recycleItemView(child);
				this.removeViewInLayout(child);
			}
		}
	}

	/**
	 * With stride 102 (row 100, divider 2), scroll 250, height 500 and no padding: first = 250 /
	 * 102 = 2, last = 749 / 102 = 7 clamped to itemCount - 1, offset = -46.
	 */
	private void updateVisibleRange() {
		this.firstVisibleIndex = Math.max(0, this.getScroll() / (this.itemHeight + this.dividerHeight));
		this.lastVisibleIndex = Math.min(this.itemCount - 1, (this.getScroll() + this.getHeight() - (this.getPaddingTop() + this.getPaddingBottom()) - 1) / (this.itemHeight + this.dividerHeight));
		this.firstItemOffset = -this.getScroll() % (this.itemHeight + this.dividerHeight);
	}

	/**
	 * Reads the position stamped on child 0, or INVALID_POSITION when there are no children.
	 */
	private int getFirstVisiblePosition() {
		return (this.getChildCount() == 0 ? AdapterView.INVALID_POSITION : ((WideDraggableItemLayout)this.getChildAt(0)).getItemPosition());
	}

	/**
	 * The divider comes from the first styled attribute; without it dividerHeight is 0 and no
	 * dividers are drawn or spaced.
	 */
	private void initialize(final Context context, final AttributeSet attrs, final int defStyle) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DraggableListView, defStyle, 0);

		this.dividerDrawable = a.getDrawable(0);
		this.dividerHeight = (this.dividerDrawable != null ? this.dividerDrawable.getIntrinsicHeight() : 0);

		a.recycle();

		// Lets getChildDrawingOrder control drawing order, and clears the ViewGroup default that
		// skips the list's own drawing.
		this.setChildrenDrawingOrderEnabled(true);
		this.setWillNotDraw(false);
	}

	/**
	 * Moves the dragged row by the change in touch y since the last event, then finds the slot
	 * under its vertical centre.
	 */
	private void onTouchMove(final MotionEvent event) {
		final float touchY = event.getY();
		final float dragY = this.dragView.getY() + (touchY - this.dragTouchY);
		this.dragView.setY(dragY);
		this.dragTouchY = touchY;

		// E.g. row top 200 and height 100 give centre 250; with slot tops 0, 102, 204, 306 and
		// first visible 0 this is slot 2, clamped to 0 through itemCount - 1.
		final int position = Math.max(0, Math.min(this.itemCount - 1, this.positionAt(this.dragView.getY() + this.dragView.getHeight() / 2)));
		if (position != this.dragToPosition) {
			this.shiftItems(this.dragToPosition, position);
		}
	}

	private void onTouchUp(final MotionEvent event) {
		// Read before removing the dragged row, since that row may be child 0.
		final int firstVisiblePosition = this.getFirstVisiblePosition();

		this.removeViewInLayout(this.dragView);
		// Reinserting at the target child index makes child order match the shifted visual order.
		this.addViewInLayout(this.dragView, this.dragToPosition - firstVisiblePosition, this.dragView.getLayoutParams(), true);
		this.dragView.setDragging(false);

		final int x = this.dragView.subtractLeftPadding(this.getPaddingLeft());
		final int y = this.dragView.subtractTopPadding((int)this.itemYs[this.dragToPosition - firstVisiblePosition]);
		final int measuredWidth = this.dragView.addHorizontalPadding(this.getWidth() - (this.getPaddingLeft() + this.getPaddingRight()));
		final int measuredHeight = this.dragView.addVerticalPadding(this.itemHeight);

		this.dragView.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY));
		this.dragView.layout(x, y, measuredWidth + x, measuredHeight + y);

		final int childCount = this.getChildCount();
		// Each child now sits in its slot, so slot coordinates and position first + i are applied
		// in child order.
		for (int i = 0; i < childCount; i++) {
			final WideDraggableItemLayout child = (WideDraggableItemLayout)this.getChildAt(i);
			child.setX(this.itemXs[i]);
			child.setY(this.itemYs[i]);
			child.setItemPosition(firstVisiblePosition + i);
		}

		// NaN marks the slots unused so positionAt skips them in a later drag with fewer children.
		Arrays.fill(this.itemViews, null);
		Arrays.fill(this.itemXs, Float.NaN);
		Arrays.fill(this.itemYs, Float.NaN);

		this.dragView = null;
		this.dragging = false;

		// The listener is called even when the row is dropped where it started.
		if (this.dragListener != null) {
			this.dragListener.onDrag(this, this.dragFromPosition, this.dragToPosition);
		}
	}

	/**
	 * Stores the wrapper under its view type, where obtainItemView's getViewAt finds it.
	 */
	private void recycleItemView(final WideDraggableItemLayout view) {
		this.setViewAt(view.getItemViewType(), view);
	}

	public View getConvertViewAt(final int index) {
		return ((WideDraggableItemLayout)this.getChildAt(index)).getConvertView();
	}

	/**
	 * Expects view to be one of this list's wrappers and y in the same coordinates as touch events
	 * here; the snapshot arrays are only reallocated when too small.
	 */
	public void startDrag(final View view, final float y) {
		this.dragging = true;
		this.dragView = (WideDraggableItemLayout)view;
		this.dragFromPosition = this.dragView.getItemPosition();
		this.dragToPosition = this.dragFromPosition;
		this.dragTouchY = y;

		final int childCount = this.getChildCount();
		if (this.itemViews == null || this.itemViews.length < childCount) {
			this.itemViews = new View[childCount];
			this.itemXs = new float[childCount];
			this.itemYs = new float[childCount];
		}

		for (int i = 0; i < childCount; i++) {
			final View child = this.getChildAt(i);
			this.itemViews[i] = child;
			this.itemXs[i] = child.getX();
			this.itemYs[i] = child.getY();
		}

		// The dragged row is laid out at its own slot before any move.
		this.dragView.setDragging(true);

		final int x = this.dragView.subtractLeftPadding(this.getPaddingLeft());
		final int y1 = this.dragView.subtractTopPadding((int)this.itemYs[this.dragFromPosition - this.getFirstVisiblePosition()]);
		final int measuredWidth = this.dragView.addHorizontalPadding(this.getWidth() - (this.getPaddingLeft() + this.getPaddingRight()));
		final int measuredHeight = this.dragView.addVerticalPadding(this.itemHeight);

		this.dragView.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY));
		this.dragView.layout(x, y1, measuredWidth + x, measuredHeight + y1);
	}

	/**
	 * Limits scroll to 0 through contentHeight minus view height; content of 324 in a view of 500
	 * gives 0.
	 */
	@Override
	protected int clampScroll(final int scroll) {
		return Math.max(0, Math.min(scroll, this.contentHeight - this.getHeight()));
	}

	/**
	 * Draws one full-width divider below each visible row before the children, so rows drawn
	 * afterwards cover any overlap.
	 */
	@Override
	protected void dispatchDraw(final Canvas canvas) {
		if (this.itemCount > 0 && this.dividerDrawable != null && this.dividerHeight > 0) {
			int y = this.firstItemOffset + this.itemHeight + this.getPaddingTop();

			for (int position = this.firstVisibleIndex; position <= this.lastVisibleIndex; position++) {
				this.dividerDrawable.setBounds(0, y, this.getWidth(), y + this.dividerHeight);
				this.dividerDrawable.draw(canvas);

				y += this.itemHeight + this.dividerHeight;
			}
		}

		super.dispatchDraw(canvas);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	// While dragging, the dragged item is drawn last so it stays on top of the others.
	@Override
	protected int getChildDrawingOrder(final int childCount, final int index) {
		int drawingOrder;

		if (!this.dragging) {
			drawingOrder = super.getChildDrawingOrder(childCount, index);
		}
		else {
			// Children before the dragged one keep their place, later slots draw the next child,
			// and the last slot draws the dragged child, e.g. 5 children dragging index 1 draw 0,
			// 2, 3, 4, 1.
			final int position = this.getFirstVisiblePosition() + index;
			if (position < this.dragFromPosition) {
				drawingOrder = index;
			}
			else if (index < childCount - 1) {
				drawingOrder = index + 1;
			}
			else {
				drawingOrder = this.dragFromPosition - this.getFirstVisiblePosition();
			}
		}
		return drawingOrder;
	}

	/**
	 * Every layout discards all rows and rebuilds the visible ones, then invalidates so dividers
	 * are redrawn.
	 */
	@Override
	protected void layoutContent(final int l, final int t, final int r, final int b) {
		this.recycleChildren();

		if (this.getAdapter() != null && this.itemCount > 0) {
			this.updateVisibleRange();
			this.layoutVisibleItems();
		}
		this.invalidate();
	}

	/**
	 * Reports the adapter's inner view, not the wrapper, along with its stamped position and id.
	 */
	@Override
	public void onClick(final View view) {
		if (this.itemClickListener != null) {
			final WideDraggableItemLayout itemView = (WideDraggableItemLayout)view;
			this.itemClickListener.onItemClick(this, itemView.getConvertView(), itemView.getItemPosition(), itemView.getItemId());
		}
	}

	/**
	 * During a drag all events are taken from the children so the move and release reach
	 * onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		boolean intercept;

		if (!this.dragging) {
			intercept = super.onInterceptTouchEvent(event);
		}
		else {
			intercept = true;
		}
		return intercept;
	}

	/**
	 * After a resize, pulls the scroll back if it now runs past the end of taller-than-view
	 * content.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (this.contentHeight - this.getMeasuredHeight() > 0 && this.getScroll() > this.contentHeight - this.getMeasuredHeight()) {
			this.applyScroll(this.contentHeight - this.getMeasuredHeight(), false);
		}
	}

	/**
	 * While dragging every event is consumed; ACTION_CANCEL ends the drag like ACTION_UP so it
	 * cannot stay active.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean consumed;

		if (!this.dragging) {
			consumed = super.onTouchEvent(event);
		}
		else {
			consumed = true;

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					this.onTouchMove(event);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					this.onTouchUp(event);
					break;
			}
		}
		return consumed;
	}

	/**
	 * Resets counts and children, then, if the adapter has items, measures the first item once for
	 * the shared row height and clamps the scroll to the new content height.
	 */
	@Override
	protected void clearViews() {
		super.clearViews();

		this.itemCount = 0;
		this.itemHeight = 0;
		this.contentHeight = 0;

		this.removeAllViews();
		this.requestLayout();

		final DraggableViewAdapter adapter = this.getAdapter();
		if (adapter == null) {
			this.applyScroll(0, false);
		}
		else {
			this.itemCount = adapter.getCount();
			if (this.itemCount == 0) {
				this.applyScroll(0, false);
			}
			else {
				// The measured wrapper goes straight to the pool so the next layout reuses it for
				// position 0.
				final WideDraggableItemLayout item = this.obtainItemView(0);
				this.recycleItemView(item);
				this.itemHeight = this.measureItemHeight(item);
				this.contentHeight = this.computeContentHeight();
				if (this.contentHeight - this.getHeight() > 0) {
					if (this.getScroll() > this.contentHeight - this.getHeight()) {
						this.applyScroll(this.contentHeight - this.getHeight(), false);
					}
				}
			}
		}
	}
}
