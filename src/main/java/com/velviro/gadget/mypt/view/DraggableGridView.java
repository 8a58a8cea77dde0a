/*
 * A scrolling grid ViewGroup built on ItemListView that lays out only the tiles of a
 * DraggableViewAdapter that fall in the visible rows, and lets one tile be dragged to a new
 * position. clearViews measures the first tile to fix one column width and row height for every
 * cell and computes the total content height. layoutContent turns the scroll offset into a visible
 * index range and either rebuilds the children, handing removed tiles to setViewAt by view type
 * and asking getViewAt before creating new ones, or rebinds them in place. startDrag snapshots the
 * children and their cell coordinates; while dragging, moves go to onTouchMove, which moves the
 * tile and swaps snapshot slots, and onTouchUp reinserts the tile, renumbers the children and
 * reports start and target positions to dragListener. Saved state holds the first visible index,
 * which becomes a scroll offset once the tile size is known.
 */
package com.velviro.gadget.mypt.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import adapter.DraggableViewAdapter;
import com.velviro.gadget.mypt.R;
import app.util2.ScreenUtil;

public class DraggableGridView extends ItemListView implements View.OnClickListener {

    /**
     * Bundle key for the first visible index written by onSaveInstanceState and read back by
     * onRestoreInstanceState.
     */
    private static final String STATE_KEY_START_ITEM_POSITION = "STATE_KEY_START_ITEM_POSITION";

    private int contentPaddingTop;
    private int rowSpacing;
    private int columnCount;
    /**
     * Cell size, taken from the first tile in clearViews and zero before that; every tile is laid
     * out at exactly this size.
     */
    private int columnWidth;
    private int rowHeight;
    /**
     * Total scrollable height from computeContentHeight; clampScroll and onMeasure keep the scroll
     * within contentHeight minus the view height.
     */
    private int contentHeight;

    private int cachedScrollOffset;
    /**
     * Y of the top of the row holding firstVisibleIndex; negative when that row is partly scrolled
     * off, and -1 right after clearViews.
     */
    private int firstRowTop;

    /**
     * Inclusive range of adapter positions laid out as children; child i holds position
     * firstVisibleIndex + i.
     */
    private int firstVisibleIndex;
    private int lastVisibleIndex;

    private int itemCount;

    private int pendingScrollPosition;

    /**
     * Measured size at the end of the last layoutContent; a change forces a full rebuild of the
     * tiles.
     */
    private int lastLayoutWidth;
    private int lastLayoutHeight;

    /**
     * True from startDrag until onTouchUp; it switches touch interception, touch handling and
     * child drawing order.
     */
    private boolean dragging;

    private DraggableItemLayout dragItem;
    /**
     * Adapter position where the drag began, and the position the tile would land on if released
     * now.
     */
    private int dragStartPosition;
    private int dragTargetPosition;

    /**
     * Children in their order at drag start, indexed by position minus the first visible position.
     * shiftItems reorders the views while snapshotX and snapshotY keep the original cell
     * coordinates, so slot i always means the i-th visible cell.
     */
    private View[] snapshotViews;
    private float[] snapshotX;
    private float[] snapshotY;

    /**
     * Last touch point seen during a drag; NaN until the first move after startDrag.
     */
    private float touchStartX;
    private float touchStartY;

    public DraggableGridView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize(context, attributeSet, 0);
    }

    /**
     * -1 means no scroll is pending. The position is turned into its row, so with 3 columns
     * position 7 scrolls to paddingTop + contentPaddingTop + 2 * (rowHeight + rowSpacing). This
     * needs rowHeight, so it only has an
     * effect once clearViews has measured a tile.
     */
    private void applyPendingScroll() {
        if (pendingScrollPosition == -1 || rowHeight == 0) {
            return;
        }
        setScroll(getPaddingTop() + contentPaddingTop
                + (rowHeight + rowSpacing) * (pendingScrollPosition / columnCount));
        pendingScrollPosition = -1;
    }

    /**
     * Rows are rounded up: 7 items in 3 columns give 3 rows, so with rowHeight 100, rowSpacing 10,
     * contentPaddingTop 20 and no padding the height is 300 + 20 + 20 = 340.
     */
    private int computeContentHeight() {
        int contentHeight = getPaddingTop() + getPaddingBottom();
        int rows = (itemCount + columnCount - 1) / columnCount;
        contentHeight += rowHeight * rows + rowSpacing * (rows - 1) + contentPaddingTop;
        return contentHeight;
    }

    /**
     * Hit-tests against the snapshot cells, which keep their pre-drag coordinates. Points outside
     * the view, including its last pixel row and column, or in the gaps between cells, return the
     * current target so the tile stays where it is.
     */
    private int pointToPosition(float x, float y) {
        if (x < 0 || x >= getWidth() - 1 || y < 0 || y >= getHeight() - 1) {
            return dragTargetPosition;
        }
        int firstVisible = getFirstVisiblePosition();
        for (int i = 0; i < snapshotViews.length; i++) {
            if (snapshotX[i] <= x && x < snapshotX[i] + columnWidth
                    && snapshotY[i] <= y && y < snapshotY[i] + rowHeight) {
                return firstVisible + i;
            }
        }
        return dragTargetPosition;
    }

    /**
     * Reuses a recycled tile of the same view type and passes its convert view so the adapter can
     * rebind it. The child is only replaced when the adapter returns a different view. Position,
     * type and id are stored on the tile for onClick, recycling and dragging.
     */
    private DraggableItemLayout obtainItemView(int position) {
        DraggableViewAdapter adapter = getAdapter();

        int itemViewType = adapter.getItemViewType(position);

        DraggableItemLayout itemLayout = (DraggableItemLayout) getViewAt(itemViewType);

        View convertView;
        if (itemLayout == null) {
            itemLayout = new DraggableItemLayout(getContext());
            itemLayout.setLayoutParams(generateDefaultLayoutParams());
            // Only new tiles need the listener; recycled ones already have it.
            itemLayout.setOnClickListener(this);
            convertView = null;
        } else {
            convertView = itemLayout.getConvertView();
        }

        View childView = adapter.getView(position, convertView, itemLayout);
        if (childView != convertView) {
            itemLayout.removeAllViews();
            itemLayout.addView(childView);
        }

        itemLayout.setItemPosition(position);
        itemLayout.setItemViewType(itemViewType);
        itemLayout.setItemId(adapter.getItemId(position));

        return itemLayout;
    }

    /**
     * MATCH_PARENT yields this grid's measured height, WRAP_CONTENT measures the tile
     * unconstrained, and any other value is used as a fixed pixel height.
     */
    private int measureViewHeight(View targetView) {
        View parentView = this;
        switch (targetView.getLayoutParams().height) {
            case ViewGroup.LayoutParams.MATCH_PARENT:
                return parentView.getMeasuredHeight();
            case ViewGroup.LayoutParams.WRAP_CONTENT:
                int contentSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                targetView.measure(contentSpec, contentSpec);
                return targetView.getMeasuredHeight();
            default:
                return targetView.getLayoutParams().height;
        }
    }

    /**
     * Same rule as measureViewHeight, applied to width.
     */
    private int measureViewWidth(View targetView) {
        View parentView = this;
        switch (targetView.getLayoutParams().width) {
            case ViewGroup.LayoutParams.MATCH_PARENT:
                return parentView.getMeasuredWidth();
            case ViewGroup.LayoutParams.WRAP_CONTENT:
                int contentSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                targetView.measure(contentSpec, contentSpec);
                return targetView.getMeasuredWidth();
            default:
                return targetView.getLayoutParams().width;
        }
    }

    /**
     * Leftover width is split into columnCount + 1 equal gaps, one before, between and after the
     * columns. With an inner width of 1000, columnWidth 300 and 3 columns, the gap is (1000 - 900)
     * / 4 = 25, and column 2 starts at paddingLeft + 25 + 325 * 2 = paddingLeft + 675.
     */
    private void layoutVisibleItems() {
        int absoluteHorizontalPadding = getMeasuredWidth() - (getPaddingLeft() + getPaddingRight());
        int columnSpacing = (absoluteHorizontalPadding - columnWidth * columnCount) / (columnCount + 1);
        int rowTop = firstRowTop;
        int viewIndex = 0;
        for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
            DraggableItemLayout itemView = obtainItemView(i);

            // Children are added in position order from index 0, which getFirstVisiblePosition and
            // the drag snapshots depend on.
            addViewInLayout(itemView, viewIndex, itemView.getLayoutParams(), false);
            viewIndex++;

            int columnLeft = getPaddingLeft() + columnSpacing
                    + (columnWidth + columnSpacing) * (i % columnCount);
            int left = itemView.subtractLeftPadding(columnLeft);
            int top = itemView.subtractTopPadding(rowTop);
            int width = itemView.addHorizontalPadding(columnWidth);
            int height = itemView.addVerticalPadding(rowHeight);

            itemView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            );
            itemView.layout(left, top, left + width, top + height);

            // setX sets the translation relative to the new left and top, so setting them to the
            // layout position clears any offset left over from a drag.
            itemView.setX(left);
            itemView.setY(top);

            itemView.invalidate();

            // firstVisibleIndex is always a multiple of columnCount, so the row advances after
            // each last-column tile.
            if (i % columnCount == columnCount - 1) {
                rowTop += rowHeight + rowSpacing;
            }
        }
    }

    /**
     * Moves the gap one slot at a time. With the first visible position 0, a drag from 2 to 5
     * swaps slots 2 and 3, then 3 and 4, then 4 and 5, so the tiles from 3, 4 and 5 move back to
     * cells 2, 3 and 4. The dragged tile ends in slot 5 and is never repositioned, since it
     * follows the finger. Both positions are converted to slot indexes, so they must be among the
     * snapshotted children.
     */
    private void shiftItems(int source, int target) {
        int firstVisiblePosition = getFirstVisiblePosition();
        if (source < target) {
            while (source < target) {
                View[] views = snapshotViews;
                int s = source - firstVisiblePosition + 0;
                int t = source - firstVisiblePosition + 1;
                View sv = views[s];
                View tv = views[t];
                views[s] = tv;
                views[t] = sv;

                // ついでにviewの位置も更新
                if (sv != null && sv != dragItem) {
                    sv.setX(snapshotX[t]);
                    sv.setY(snapshotY[t]);
                }
                if (tv != null && tv != dragItem) {
                    tv.setX(snapshotX[s]);
                    tv.setY(snapshotY[s]);
                }

                source++;
            }
        } else {
            while (source > target) {
                View[] views = snapshotViews;
                int s = source - firstVisiblePosition + 0;
                int t = source - firstVisiblePosition - 1;
                View sv = views[s];
                View tv = views[t];
                views[s] = tv;
                views[t] = sv;

                if (sv != null && sv != dragItem) {
                    sv.setX(snapshotX[t]);
                    sv.setY(snapshotY[t]);
                }
                if (tv != null && tv != dragItem) {
                    tv.setX(snapshotX[s]);
                    tv.setY(snapshotY[s]);
                }
                source--;
            }
        }
        dragTargetPosition = target;
    }

    /**
     * Walks from the last child down so each removal does not shift the indexes still to be
     * visited. Tiles whose position is -1 stay attached and are not recycled.
     */
    private void removeAllItems() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            DraggableItemLayout itemView = (DraggableItemLayout) getChildAt(i);

            if (itemView.getItemPosition() == -1) {
                continue;
            }

            recycleItemView(itemView);
            removeViewInLayout(itemView);
        }
    }

    /**
     * Rebinds each attached tile to its current adapter position and remeasures it at its existing
     * size and bounds without moving it. layoutContent uses this when the visible range and
     * geometry are unchanged.
     */
    private void refreshItems() {
        DraggableViewAdapter adapter = getAdapter();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            DraggableItemLayout itemView = (DraggableItemLayout) getChildAt(i);

            View convertView = itemView.getConvertView();
            View childView = adapter.getView(itemView.getItemPosition(), convertView, itemView);
            if (childView != convertView) {
                itemView.removeAllViews();
                itemView.addView(childView);
            }

            itemView.measure(
                    MeasureSpec.makeMeasureSpec(itemView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemView.getMeasuredHeight(), MeasureSpec.EXACTLY)
            );
            itemView.layout(
                    itemView.getLeft(), itemView.getTop(), itemView.getRight(), itemView.getBottom());


            itemView.invalidate();
        }
    }

    /**
     * With scroll 250, contentPaddingTop 20, rowHeight 100, rowSpacing 10 and 3 columns, the first
     * index is 230 / 110 = row 2, so 6. With a height of 500 and no padding, the last row is (230
     * + 500 - 1) / 110 = 6, capping the last index at 20. firstRowTop is paddingTop - 230 % 110 =
     * paddingTop - 10. At scroll 0, -20 / 110 truncates to 0, and the remainder keeps its sign, so
     * the first row sits 20 below paddingTop.
     */
    private void updateVisibleRange() {
        int firstIndex = Math.max(0,
                (getScroll() - contentPaddingTop) / (rowHeight + rowSpacing) * columnCount
        );

        int lastIndex = itemCount - 1;
        int firstVisibleRow = (getScroll() - contentPaddingTop + getHeight()
                - (getPaddingTop() + getPaddingBottom()) - 1) / (rowHeight + rowSpacing);
        lastIndex = Math.min(lastIndex, firstVisibleRow * columnCount + columnCount - 1);

        this.firstVisibleIndex = firstIndex;
        this.lastVisibleIndex = lastIndex;


        firstRowTop = getPaddingTop() - (getScroll() - contentPaddingTop) % (rowHeight + rowSpacing);
    }

    private void recycleItemView(DraggableItemLayout itemView) {
        setViewAt(itemView.getItemViewType(), itemView);
    }

    /**
     * Reads child 0's stored position, so it relies on children being kept in position order; with
     * no children it returns -1.
     */
    private int getFirstVisiblePosition() {
        if (getChildCount() == 0) {
            return -1;
        }
        return ((DraggableItemLayout) getChildAt(0)).getItemPosition();
    }

    /**
     * Style attribute index 1 gives contentPaddingTop and index 0 gives rowSpacing, both
     * defaulting to 0. columnCount stays 1 until setNumColumns is called.
     */
    private void initialize(Context context, AttributeSet set, int defStyle) {
        TypedArray typedArray =
                context.obtainStyledAttributes(set, R.styleable.DraggableGridView, defStyle, 0);

        contentPaddingTop = typedArray.getDimensionPixelSize(1, 0);
        rowSpacing = typedArray.getDimensionPixelSize(0, 0);

        typedArray.recycle();

        // init fields
        columnCount = 1;
        pendingScrollPosition = -1;

        // Makes the framework ask getChildDrawingOrder, which draws the dragged tile last.
        setChildrenDrawingOrderEnabled(true);
        setWillNotDraw(false);
    }

    /**
     * The first move after startDrag only records the point. Later moves shift the tile by the
     * finger's delta since the last event, keeping its offset from the finger. The target is then
     * hit-tested and clamped to 0..itemCount-1.
     */
    private void onTouchMove(MotionEvent m) {
        float x = m.getX();
        float y = m.getY();
        if (Float.isNaN(touchStartX)) {
            touchStartX = x;
            touchStartY = y;
            return;
        }

        float dx = x - touchStartX;
        float dy = y - touchStartY;

        float nx = dragItem.getX() + dx;
        float ny = dragItem.getY() + dy;

        dragItem.setX(nx);
        dragItem.setY(ny);

        touchStartX = x;
        touchStartY = y;

        int over = pointToPosition(x, y);
        int limitedOver = Math.min(itemCount - 1, over);
        limitedOver = Math.max(0, limitedOver);
        // limitedOverが-1になるうんぬん
        if (limitedOver != dragTargetPosition) {
            shiftItems(dragTargetPosition, limitedOver);
        }
    }

    /**
     * Reads the first visible position before removing the tile, because removing child 0 would
     * change what getFirstVisiblePosition returns. Removing the tile at its start index and
     * inserting it at the target index shifts the tiles in between by one child index, matching
     * the shift shiftItems made in snapshotViews.
     */
    private void onTouchUp(MotionEvent m) {
        int firstVisiblePosition = getFirstVisiblePosition();
        removeViewInLayout(dragItem);
        addViewInLayout(dragItem,
                dragTargetPosition - firstVisiblePosition, dragItem.getLayoutParams(), true);

        dragItem.setDragging(false);

        int nx = (int) snapshotX[dragTargetPosition - firstVisiblePosition];
        int ny = (int) snapshotY[dragTargetPosition - firstVisiblePosition];

        int left = dragItem.subtractLeftPadding(nx);
        int top = dragItem.subtractTopPadding(ny);
        int width = dragItem.addHorizontalPadding(columnWidth);
        int height = dragItem.addVerticalPadding(rowHeight);

        dragItem.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        dragItem.layout(left, top, left + width, top + height);

        // Each child is pinned to snapshot cell i and renumbered, so children, cells and positions
        // agree again. A drag from 2 to 5 is reported as (2, 5).
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            DraggableItemLayout v = (DraggableItemLayout) getChildAt(i);
            v.setX(snapshotX[i]);
            v.setY(snapshotY[i]);
            v.setItemPosition(firstVisiblePosition + i);
        }
        // Clears the snapshot arrays so they hold no references to views until the next startDrag.
        Arrays.fill(snapshotViews, null);
        Arrays.fill(snapshotX, Float.NaN);
        Arrays.fill(snapshotY, Float.NaN);
        dragItem = null;
        dragging = false;
        getParent().requestDisallowInterceptTouchEvent(false);
        if (dragListener != null) {
            dragListener.onDrag(this, dragStartPosition, dragTargetPosition);
        }
    }

    @Override
    protected int clampScroll(int newScroll) {
        // When the content is shorter than the view, maxScroll is negative and the result is 0.
        // For example, contentHeight 340 and height 500 give max(0, min(s, -160)) = 0.
        int maxScroll = contentHeight - getHeight();
        int clampedScroll = Math.max(0, Math.min(newScroll, maxScroll));

        return clampedScroll;
    }

    /**
     * New tiles get WRAP_CONTENT in both directions, so clearViews measures the first tile
     * unconstrained.
     */
    @Override
    protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * While dragging, the tile at dragStartPosition is drawn last, so it stays on top, and the
     * children after it are moved up one slot. With 6 children, first visible 0 and a start of 2,
     * i = 0, 1 map to 0, 1, i = 2..4 map to 3..5, and i = 5 maps to 2. The start position is used
     * because the child list is only reordered in onTouchUp.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        if (!dragging) {
            return super.getChildDrawingOrder(childCount, i);
        }

        // ドラッグ中の順番をdrawingさせる。
        int position = getFirstVisiblePosition() + i;
        if (position < dragStartPosition) {
            return i;
        }
        if (i < childCount - 1) {
            return i + 1;
        }
        return dragStartPosition - getFirstVisiblePosition();
    }

    /**
     * With no adapter or no items, every tile is removed. Any change of visible range, first row
     * offset or size, or an active drag, rebuilds all tiles; otherwise they are only rebound in
     * place.
     */
    @Override
    protected void layoutContent(int l, int t, int r, int b) {
        if (getAdapter() == null || itemCount == 0) {
            removeAllItems();
            return;
        }

        int oldContentOffset = cachedScrollOffset;
        int oldFirstRowTop = firstRowTop;
        int oldFirstVisibleIndex = firstVisibleIndex;
        int oldLastVisibleIndex = lastVisibleIndex;
        updateVisibleRange();
        if (dragging
                || oldContentOffset != cachedScrollOffset
                || oldFirstRowTop != firstRowTop
                || oldFirstVisibleIndex != firstVisibleIndex
                || oldLastVisibleIndex != lastVisibleIndex
                || getMeasuredWidth() != lastLayoutWidth
                || getMeasuredHeight() != lastLayoutHeight) {
            removeAllItems();
            layoutVisibleItems();
        } else {
            refreshItems();
        }

        lastLayoutWidth = getMeasuredWidth();
        lastLayoutHeight = getMeasuredHeight();
    }

    /**
     * Reports the tile's adapter view, stored position and id, not the wrapping tile.
     */
    @Override
    public void onClick(View view) {
        if (this.itemClickListener == null) {
            return;
        }

        DraggableItemLayout itemView = (DraggableItemLayout) view;
        View convertView = itemView.getConvertView();

        itemClickListener.onItemClick(this, convertView, itemView.getItemPosition(),
                itemView.getItemId());
    }

    /**
     * While dragging, every event is taken from the children so it reaches onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent m) {
        if (!dragging) {
            return super.onInterceptTouchEvent(m);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // After a resize, pulls a scroll that now runs past the end back to the last valid offset,
        // but only while the measured size fits within the screen.
        if (getScroll() > contentHeight - getMeasuredHeight() &&
                getMeasuredWidth() <= ScreenUtil.getScreenWidth() &&
                getMeasuredHeight() <= ScreenUtil.getScreenHeight()) {
            applyScroll(Math.max(0, contentHeight - getMeasuredHeight()), false);
        }
    }

    /**
     * Expects the Bundle built by onSaveInstanceState. If no tile has been measured yet, the
     * restored position waits in pendingScrollPosition until clearViews.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("STATE_KEY_SUPER"));
        pendingScrollPosition = bundle.getInt(STATE_KEY_START_ITEM_POSITION);
        applyPendingScroll();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle state = new Bundle();

        state.putParcelable("STATE_KEY_SUPER", superState);
        // Stores an index rather than a pixel offset, so on restore the row is recomputed from the
        // current rowHeight and columnCount.
        state.putInt(STATE_KEY_START_ITEM_POSITION, firstVisibleIndex);

        return state;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent m) {
        if (!dragging) {
            return super.onTouchEvent(m);
        }
        // Cancel and outside are handled like up, so the tile is dropped at its current target.
        int actionMasked = m.getAction() & MotionEvent.ACTION_MASK;
        switch (actionMasked) {
            case MotionEvent.ACTION_MOVE:
                onTouchMove(m);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                onTouchUp(m);
                break;
        }
        return true;
    }

    /**
     * contentHeight is only recomputed in clearViews, so a change here does not update the scroll
     * range until clearViews runs again.
     */
    public void setNumColumns(int numberOfColumns) {
        columnCount = numberOfColumns;
    }

    /**
     * Resets the geometry and children, then measures the first tile, handing it straight to the
     * recycler so the first layout can reuse it. If the content got shorter, the scroll is pulled
     * back, and then any restored position is applied.
     */
    @Override
    protected void clearViews() {
        super.clearViews();

        columnWidth = 0;
        rowHeight = 0;
        contentHeight = 0;
        firstRowTop = -1;

        removeAllViews();
        requestLayout();

        DraggableViewAdapter adapter = getAdapter();
        if (adapter == null) {
            applyScroll(0, false);
            return;
        }

        itemCount = adapter.getCount();
        if (itemCount == 0) {
            applyScroll(0, false);
            return;
        }

        // Compute tile size by measuring the first tile.
        DraggableItemLayout view = obtainItemView(0);

        recycleItemView(view);

        columnWidth = measureViewWidth(view);
        rowHeight = measureViewHeight(view);
        contentHeight = computeContentHeight();
        if (contentHeight - getHeight() > 0 && getScroll() > contentHeight - getHeight()) {
            applyScroll(contentHeight - getHeight(), false);
        }

        applyPendingScroll();
    }

    /**
     * Takes a child index, not an adapter position; when scrolled, child 0 holds
     * firstVisibleIndex.
     */
    public View getItemViewAt(int position) {
        return ((DraggableItemLayout) getChildAt(position)).getConvertView();
    }

    /**
     * v must be one of this grid's attached tiles. The snapshot arrays are reused when large
     * enough and regrown otherwise. The parent is told not to intercept, so moves keep coming here
     * until onTouchUp releases it.
     */
    public void startDrag(View v, float x) {
        dragging = true;

        dragItem = (DraggableItemLayout) v;
        dragTargetPosition = dragStartPosition = dragItem.getItemPosition();
        touchStartX = Float.NaN;
        touchStartY = Float.NaN;

        int childCount = getChildCount();

        if (snapshotViews == null || snapshotViews.length < childCount) {
            snapshotViews = new View[childCount];
            snapshotX = new float[childCount];
            snapshotY = new float[childCount];
        }

        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            snapshotViews[i] = childView;
            snapshotX[i] = childView.getX();
            snapshotY[i] = childView.getY();
        }

        dragItem.setDragging(true);
        getParent().requestDisallowInterceptTouchEvent(true);

        // Places the tile at its own snapshot cell so it starts the drag exactly where it was
        // drawn.
        int left = dragItem.subtractLeftPadding((int) snapshotX[dragStartPosition - getFirstVisiblePosition()]);
        int top = dragItem.subtractTopPadding((int) snapshotY[dragStartPosition - getFirstVisiblePosition()]);
        int width = dragItem.addHorizontalPadding(columnWidth);
        int height = dragItem.addVerticalPadding(rowHeight);

        dragItem.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        dragItem.layout(left, top, left + width, top + height);
    }
}
