/*
 * Drag-capable item wrapper that works like DraggableItemLayout, except that a child added without
 * params fills the frame's width instead of wrapping it. The drag background's padding is read
 * once at construction; setDragging shows or clears that background. While dragging, the add and
 * subtract helpers grow the frame and shift its origin by the padding, so the child's content
 * keeps its size and place. Item id, position and view type live on child 0's
 * WideDraggableItemLayoutParams, so that child must be present before any accessor runs.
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

public class WideDraggableItemLayout extends FrameLayout {

    private boolean dragging;


    private final Drawable dragBackground;

    private final int paddingBottom;

    private final int paddingLeft;

    private final int paddingRight;

    private final int paddingTop;


    public WideDraggableItemLayout(Context context) {
        super(context);
        Resources resources = getResources();
        dragBackground = ResourcesCompat.getDrawable(resources, R.drawable.background_user_sort, null);
        Rect padding = new Rect();
        // The padding recorded here is the padding the view takes on once setDragging(true)
        // installs the drawable.
        dragBackground.getPadding(padding);
        paddingLeft = padding.left;
        paddingTop = padding.top;
        paddingRight = padding.right;
        paddingBottom = padding.bottom;
    }

    public int addHorizontalPadding(int width) {
        // Example: with left and right padding of 8 while dragging, a width of 300 becomes 316.
        int horizontalPadding = (dragging) ? paddingLeft + paddingRight : 0;
        return width + horizontalPadding;
    }

    public int addVerticalPadding(int height) {
        // Example: with top padding 6 and bottom padding 10 while dragging, a height of 80 becomes
        // 96.
        int verticalPadding = (dragging) ? paddingTop + paddingBottom : 0;
        return height + verticalPadding;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        // Other params types are converted through generateLayoutParams(ViewGroup.LayoutParams)
        // when the child is added.
        return params instanceof WideDraggableItemLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new WideDraggableItemLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attributeSet) {
        return new WideDraggableItemLayoutParams(getContext(), attributeSet);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        // Width and height are kept, and margins and gravity are copied through the shared helper;
        // position starts at -1.
        return DraggableItemLayout.copyMarginsAndGravity(params, new WideDraggableItemLayoutParams(params.width, params.height));
    }

    public View getConvertView() {
        // Returns null when the frame is empty, and the item accessors then throw
        // NullPointerException.
        return getChildAt(0);
    }

    public long getItemId() {
        View view = getConvertView();
        // The cast throws ClassCastException if the child carries params of another type.
        WideDraggableItemLayoutParams layoutParams = (WideDraggableItemLayoutParams) view.getLayoutParams();
        return layoutParams.itemId;
    }

    public int getItemPosition() {
        View view = getConvertView();
        WideDraggableItemLayoutParams layoutParams = (WideDraggableItemLayoutParams) view.getLayoutParams();
        return layoutParams.position;
    }

    public int getItemViewType() {
        View view = getConvertView();
        WideDraggableItemLayoutParams layoutParams = (WideDraggableItemLayoutParams) view.getLayoutParams();
        return layoutParams.viewType;
    }

    public int subtractLeftPadding(int left) {
        // Example: a left of 50 with a left padding of 8 returns 42 while dragging, and 50
        // otherwise.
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
            // Installing the drawable also applies its padding to this view, the same padding the
            // helpers add and subtract.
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
        WideDraggableItemLayoutParams layoutParams = (WideDraggableItemLayoutParams) view.getLayoutParams();
        layoutParams.itemId = itemId;
    }

    public void setItemPosition(int position) {
        View view = getConvertView();
        WideDraggableItemLayoutParams layoutParams = (WideDraggableItemLayoutParams) view.getLayoutParams();
        layoutParams.position = position;
    }

    public void setItemViewType(int itemViewType) {
        View view = getConvertView();
        WideDraggableItemLayoutParams layoutParams = (WideDraggableItemLayoutParams) view.getLayoutParams();
        layoutParams.viewType = itemViewType;
    }


    public static class WideDraggableItemLayoutParams extends LayoutParams {

        long itemId;

        int position;

        int viewType;

        public WideDraggableItemLayoutParams(int width, int height) {
            super(width, height);
            // -1 marks a position that has not been set; itemId and viewType start at zero.
            position = -1;
        }

        public WideDraggableItemLayoutParams(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            position = -1;
        }

        public int getPosition() {
            return position;
        }

    }

}
