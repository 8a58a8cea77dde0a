/*
 * Shows adapter items as a vertically scrolling grid split into sections, each led by a header
 * row, and creates views only for the rows inside the viewport. clearViews reads the per-section
 * counts from the adapter and measures one sample header and one sample item to fix uniform row
 * heights. The content height, the visible range (computeVisibleRange) and the child placement
 * (layoutChildren) are all computed from those heights. Containers that leave the screen go into a
 * pool keyed by view type and are rebound when reused. An optional FastScrollView child asks this
 * view for a label at a thumb fraction and scrolls it there, while startDrag enters a mode where
 * one item follows the finger, neighbours shift between snapshotted slots, and release reports the
 * start and end positions.
 */
package com.velviro.gadget.mypt.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import album.model.ListItem;
import album.model.PhotoItem;
import album.model.SectionItem;

import app.model.SortBy;

import app.util2.DateUtil;
import app.util2.ScreenUtil;
import app.util2.ValueFormatter;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.adapter.SectionedPhotoGridAdapter;
import com.velviro.gadget.mypt.fragment.LocalGridFragment;

import listadapter.AdapterBase;
import listadapter.SectionAdapterBase;

import app.model3.LocalMediaItem;

import java.util.Arrays;

/**
 * セクションリストビュー。
 */
public class SectionListView extends AdapterLayout<AdapterBase> implements
        View.OnClickListener, View.OnLongClickListener,
        FastScrollView.SectionLabelProvider, FastScrollView.ScrollListener {

    /**
     * Receives the item position read from the dragged container when startDrag ran, and the slot
     * position it was dropped on in onTouchUp.
     */
    public interface DragListener {

        public void onDragEnd(SectionListView view, int dragStartPosition, int dragEndPosition);

    }

    /**
     * Called from onScrollStart and onScrollEnd, which the FastScrollView invokes on this view as
     * its scroll listener.
     */
    public interface FastScrollListener {

        public void onFastScrollStart(SectionListView view);

        public void onFastScrollEnd(SectionListView view);
    }

    /**
     * Fired from onClick with the container's convert view and the positions stored on it; for a
     * header container itemPosition is -1.
     */
    public interface ItemClickListener {

        public void onItemClick(SectionListView view, View item, int sectionPosition,
                int itemPosition, int totalItemPosition, long itemId);

    }

    /**
     * Fired from onLongClick with the same arguments as a click; the long press is consumed
     * whether or not a listener is set.
     */
    public interface ItemLongClickListener {

        public void onItemLongClick(SectionListView view, View item, int sectionPosition,
                int itemPosition, int totalItemPosition, long itemId);

    }

    /**
     * Taken from adapter.hasSection(); when false, sectionHeight stays 0, so headers add no height
     * to any offset calculation.
     */
    private boolean hasSections;
    /**
     * Per-section item counts from the adapter; null or empty makes layoutContent skip layout and
     * makes clearViews reset the scroll to 0.
     */
    private int[] itemsCount;
    /**
     * Flat index of the first item of every grid row across all sections, built only when a fast
     * scroll view exists; counts {5,2} with 3 columns give {0,3,5}.
     */
    private int[] totalPositions;
    /**
     * Sum of itemsCount, used to clamp drag targets and for the "n of total" label.
     */
    private int totalItemCount;

    /**
     * Row heights are measured once in clearViews from sample views and assumed equal for every
     * header and every item row.
     */
    private int sectionHeight;
    private int itemHeight;
    /**
     * Full scrollable height including top and bottom padding, from computeContentHeight.
     */
    private int contentHeight;

    /**
     * Items per grid row, 1 by default; the row table and heights derived from it are only rebuilt
     * in clearViews.
     */
    private int numColumns;

    /**
     * Present only when the layout attribute enables it; every use checks for null.
     */
    private FastScrollView fastScrollView;
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;
    private DragListener dragListener;
    private FastScrollListener fastScrollListener;

    /**
     * The container under the finger, non-null only between startDrag and onTouchUp.
     */
    private SectionItemLayout dragView;
    /**
     * Children snapshotted by startDrag, indexed by child index; entries are swapped as the drop
     * target moves, so index i names the view currently in slot i.
     */
    private View[] dragViews;
    /**
     * Original X and Y of each slot at drag start; they stay fixed during the drag and serve as
     * the grid the shifted views snap to.
     */
    private float[] childX;
    private float[] childY;

    /**
     * While true, touches are intercepted, the drawing order puts the dragged view last, and
     * layoutContent always rebuilds.
     */
    private boolean dragging;

    private int dragStartPosition;
    private int dragTargetPosition;

    /**
     * Set to NaN by startDrag so the first move only records a baseline.
     */
    private float touchLastX;
    private float touchLastY;

    /**
     * -1 means no pending scroll; pendingFirstPosition counts whole sections to skip and
     * pendingScrollPosition is an item index in the next section.
     */
    private int pendingFirstPosition;
    private int pendingScrollPosition;

    /**
     * Selects which attribute getSectionLabel formats; setSortBy refreshes the fast scroll view
     * after changing it.
     */
    private SortBy sortBy;

    /*
     * レイアウト計算キャッシュ
     */

    private int layoutHeight;
    /**
     * Visible-range cache written by computeVisibleRange; firstItemIndex -1 means the first
     * visible view is a header.
     */
    private int firstSectionIndex;
    private int firstItemIndex;
    /**
     * Number of items in rows before the first visible view, used as the flat position of the
     * first container laid out.
     */
    private int firstVisibleFlatIndex;
    /**
     * Content-space top of the first visible view, before the scroll is subtracted in
     * layoutChildren.
     */
    private int firstVisibleOffset;
    private int lastSectionIndex;
    private int lastItemIndex;
    /**
     * Scroll value at the last range computation; layoutContent compares it and the fields above
     * to decide between rebinding in place and a full rebuild.
     */
    private int layoutScroll;

    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    /**
     * The first attribute of the SectionListView styleable is read as a boolean; when true the
     * fast scroll view is inflated, wired as both label provider and scroll listener, and added
     * before any item containers exist.
     */
    private void initialize(Context context, AttributeSet attrs, int defStyleAttr) {

        numColumns = 1;

        TypedArray a;
        a = context.obtainStyledAttributes(attrs, R.styleable.SectionListView, defStyleAttr, 0);
        if (a.getBoolean(0, false)) {
            LayoutInflater li = LayoutInflater.from(context);
            fastScrollView = (FastScrollView) li
                    .inflate(R.layout.view_fast_scroll, this, false);
            fastScrollView.setCallback(this);
            fastScrollView.setListener(this);
            addView(fastScrollView);
        }
        a.recycle();

        // Needed so getChildDrawingOrder is consulted and the dragged view can be drawn on top.
        setChildrenDrawingOrderEnabled(true);

        pendingFirstPosition = -1;
        pendingScrollPosition = -1;
    }

    /**
     * Runs when the adapter or its data is reset: it clears the cached counts and heights, removes
     * every container, re-measures sample views and clamps the scroll to the new content height.
     */
    @Override
    protected void clearViews() {
        super.clearViews();

        /*
         * メンバをリセットします。
         */

        hasSections = false;
        itemsCount = null;
        totalPositions = null;
        totalItemCount = 0;

        sectionHeight = 0;
        itemHeight = 0;
        contentHeight = 0;

        /*
         * レイアウトキャッシュをリセットします。
         */

        firstVisibleOffset = -1;

        /*
         * 現在表示されている全ビューを削除します。
         */

        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View v = getChildAt(i);
            if (v instanceof SectionItemLayout) {
                removeView(v);
            }
        }

        requestLayout();

        final AdapterBase adapter = getAdapter();
        if (adapter != null) {

            /*
             * 項目カウントを取得します。
             */

            hasSections = adapter.hasSection();
            itemsCount = adapter.getItemsCount();

            // The flat row table is only built when a fast scroll view exists.
            // getSectionLabel reads it and the total count.
            if (itemsCount != null && itemsCount.length != 0) {
                totalItemCount = getTotalItemCount();
                if (fastScrollView != null) {
                    totalPositions = getTotalPositions();
                }
            } else {
                // Empty adapter: heights stay 0 and the first-visible indices are reset before
                // returning.
                applyScroll(0, false);
                firstSectionIndex = hasSections ? -1 : 0;
                firstItemIndex = -1;
                return;
            }

            /*
             * 見本のビューで見出しと項目の高さを計測します。
             */

            if (hasSections) {
                // Section 0's header is built, recycled at once so the first layout can reuse it,
                // and measured; its height stands for every header.
                SectionItemLayout temp = obtainSectionView(0, 0);
                recycleSectionView(temp);
                sectionHeight = measureHeight(temp);
            }

            // The item at section 0, position 0 is the sample for every item row; itemHeight also
            // serves as the cell width in layoutChildren.
            SectionItemLayout temp = obtainItemView(0, 0, 0);
            recycleItemView(temp);

            itemHeight = measureHeight(temp);

            /*
             * コンテントの全高を計算します。
             */

            contentHeight = computeContentHeight();

            /*
             * スクロール位置が変更された可能性があるためスクロール調整します。
             */

            if (contentHeight - getHeight() > 0
                    && getScroll() > (contentHeight - getHeight())) {
                applyScroll(contentHeight - getHeight(), false);
            }

            applyPendingScroll();

        } else {
            applyScroll(0, false);
            firstSectionIndex = hasSections ? -1 : 0;
            firstItemIndex = -1;
        }
    }

    /**
     * Does not itself re-lay out or rebuild totalPositions; those follow the next clearViews.
     */
    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(ItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public void setOnDragListener(DragListener listener) {
        this.dragListener = listener;
    }

    public void setOnFastScrollListener(FastScrollListener listener) {
        this.fastScrollListener = listener;
    }

    public void setSortBy(SortBy sortBy) {
        this.sortBy = sortBy;
        if (fastScrollView != null) {
            fastScrollView.refresh();
        }
    }

    /**
     * Converts the pending section and item into a pixel offset using the uniform heights. For
     * counts {7,4}, 3 columns, header 40, row 100, no padding, first 1 and scroll 5: section 0
     * adds 40 + 100*3 = 340, then 40 + 100*(5/3) gives 480.
     */
    private void applyPendingScroll() {

        /*
         * 待機中のスクロール位置を適用します。
         */

        if (pendingFirstPosition != -1 || pendingScrollPosition != -1) {
            int scrollOffset = getPaddingTop();
            for (int i = 0; i < pendingFirstPosition; i++) {
                scrollOffset += sectionHeight;
                scrollOffset += itemHeight * ((itemsCount[i] + numColumns - 1)
                        / numColumns);
            }
            if (pendingScrollPosition != -1) {
                scrollOffset += sectionHeight;
                scrollOffset += itemHeight * (pendingScrollPosition / numColumns);
            }
            setScroll(scrollOffset);
            pendingFirstPosition = -1;
            pendingScrollPosition = -1;
        }
    }

    /**
     * Relies on child 0 being a container; layoutChildren inserts containers from index 0, so the
     * fast scroll view, added in initialize, sits after them. A header at child 0 yields -1.
     */
    private int getFirstVisiblePosition() {
        if (getChildCount() == 0) {
            return -1;
        }
        return ((SectionItemLayout) getChildAt(0)).getItemPosition();
    }

    private int getTotalItemCount() {
        int count = 0;
        for (int i : itemsCount) {
            count += i;
        }
        return count;
    }

    /**
     * Two passes: the first counts rows by rounding each section up to whole rows to size the
     * array, the second records the flat index at each row start. Counts {5,2} and 3 columns give
     * rows 2 + 1 = 3 and values {0,3,5}.
     */
    private int[] getTotalPositions() {
        int pos;
        int count = 0;
        for (int i : itemsCount) {
            count += (i + numColumns - 1) / numColumns;
        }
        int[] totalPositions = new int[count];
        pos = 0;
        int index = 0;
        for (int i : itemsCount) {
            for (int j = 0; j < i; j += numColumns) {
                totalPositions[index++] = pos + j;
            }
            pos += i;
        }
        return totalPositions;
    }

    /**
     * Walks headers and rows from the top, accumulating their heights until it finds the rows
     * holding the first and last visible pixel lines. Example: header 40, row 100, 4 items, 2
     * columns, scroll 50, height 200, no padding, so start 50 and end 249. The row at 40 holds
     * start, giving first (0,0) at offset 40; end is never reached, so the fallback sets last to
     * (0,3).
     */
    private void computeVisibleRange() {

        /*
         * 範囲の初期値を設定します。
         */

        firstSectionIndex = hasSections ? -1 : 0;
        firstItemIndex = -1;
        lastSectionIndex = hasSections ? -1 : 0;
        lastItemIndex = -1;
        firstVisibleFlatIndex = -1;
        firstVisibleOffset = 0;
        layoutScroll = getScroll();

        /*
         * 描画範囲の始端と終端を計算します。
         */

        final int start = getPaddingTop() + getScroll();
        // The last visible pixel line, inclusive, hence the -1.
        final int end = getScroll() + getHeight()
                - (getPaddingTop() + getPaddingBottom()) - 1;

        /*
         * セクション単位。
         */

        int contentOffset = 0; // セクションオフセット
        int totalItemCount = 0;

        for (int i = 0; i < itemsCount.length; i++) {

            /*
             * セクション用ビュー。
             */

            if (hasSections) {
                // Start lands inside this header band, so the range begins with a header and
                // firstItemIndex stays -1.
                if (firstSectionIndex == -1
                        && contentOffset <= start
                        && start < contentOffset + sectionHeight) {
                    firstSectionIndex = i;
                    firstItemIndex = -1;
                    firstVisibleFlatIndex = totalItemCount;
                    firstVisibleOffset = contentOffset;
                }
                // Returning as soon as the last visible band is found keeps the scan proportional
                // to the visible position rather than the whole list.
                if (lastSectionIndex == -1
                        && contentOffset <= end
                        && end < contentOffset + sectionHeight) {
                    lastSectionIndex = i;
                    lastItemIndex = -1;
                    return;
                }
                contentOffset += sectionHeight;
            }

            /*
             * セクション内項目単位。
             */

            for (int j = 0; j < itemsCount[i]; j += numColumns) {

                /*
                 * 項目用ビュー。
                 */

                if (firstItemIndex == -1
                        && contentOffset <= start
                        && start < contentOffset + itemHeight) {
                    firstSectionIndex = i;
                    firstItemIndex = j;
                    firstVisibleFlatIndex = totalItemCount;
                    firstVisibleOffset = contentOffset;
                }
                if (lastItemIndex == -1
                        && contentOffset <= end
                        && end < contentOffset + itemHeight) {
                    lastSectionIndex = i;
                    // The last index covered is the end of that row, cut short in a section's
                    // final partial row.
                    lastItemIndex = Math.min(j + numColumns - 1,
                            itemsCount[i] - 1);
                    return;
                }
                contentOffset += itemHeight;
                // Adds the real number of items in the row, so 7 items in 3 columns add 3, 3, then
                // 1.
                totalItemCount += Math.min(numColumns, itemsCount[i] - j);
            }
        }

        /*
         * 範囲外になったことを示す設定を行います。
         */

        lastSectionIndex = itemsCount.length - 1;
        lastItemIndex = itemsCount[lastSectionIndex] - 1;
    }

    /**
     * With padding 0, header 40, row 100, counts {7,4} and 3 columns, this gives 40 + 300 + 40 +
     * 200 = 580.
     */
    private int computeContentHeight() {
        /*
         * 底上げを初期値にします。
         */
        int contentHeight = getPaddingTop() + getPaddingBottom();
        /*
         * ビューの全高を計算します。
         */
        for (int i = 0; i < itemsCount.length; i++) {
            /*
             * セクション用ビュー。
             */
            contentHeight += sectionHeight; // 見出しは常に１個
            /*
             * セクション内項目単位。
             */
            contentHeight += itemHeight * ((itemsCount[i] + numColumns - 1)
                    / numColumns);
        }
        /*
         * 呼び出し元に結果を返します。
         */
        return contentHeight;
    }

    /**
     * Reuses a pooled container of the flagged type or creates one wired to this view's click
     * handlers. The adapter receives the old convert view and either returns it, which keeps the
     * container's child, or a new view, which replaces it. The positions and id stored on the
     * container drive click callbacks and recycling.
     */
    private SectionItemLayout obtainItemView(int sectionPosition,
            int sectionItemPosition, int totalItemPosition) {

        /*
         * アダプタからビュータイプを取得します。
         */

        final int innerViewType = getAdapter().getItemViewType(
                sectionPosition, sectionItemPosition, totalItemPosition);

        /*
         * リサイクルビューを取得します。
         */

        final SectionItemLayout layout;

        final View item;

        // 項目のビュータイプには見出しと区別するためのフラグを立てます。
        final int outerViewType = 0x10000000 | innerViewType;
        final SectionItemLayout temp = (SectionItemLayout) getViewAt(outerViewType);
        if (temp == null) {
            layout = new SectionItemLayout(getContext());
            layout.setLayoutParams(generateDefaultLayoutParams());
            layout.setOnClickListener(this);
            layout.setOnLongClickListener(this);
            item = null;
        } else {
            layout = temp;
            item = temp.getConvertView();
        }

        /*
         * アイテムビューを設定します。
         */

        final View newItem = getAdapter().getItemView(sectionPosition,
                sectionItemPosition, totalItemPosition, item, layout);
        // An identity check, so a rebound convert view is not detached and re-added.
        if (newItem != item) {
            layout.removeAllViews();
            layout.addView(newItem);
        }

        /*
         * 状態をリセットします。
         */

        layout.setSectionPosition(sectionPosition);
        layout.setItemPosition(sectionItemPosition);
        layout.setTotalItemPosition(totalItemPosition);
        layout.setItemViewType(innerViewType);
        layout.setItemId(getAdapter().getItemId(sectionPosition,
                sectionItemPosition, totalItemPosition));

        /*
         * コンテナビューを返します。
         */

        return layout;
    }

    /**
     * Same pooling and rebind flow as obtainItemView but keyed by the unflagged header type;
     * itemPosition -1 is what later code uses to tell a header container from an item.
     */
    private SectionItemLayout obtainSectionView(int sectionPosition,
            int totalItemPosition) {

        /*
         * アダプタからビュータイプを取得します。
         */

        final int innerViewType = getAdapter().getSectionViewType(
                sectionPosition);

        /*
         * リサイクルビューを取得します。
         */

        final SectionItemLayout layout;

        final View section;

        // 見出しのビュータイプはそのまま使います。
        final int outerViewType = innerViewType;
        final SectionItemLayout temp = (SectionItemLayout) getViewAt(outerViewType);
        if (temp == null) {
            layout = new SectionItemLayout(getContext());
            layout.setLayoutParams(generateDefaultLayoutParams());
            layout.setOnClickListener(this);
            layout.setOnLongClickListener(this);
            section = null;
        } else {
            layout = temp;
            section = temp.getConvertView();
        }

        /*
         * セクションビューを設定します。
         */

        final View newSection = getAdapter().getSectionView(sectionPosition,
                section, layout);
        if (newSection != section) {
            layout.removeAllViews();
            layout.addView(newSection);
        }

        /*
         * 状態をリセットします。
         */

        layout.setSectionPosition(sectionPosition);
        layout.setItemPosition(-1);
        layout.setTotalItemPosition(totalItemPosition);
        layout.setItemViewType(innerViewType);
        layout.setItemId(getAdapter().getSectionId(sectionPosition));

        /*
         * コンテナービューを返します。
         */

        return layout;
    }

    /**
     * Returns every container that has a section position to its pool and detaches it;
     * removeViewInLayout avoids requesting another layout from within a layout pass.
     */
    private void recycleVisibleViews() {
        /*
         * 子ビューを逆順に走査します。
         */
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            /*
             * 子ビューがリサイクル可能なビューの場合。
             */
            if (child instanceof SectionItemLayout) {
                final SectionItemLayout layout = (SectionItemLayout) child;
                if (layout.getSectionPosition() != -1) {
                    /*
                     * アイテムビューをリサイクルします。
                     */
                    if (layout.getItemPosition() == -1) {
                        recycleSectionView(layout);
                    } else {
                        recycleItemView(layout);
                    }
                    /*
                     * 子ビューを親ビューから一時的に外します。
                     */
                    removeViewInLayout(layout);
                }
            }
        }
    }

    /**
     * Used when the visible range is unchanged: each container is rebound through the adapter,
     * then measured and laid out again at its current size and bounds, so data changes appear
     * without moving any view.
     */
    private void relayoutVisibleViews() {

        /*
         * 子ビュー群を再作成せずにレイアウトのみを作り変えます。
         */

        final AdapterBase adapter = getAdapter();

        for (int i = 0, count = getChildCount(); i < count; i++) {

            final View child = getChildAt(i);

            if (child instanceof SectionItemLayout) {

                final SectionItemLayout layout = (SectionItemLayout) child;

                if (layout.getSectionPosition() != -1) {

                    /*
                     * メインビューを作り直します。
                     */

                    if (layout.getItemPosition() == -1) {
                        final View section = layout.getConvertView();
                        final View newSection = adapter.getSectionView(
                                layout.getSectionPosition(), section, layout);
                        if (newSection != section) {
                            layout.removeAllViews();
                            layout.addView(newSection);
                        }
                    } else {
                        final View item = layout.getConvertView();
                        final View newItem = adapter.getItemView(
                                layout.getSectionPosition(),
                                layout.getItemPosition(),
                                layout.getTotalItemPosition(), item, layout);
                        if (newItem != item) {
                            layout.removeAllViews();
                            layout.addView(newItem);
                        }
                    }

                    /*
                     * 新しいビューを計測し直します。
                     */

                    final int wSpec = MeasureSpec.makeMeasureSpec(
                            layout.getMeasuredWidth(), MeasureSpec.EXACTLY);
                    final int hSpec = MeasureSpec.makeMeasureSpec(
                            layout.getMeasuredHeight(), MeasureSpec.EXACTLY);
                    layout.measure(wSpec, hSpec);

                    /*
                     * デフォルトレイアウト処理を実行します。
                     */

                    layout.layout(layout.getLeft(), layout.getTop(),
                            layout.getRight(), layout.getBottom());
                    layout.invalidate();
                }
            }
        }
    }

    /**
     * Lays out headers and items from the cached range, keeping a running top in view coordinates.
     * Continuing the range example, the first top is 40 - (0 + 50) = -10, so that row is partly
     * scrolled off.
     */
    private void layoutChildren() {

        /*
         * 描画開始位置を計算します。
         */

        int contentOffset = firstVisibleOffset - (getPaddingTop() + getScroll());
        int viewIndex = 0;
        int totalItemCount = firstVisibleFlatIndex;

        /*
         * セクション単位。
         */

        for (int i = firstSectionIndex; i <= lastSectionIndex; i++) {

            /*
             * セクション内項目単位。
             */

            int firstItemPosition = i == firstSectionIndex ? firstItemIndex : -1;

            int lastItemPosition = i == lastSectionIndex ? lastItemIndex
                    : itemsCount[i] - 1;

            for (int j = firstItemPosition; j <= lastItemPosition; j++) {

                /*
                 * セクションビューを取得します。
                 */

                if (j == -1) {
                    final SectionItemLayout layout = obtainSectionView(i,
                            totalItemCount);
                    addViewInLayout(layout, viewIndex++, layout.getLayoutParams(),
                            false);

                    /*
                     * セクションビューのレイアウトを計算します。
                     */

                    final int left = getPaddingLeft();
                    final int right = left + getWidth()
                            - (getPaddingLeft() + getPaddingRight());
                    final int top = contentOffset;
                    final int bottom = contentOffset + sectionHeight;

                    final int measureWidth = right - left;
                    final int measureHeight = bottom - top;

                    final int wSpec = MeasureSpec.makeMeasureSpec(measureWidth,
                            MeasureSpec.EXACTLY);
                    final int hSpec = MeasureSpec.makeMeasureSpec(measureHeight,
                            MeasureSpec.EXACTLY);

                    /*
                     * ビューのライフサイクルを実行します。
                     */

                    layout.measure(wSpec, hSpec);
                    layout.layout(left, top, right, bottom);
                    layout.invalidate();

                    contentOffset += sectionHeight;
                } else {

                    /*
                     * アイテムビューを取得します。
                     */
                    final SectionItemLayout layout = obtainItemView(i, j,
                            totalItemCount++);
                    addViewInLayout(layout, viewIndex++, layout.getLayoutParams(),
                            false);
                    /*
                     * アイテムビューのレイアウトを計算します。
                     */
                    final int left = layout.subtractLeftPadding(getPaddingLeft()
                            + itemHeight * (j % numColumns));
                    final int top = layout.subtractTopPadding(contentOffset);
                    final int right = left + layout.addHorizontalPadding(itemHeight);
                    final int bottom = top + layout.addVerticalPadding(itemHeight);
                    final int measureWidth = right - left;
                    final int measureHeight = bottom - top;
                    final int wSpec = MeasureSpec.makeMeasureSpec(measureWidth,
                            MeasureSpec.EXACTLY);
                    final int hSpec = MeasureSpec.makeMeasureSpec(measureHeight,
                            MeasureSpec.EXACTLY);
                    /*
                     * ビューのライフサイクルを実行します。
                     */
                    layout.measure(wSpec, hSpec);
                    layout.layout(left, top, right, bottom);
                    // Setting X and Y equal to the laid-out left and top zeroes any translation a
                    // container kept from a previous drag, where setX and setY moved it.
                    layout.setX(left);
                    layout.setY(top);
                    layout.invalidate();

                    // Advances to the next row after the last column or the section's last item,
                    // so 7 items in 3 columns advance after j = 2, 5 and 6.
                    if (j % numColumns == numColumns - 1
                            || j == itemsCount[i] - 1) {
                        contentOffset += itemHeight;
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the content fits; otherwise it sizes the fast scroll view to its
     * measurement and updates the thumb only while a scroll is in progress.
     */
    private void updateFastScrollThumb() {

        if (fastScrollView == null || contentHeight <= getHeight()) {
            return;
        }

        /*
         * FastScrollViewのサイズをメインレイアウトに合わせます。
         */

        fastScrollView.layout(0, 0, fastScrollView.getMeasuredWidth(),
                fastScrollView.getMeasuredHeight());

        /*
         * スクロール中の場合。
         */

        if (getScrollState() != 0) {
            fastScrollView.setScrollFraction(getScroll() * 1.0f
                    / (contentHeight - getHeight()));
        }
    }

    /**
     * WRAP_CONTENT is measured with no constraint, MATCH_PARENT takes this view's measured height,
     * and an explicit size is used as given; new containers get WRAP_CONTENT from
     * generateDefaultLayoutParams.
     */
    private int measureHeight(View view) {
        switch (view.getLayoutParams().height) {
            case LayoutParams.WRAP_CONTENT: {
                final int measureSpec = MeasureSpec.makeMeasureSpec(0,
                        MeasureSpec.UNSPECIFIED);
                view.measure(measureSpec, measureSpec);
                return view.getMeasuredHeight();
            }
            case LayoutParams.MATCH_PARENT:
                return getMeasuredHeight();
            default:
                return view.getLayoutParams().height;
        }
    }

    @Override
    protected int clampScroll(int value) {
        // When the content is shorter than the view, the inner min is negative and the outer max
        // pins the scroll to 0.
        return Math.max(0, Math.min(value, contentHeight - getHeight()));
    }

    @Override
    protected void onScrollChanged() {
        // The thumb fraction is scroll over the scrollable range: scroll 600 with content 2000 and
        // height 800 gives 0.5.
        if (fastScrollView != null && contentHeight > getHeight()) {
            fastScrollView.setScrollFraction(getScroll() * 1.0f
                    / (contentHeight - getHeight()));
        }
    }

    /**
     * During a drag, every action is consumed; only move, up and cancel act.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        /*
         * ドラッグ中でない場合。
         */
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        /*
         * ドラッグ中のタッチイベントを処理します。
         */
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouchUp(event);
                break;
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While dragging, the containers never see the gesture, so their click and long-click
        // handlers cannot fire mid-drag.
        if (!dragging) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return true;
        }
    }

    /**
     * Moves the dragged view by the finger delta since the last event, hit-tests its centre
     * against the snapshot slots, clamps the result to 0 through totalItemCount - 1, and shifts
     * neighbours only when the target changes.
     */
    private void onTouchMove(MotionEvent event) {
        /*
         * ドラッグ量を算出します。
         */
        float moveX = event.getX();
        float moveY = event.getY();
        // The first move after startDrag only records a baseline, so the view does not jump by the
        // finger's distance from an arbitrary origin.
        if (Float.isNaN(touchLastX)) {
            touchLastX = moveX;
            touchLastY = moveY;
            return;
        }
        float deltaX = moveX - touchLastX;
        float deltaY = moveY - touchLastY;
        /*
         * ドラッグ中アイテムを追従させます。
         */
        float dragViewX = dragView.getX() + deltaX;
        float dragViewY = dragView.getY() + deltaY;
        dragView.setX(dragViewX);
        dragView.setY(dragViewY);
        /*
         * 前回位置を更新します。
         */
        touchLastX = moveX;
        touchLastY = moveY;
        /*
         * ドラッグ位置を更新します。
         */
        int position = getPositionAt(dragView.getX() + dragView.getHeight() / 2,
                dragView.getY() + dragView.getHeight() / 2);
        position = Math.min(totalItemCount - 1, position);
        position = Math.max(0, position);
        /*
         * ドラッグ位置が変わった場合。
         */
        if (position != dragTargetPosition) {
            shiftDragViews(dragTargetPosition, position);
        }
    }

    /**
     * Drops the dragged view into its target slot, then renumbers every container by child order.
     * The first visible position is read before the view is moved, so the child index and position
     * offsets stay aligned.
     */
    private void onTouchUp(MotionEvent event) {
        int firstVisiblePosition = getFirstVisiblePosition();
        /*
         * ドラッグ中のアイテムを移動先に移動します。
         */
        removeViewInLayout(dragView);
        // Reinserting at the target child index makes child order match the on-screen order for
        // the renumbering below.
        addViewInLayout(dragView, dragTargetPosition - firstVisiblePosition,
                dragView.getLayoutParams(), true);
        /*
         * ドラッグ状態を解除します。
         */
        dragView.setDragging(false);
        /*
         * ドラッグ中アイテムのレイアウトを作り直します。
         */
        int left, top, right, bottom, w, h;
        left = (int) childX[dragTargetPosition - firstVisiblePosition];
        top = (int) childY[dragTargetPosition - firstVisiblePosition];
        left = dragView.subtractLeftPadding(left);
        top = dragView.subtractTopPadding(top);
        w = dragView.addHorizontalPadding(itemHeight);
        h = dragView.addVerticalPadding(itemHeight);
        right = left + w;
        bottom = top + h;
        w = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        h = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        dragView.measure(w, h);
        dragView.layout(left, top, right, bottom);
        /*
         * ドラッグ中のアイテム以外を移動前の位置に戻します。
         */
        for (int i = 0, l = getChildCount(); i < l; i++) {
            View v = getChildAt(i);
            if (v != fastScrollView) {
                ((SectionItemLayout) v).setX(childX[i]);
                ((SectionItemLayout) v).setY(childY[i]);
                ((SectionItemLayout) v).setItemPosition(firstVisiblePosition + i);
                ((SectionItemLayout) v).setTotalItemPosition(firstVisiblePosition
                        + i);
            }
        }
        /*
         * ドラッグ中解除に伴い状態を戻します。
         */
        Arrays.fill(dragViews, null);
        // NaN marks the slots as empty until the next startDrag fills them again.
        Arrays.fill(childX, Float.NaN);
        Arrays.fill(childY, Float.NaN);
        dragView = null;
        dragging = false;
        /*
         * ドラッグ終了を通知します。
         */
        if (dragListener != null) {
            dragListener.onDragEnd(this, dragStartPosition,
                    dragTargetPosition);
        }
    }

    /**
     * Expects a container among the visible children whose positions are consecutive item
     * positions starting at the first visible one. It snapshots every child's coordinates, growing
     * the arrays only when they are too small, and lays the dragged view at the left padding on
     * its own row.
     */
    public void startDrag(View view) {
        int left, top, right, bottom, w, h;
        dragging = true;
        dragView = (SectionItemLayout) view;
        dragTargetPosition = dragStartPosition = dragView.getItemPosition();
        touchLastX = Float.NaN;
        touchLastY = Float.NaN;
        /*
         * ビューの情報を取得します。
         */
        int childCount = getChildCount();
        // The fast scroll view is excluded from the count, on the basis that it is the last child.
        if (fastScrollView != null) {
            childCount--;
        }
        if (dragViews == null || dragViews.length < childCount) {
            dragViews = new View[childCount];
            childX = new float[childCount];
            childY = new float[childCount];
        }
        for (int i = 0, l = childCount; i < l; i++) {
            View v = getChildAt(i);
            if (v != fastScrollView) {
                dragViews[i] = v;
                childX[i] = v.getX();
                childY[i] = v.getY();
            }
        }
        /*
         * ドラッグ状態にします。
         */
        dragView.setDragging(true);
        /*
         * ドラッグ中アイテムのレイアウトを作り直します。
         */
        left = getPaddingLeft();
        // Position minus the first visible position converts an item position into a child index
        // into the snapshot.
        top = (int) childY[dragStartPosition - getFirstVisiblePosition()];
        left = dragView.subtractLeftPadding(left);
        top = dragView.subtractTopPadding(top);
        w = dragView.addHorizontalPadding(itemHeight);
        h = dragView.addVerticalPadding(itemHeight);
        right = left + w;
        bottom = top + h;
        w = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        h = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        dragView.measure(w, h);
        dragView.layout(left, top, right, bottom);
    }

    /**
     * Returns the current target when the point is outside the view, so leaving the bounds freezes
     * the target. Otherwise it returns the position of the first slot containing the point, or the
     * last visible position when no slot does.
     */
    private int getPositionAt(float x, float y) {
        if (x < 0 || x >= getWidth() - 1 || y < 0 || y >= getHeight() - 1) {
            return dragTargetPosition;
        }
        int position = getFirstVisiblePosition();
        int count = getChildCount() - (fastScrollView != null ? 1 : 0);
        for (int i = 0; i < count; i++) {
            if (childX[i] <= x && x < childX[i] + itemHeight
                    && childY[i] <= y && y < childY[i] + itemHeight) {
                return position + i;
            }
        }
        return position + count - 1;
    }

    /**
     * Moves the dragged entry one slot at a time from src to dst, sending each displaced view into
     * the neighbour's original slot. With src 2 and dst 4, the views from slots 3 and 4 end up at
     * slots 2 and 3; the dragged view is skipped because it follows the finger.
     */
    private void shiftDragViews(int src, int dst) {
        int firstVisiblePosition = getFirstVisiblePosition();
        if (src < dst) {
            for (int i = src; i < dst; i++) {
                View view = dragViews[i - firstVisiblePosition];
                View nextView = dragViews[i - firstVisiblePosition + 1];
                dragViews[i - firstVisiblePosition] = nextView;
                dragViews[i - firstVisiblePosition + 1] = view;
                if (view != null && view != dragView) {
                    view.setX(childX[i - firstVisiblePosition + 1]);
                    view.setY(childY[i - firstVisiblePosition + 1]);
                }
                if (nextView != null && nextView != dragView) {
                    nextView.setX(childX[i - firstVisiblePosition]);
                    nextView.setY(childY[i - firstVisiblePosition]);
                }
            }
        } else {
            for (int i = src; i > dst; i--) {
                View view = dragViews[i - firstVisiblePosition];
                View prevView = dragViews[i - firstVisiblePosition - 1];
                dragViews[i - firstVisiblePosition] = prevView;
                dragViews[i - firstVisiblePosition - 1] = view;
                if (view != null && view != dragView) {
                    view.setX(childX[i - firstVisiblePosition - 1]);
                    view.setY(childY[i - firstVisiblePosition - 1]);
                }
                if (prevView != null && prevView != dragView) {
                    prevView.setX(childX[i - firstVisiblePosition]);
                    prevView.setY(childY[i - firstVisiblePosition]);
                }
            }
        }
        dragTargetPosition = dst;
    }

    /**
     * While dragging, the dragged child is drawn last so it stays on top. Earlier children keep
     * their order and later ones move up by one: with 5 children, the first visible position 0 and
     * dragStart 2, the order is 0, 1, 3, 4, 2.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        if (!dragging) {
            return super.getChildDrawingOrder(childCount, i);
        } else {
            int firstVisiblePosition = getFirstVisiblePosition();
            if (i + firstVisiblePosition < dragStartPosition) {
                return i;
            } else if (i < childCount - 1) {
                return i + 1;
            } else {
                return dragStartPosition - getFirstVisiblePosition();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Pulls the scroll back when a larger measured height leaves it past the end, but only
        // when the measured size fits within the screen dimensions from ScreenUtil.
        if (contentHeight - getMeasuredHeight() > 0
                && getScroll() > (contentHeight - getMeasuredHeight())
                && getMeasuredWidth() <= ScreenUtil.getScreenWidth()
                && getMeasuredHeight() <= ScreenUtil.getScreenHeight()) {
            applyScroll(contentHeight - getMeasuredHeight(), false);
        }
        // The fast scroll view is measured to cover this whole view.
        if (fastScrollView != null) {
            int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                    MeasureSpec.EXACTLY);
            int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
                    MeasureSpec.EXACTLY);
            fastScrollView.measure(w, h);
        }
    }

    /**
     * Snapshots the cached range, recomputes it, and rebinds in place when nothing changed and no
     * drag is active. Otherwise it recycles all containers, rebuilds them and updates the thumb.
     */
    @Override
    protected void layoutContent(int l, int t, int r, int b) {

        /*
         * アダプタとアイテム数が設定されているかどうかを確認します。
         */

        if (getAdapter() == null || itemsCount == null
                || itemsCount.length == 0) {
            recycleVisibleViews();
            return;
        }

        /*
         * 現在のビューのレイアウトパラメータを取得します。
         */

        final int oldLayoutScroll = layoutScroll;
        final int oldFirstVisibleOffset = firstVisibleOffset;
        final int oldFirstSectionIndex = firstSectionIndex;
        final int oldFirstItemIndex = firstItemIndex;
        final int oldFirstVisibleFlatIndex = firstVisibleFlatIndex;
        final int oldLastSectionIndex = lastSectionIndex;
        final int oldLastItemIndex = lastItemIndex;

        /*
         * 表示すべきビューのレイアウトパラメータを計算します。
         */

        computeVisibleRange();

        /*
         * レイアウトパラメータに変化があるかどうかを確認します。
         */

        if (!dragging &&
                oldLayoutScroll == layoutScroll
                && oldFirstVisibleOffset == firstVisibleOffset
                && oldFirstSectionIndex == firstSectionIndex
                && oldFirstItemIndex == firstItemIndex
                && oldFirstVisibleFlatIndex == firstVisibleFlatIndex
                && oldLastSectionIndex == lastSectionIndex
                && oldLastItemIndex == lastItemIndex && b - t == layoutHeight) {
            relayoutVisibleViews();
        } else {
            recycleVisibleViews();
            layoutChildren();
            updateFastScrollThumb();
        }

        /*
         * レイアウトの高さを記録します。
         */

        layoutHeight = b - t;
    }

    @Override
    public void onClick(View v) {
        // Within this class, only containers built in the obtain methods register this listener,
        // which the cast relies on.
        if (itemClickListener != null) {
            final SectionItemLayout layout = (SectionItemLayout) v;
            final View item = layout.getConvertView();
            itemClickListener.onItemClick(this, item,
                    layout.getSectionPosition(),
                    layout.getItemPosition(),
                    layout.getTotalItemPosition(),
                    layout.getItemId());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (itemLongClickListener != null) {
            final SectionItemLayout layout = (SectionItemLayout) v;
            final View item = layout.getConvertView();
            itemLongClickListener.onItemLongClick(this, item,
                    layout.getSectionPosition(),
                    layout.getItemPosition(),
                    layout.getTotalItemPosition(),
                    layout.getItemId());
        }
        // Returning true consumes the long press even without a listener, so no click follows it.
        return true;
    }

    private void recycleItemView(SectionItemLayout layout) {
        final int viewType = layout.getItemViewType() | 0x10000000;
        setViewAt(viewType, layout);
    }

    private void recycleSectionView(SectionItemLayout layout) {
        final int viewType = layout.getItemViewType();
        setViewAt(viewType, layout);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        /*
         * 幅・高さともにコンテンツに合わせます。
         */
        return new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    /**
     * Only the superclass state is saved, wrapped in a Bundle; restore unwraps it by the same key,
     * which requires the state to come from this method.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("STATE_KEY_SUPER", super.onSaveInstanceState());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(((Bundle) state)
                .getParcelable("STATE_KEY_SUPER"));
        applyPendingScroll();
    }

    /**
     * Maps the thumb fraction to a grid row and that row's first flat position, counts the headers
     * above it, scrolls there and builds a label according to sortBy. With counts {5,2}, 3 columns
     * and rows {0,3,5}, fraction 0.9 gives row 1 and position 3, one header, section 0, and scroll
     * header + row.
     */
    @Override
    public String getSectionLabel(FastScrollView view, float fraction) {

        /*
         * ポジションを取得します。
         */

        int row = (int) (fraction * (totalPositions.length - 1));
        int position = totalPositions[row];

        /*
         * ポジションまでに現れる見出しの数を数えます。
         */

        int sectionCount = 0;
        int totalItemPosition = 0;
        // Counts the sections reached up to and including the one holding the position; for
        // position 0 the loop body never runs and the count is 0.
        for (int i = 0; i < itemsCount.length && position != totalItemPosition; i++) {
            sectionCount++;
            totalItemPosition += itemsCount[i];
            if (position <= totalItemPosition) {
                break;
            }
        }

        /*
         * ポジションを含むセクションを求めます。
         */

        int sectionIndex = 0;
        int itemCount = 0;
        // The section index is the first section whose running total exceeds the position.
        for (int i = 0; i < itemsCount.length; i++) {
            itemCount += itemsCount[i];
            if (itemCount > position) {
                break;
            }
            sectionIndex++;
        }

        /*
         * スクロールを行います。
         */

        setScroll(Math.min(contentHeight - getHeight(),
                sectionHeight * sectionCount + itemHeight * row));

        /*
         * ラベルを作成します。
         */

        if (hasSections) {
            SectionAdapterBase adapter = (SectionAdapterBase) getAdapter();
            final ListItem section = (ListItem) adapter.getSection(sectionIndex);
            // Under UploadDate the section's display date is used; otherwise its display name,
            // falling back to the previous section when the lookup returns null.
            return sortBy != null && sortBy == SortBy.UploadDate
                    ? ((SectionItem) section).getDisplayDate() : section != null
                    ? section.getDisplayName()
                    : ((ListItem) adapter.getSection(sectionIndex - 1)).getDisplayName();
        } else if (sortBy != null) {
            // Without sections the adapter is treated as a SectionedPhotoGridAdapter; a
            // LocalGridFragment.SectionAdapter is labelled by creation date under CreateDate and
            // by file size otherwise, and an empty string stands for a missing item or a
            // non-positive value.
            SectionedPhotoGridAdapter adapter = (SectionedPhotoGridAdapter) getAdapter();
            if (adapter instanceof LocalGridFragment.SectionAdapter) {
                LocalGridFragment.SectionAdapter sectionAdapter = ((LocalGridFragment.SectionAdapter) adapter);
                LocalMediaItem mediaItem = sectionAdapter.getLocalItem(position);
                return sortBy == SortBy.CreateDate
                        ? mediaItem != null && mediaItem.getCreateDate() > 0
                        ? DateUtil.formatDateLocalized(mediaItem.getCreateDate(), false)
                        : "" : mediaItem != null && mediaItem.getFileSize() > 0
                        ? ValueFormatter.formatFileSize(mediaItem.getFileSize(), false) : "";
            } else {
                // Other adapters look up the photo by section, row and position; UserOrder formats
                // position + 1 and the total, so position 3 of 7 items gives arguments 4 and 7.
                PhotoItem photoItem = adapter.getPhotoItem(sectionIndex, row,
                        position);
                if (photoItem != null) {
                    if (sortBy == SortBy.FileName) {
                        return photoItem.getDisplayTitle();
                    } else if (sortBy == SortBy.FileSize) {
                        return photoItem.getFileSize() > 0
                                ? ValueFormatter.formatFileSize(photoItem.getFileSize(), false) : "";
                    } else if (sortBy == SortBy.UserOrder) {
                        return getResources().getString(R.string.integer_of_integer,
                                position + 1, totalItemCount);
                    }
                }
            }
        }
        // Also returned when sortBy is null without sections, or when no branch above matched.
        return "";
    }

    @Override
    public void onScrollStart(FastScrollView view) {
        if (fastScrollListener != null) {
            fastScrollListener.onFastScrollStart(this);
        }
    }

    @Override
    public void onScrollEnd(FastScrollView view) {
        if (fastScrollListener != null) {
            fastScrollListener.onFastScrollEnd(this);
        }
    }
}
