/*
 * Wraps one list item view in a frame that can switch into a dragged look, and keeps the item's
 * id, position and view type on the child's layout params rather than on the frame itself. The
 * drag background's padding is read once in the constructor, and setDragging shows or clears that
 * background. While dragging, the add…Padding and subtract…Padding helpers let the caller grow the
 * frame by that padding and move its origin back, so the child's content keeps its size and screen
 * position. Every item accessor reads or writes the params of child 0, so a child holding
 * DraggableItemLayoutParams has to be added before any of them is called.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.res.ResourcesCompat;

import com.velviro.gadget.mypt.R;

public class DraggableItemLayout extends FrameLayout {

    /**
     * Set only by setDragging; while it is false, every padding helper returns its input
     * unchanged.
     */
    private boolean dragging;


    /**
     * Loaded once per instance; the constructor reads its padding at once, so a missing drawable
     * would throw there.
     */
    private final Drawable dragBackground;

    /**
     * The four padding fields hold the drag background's own padding, captured so the helpers need
     * no further drawable call.
     */
    private final int paddingBottom;

    private final int paddingLeft;

    private final int paddingRight;

    private final int paddingTop;


    public DraggableItemLayout(Context context) {
        super(context);
        Resources resources = context.getResources();
        dragBackground = ResourcesCompat.getDrawable(resources, R.drawable.background_user_sort, null);
        Rect padding = new Rect();
        dragBackground.getPadding(padding);
        paddingLeft = padding.left;
        paddingTop = padding.top;
        paddingRight = padding.right;
        paddingBottom = padding.bottom;
    }

    /**
     * Example: with left and right padding of 8 while dragging, a width of 100 becomes 116; when
     * not dragging, 100 stays 100.
     */
    public int addHorizontalPadding(int width) {
        int horizontalPadding = (dragging) ? paddingLeft + paddingRight : 0;
        return width + horizontalPadding;
    }

    public int addVerticalPadding(int height) {
        int verticalPadding = (dragging) ? paddingTop + paddingBottom : 0;
        return height + verticalPadding;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        // Rejecting other params types makes ViewGroup convert them through
        // generateLayoutParams(ViewGroup.LayoutParams) when a child is added, so the item fields
        // are always present on the child.
        return params instanceof DraggableItemLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new DraggableItemLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attributeSet) {
        return new DraggableItemLayoutParams(getContext(), attributeSet);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        // Keeps the source width and height, then copies margins and gravity through
        // copyMarginsAndGravity; the item fields start at their defaults, with position -1.
        return copyMarginsAndGravity(params, new DraggableItemLayoutParams(params.width, params.height));
    }

    /**
     * Gives result the margins and gravity that params carries; SectionItemLayout and
     * WideDraggableItemLayout convert their children's params through it too.
     */
    static LayoutParams copyMarginsAndGravity(ViewGroup.LayoutParams params, LayoutParams result) {
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            result.setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
        }
        if (params instanceof FrameLayout.LayoutParams) {
            result.gravity = ((FrameLayout.LayoutParams) params).gravity;
        }
        return result;
    }

    /**
     * Returns null when no child is attached, and the item accessors below then throw
     * NullPointerException.
     */
    public View getConvertView() {
        return getChildAt(0);
    }

    public long getItemId() {
        View view = getConvertView();
        // The cast throws ClassCastException if the child carries params of another type.
        DraggableItemLayoutParams layoutParams = (DraggableItemLayoutParams) view.getLayoutParams();
        return layoutParams.itemId;
    }

    public int getItemPosition() {
        View view = getConvertView();
        DraggableItemLayoutParams layoutParams = (DraggableItemLayoutParams) view.getLayoutParams();
        return layoutParams.position;
    }

    public int getItemViewType() {
        View view = getConvertView();
        DraggableItemLayoutParams layoutParams = (DraggableItemLayoutParams) view.getLayoutParams();
        return layoutParams.viewType;
    }

    /**
     * Moves an origin back by the left padding while dragging, e.g. left 100 with padding 8
     * becomes 92, so the content inside the padded background lines up with where it was.
     */
    public int subtractLeftPadding(int left) {
        int leftPadding = (dragging) ? -paddingLeft : 0;
        return left + leftPadding;
    }

    public int subtractTopPadding(int top) {
        int topPadding = (dragging) ? -paddingTop : 0;
        return top + topPadding;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
        if (dragging) {
            // Setting a background drawable also applies the drawable's padding to this view,
            // which is the padding the helper methods account for.
            setBackgroundDrawable(dragBackground);
        } else {
            setBackgroundDrawable(null);
            // Padding is zeroed explicitly so that the child returns to the frame's edges once the
            // drag background is gone.
            setPadding(0, 0, 0, 0);
        }
    }

    public void setItemId(long itemId) {
        View view = getConvertView();
        DraggableItemLayoutParams layoutParams = (DraggableItemLayoutParams) view.getLayoutParams();
        layoutParams.itemId = itemId;
    }

    public void setItemPosition(int position) {
        View view = getConvertView();
        DraggableItemLayoutParams layoutParams = (DraggableItemLayoutParams) view.getLayoutParams();
        layoutParams.position = position;
    }

    public void setItemViewType(int itemViewType) {
        View view = getConvertView();
        DraggableItemLayoutParams layoutParams = (DraggableItemLayoutParams) view.getLayoutParams();
        layoutParams.viewType = itemViewType;
    }


    public static class DraggableItemLayoutParams extends LayoutParams {

        /**
         * Zero until setItemId is called on the owning layout.
         */
        long itemId;

        int position;

        int viewType;

        public DraggableItemLayoutParams(int width, int height) {
            super(width, height);
            // -1 marks a position that has not been set yet.
            position = -1;
        }

        public DraggableItemLayoutParams(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            position = -1;
        }

        public int getPosition() {
            return position;
        }

    }

}
