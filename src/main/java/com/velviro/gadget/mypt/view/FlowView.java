package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import adapter.DraggableViewAdapter;

/**
 * Vertical list whose rows are as tall as their content (a FlowImageLayout grows with its
 * photo's aspect ratio). Heights of rows not measured yet are estimated from the rows that were,
 * so the content height settles as the list is scrolled. Only the visible rows are attached;
 * rows leaving the screen are recycled per view type.
 */
public class FlowView extends AdapterLayout<DraggableViewAdapter> implements View.OnClickListener {

    public interface OnItemClickListener {

        void onItemClick(FlowView parent, View view, int position, long id);
    }

    private OnItemClickListener itemClickListener;

    /**
     * Attached rows by adapter position.
     */
    private final SparseArray<View> activeViews = new SparseArray<>();
    /**
     * View type each attached row was bound with, by adapter position.
     */
    private final SparseIntArray activeTypes = new SparseIntArray();
    /**
     * Measured height per position.
     */
    private final SparseIntArray heights = new SparseIntArray();
    private int contentHeight;
    /**
     * The adapter the attached rows were made by.
     */
    private DraggableViewAdapter boundAdapter;

    public FlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Positions of the rows on screen, top to bottom.
     */
    public int[] getVisiblePositions() {
        int[] positions = new int[activeViews.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = activeViews.keyAt(i);
        }
        return positions;
    }

    /**
     * The row view at a visible position, or null when that row is not on screen.
     */
    public View getViewAt(int position) {
        return activeViews.get(position);
    }

    @Override
    protected void clearViews() {
        super.clearViews();
        // After a data change the attached rows go back to the pool, so the next layout rebinds
        // them. Rows of a replaced adapter are dropped, with the heights measured for it.
        DraggableViewAdapter adapter = getAdapter();
        boolean sameAdapter = adapter != null && adapter == boundAdapter;
        for (int i = 0; i < activeViews.size(); i++) {
            View view = activeViews.valueAt(i);
            removeViewInLayout(view);
            if (sameAdapter && activeViews.keyAt(i) < adapter.getCount()) {
                setViewAt(activeTypes.get(activeViews.keyAt(i)), view);
            }
        }
        activeViews.clear();
        activeTypes.clear();
        if (!sameAdapter) {
            heights.clear();
        }
        boundAdapter = adapter;
        requestLayout();
        invalidate();
    }

    private int estimatedHeight() {
        if (heights.size() == 0) {
            // A square photo row until something was measured.
            return getWidth() - getPaddingLeft() - getPaddingRight();
        }
        long sum = 0;
        for (int i = 0; i < heights.size(); i++) {
            sum += heights.valueAt(i);
        }
        return (int) (sum / heights.size());
    }

    private int heightAt(int position, int estimate) {
        return heights.get(position, estimate);
    }

    private int computeContentHeight(int count, int estimate) {
        int height = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < count; i++) {
            height += heightAt(i, estimate);
        }
        return height;
    }

    @Override
    protected int clampScroll(int value) {
        return Math.max(0, Math.min(value, contentHeight - getHeight()));
    }

    @Override
    protected void layoutContent(int l, int t, int r, int b) {
        DraggableViewAdapter adapter = getAdapter();
        int count = adapter != null ? adapter.getCount() : 0;
        int width = (r - l) - getPaddingLeft() - getPaddingRight();
        int viewHeight = b - t;
        int estimate = estimatedHeight();
        contentHeight = computeContentHeight(count, estimate);
        if (count == 0 || width <= 0) {
            recycleAll(adapter, 0, -1);
            return;
        }
        int scroll = getScroll();
        if (scroll > 0 && scroll > contentHeight - viewHeight) {
            // The content shrank: the offset is pulled back without a new layout pass.
            applyScrollSilently(Math.max(0, contentHeight - viewHeight));
            scroll = getScroll();
        }

        // Finds the first row reaching into the window.
        int position = 0;
        int top = getPaddingTop();
        while (position < count && top + heightAt(position, estimate) <= scroll) {
            top += heightAt(position, estimate);
            position++;
        }
        int first = position;
        int last = first;
        while (position < count && top < scroll + viewHeight) {
            last = position;
            position++;
            top += heightAt(last, estimate);
        }
        recycleAll(adapter, first, last);

        int y = topOf(first, estimate) - scroll;
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = first; i <= last && i < count; i++) {
            View view = obtainView(adapter, i);
            view.measure(widthSpec, heightSpec);
            int height = view.getMeasuredHeight();
            heights.put(i, height);
            view.layout(getPaddingLeft(), y, getPaddingLeft() + width, y + height);
            y += height;
        }
        contentHeight = computeContentHeight(count, estimatedHeight());
    }

    private void applyScrollSilently(int scroll) {
        // FlingScrollLayout lays out again on a change; the layout in progress then repeats with
        // the pulled back offset, which is the wanted result.
        applyScroll(scroll, false);
    }

    private int topOf(int position, int estimate) {
        int top = getPaddingTop();
        for (int i = 0; i < position; i++) {
            top += heightAt(i, estimate);
        }
        return top;
    }

    /**
     * Detaches the rows outside first..last into the pool.
     */
    private void recycleAll(DraggableViewAdapter adapter, int first, int last) {
        for (int i = activeViews.size() - 1; i >= 0; i--) {
            int position = activeViews.keyAt(i);
            if (position < first || position > last) {
                View view = activeViews.valueAt(i);
                removeViewInLayout(view);
                activeViews.removeAt(i);
                if (adapter != null && position < adapter.getCount()) {
                    setViewAt(adapter.getItemViewType(position), view);
                }
            }
        }
    }

    /**
     * An attached row is kept as it is; a new one is bound from a pooled view of its type.
     */
    private View obtainView(DraggableViewAdapter adapter, int position) {
        View view = activeViews.get(position);
        if (view != null) {
            return view;
        }
        int type = adapter.getItemViewType(position);
        View convertView = super.getViewAt(type);
        view = adapter.getView(position, convertView, this);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
        }
        view.setOnClickListener(this);
        addViewInLayout(view, -1, params, true);
        activeViews.put(position, view);
        activeTypes.put(position, type);
        return view;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View view) {
        if (itemClickListener == null) {
            return;
        }
        int index = activeViews.indexOfValue(view);
        if (index >= 0) {
            int position = activeViews.keyAt(index);
            itemClickListener.onItemClick(this, view, position, getAdapter().getItemId(position));
        }
    }
}
