/*
 * Wraps one list item view in a frame and keeps the item's id, position and view type on that
 * child's ItemLayoutParams instead of on the frame. Every accessor goes through child 0, so the
 * child must be added first, and checkLayoutParams forces any other params to be converted into
 * ItemLayoutParams when the child is added. Unlike the draggable wrappers, it has no drag state,
 * and a child added without params fills the width.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ItemLayout extends FrameLayout {

    public ItemLayout(Context context) {
        super(context);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        // Other params types fail this check and are converted through
        // generateLayoutParams(ViewGroup.LayoutParams) when a child is added.
        return params instanceof ItemLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new ItemLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attributeSet) {
        return new ItemLayoutParams(getContext(), attributeSet);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        // Copies width and height, then the margins and, for FrameLayout params, the gravity; the
        // item fields start at their defaults.
        ItemLayoutParams itemParams = new ItemLayoutParams(params.width, params.height);
        if (params instanceof MarginLayoutParams) {
            MarginLayoutParams margins = (MarginLayoutParams) params;
            itemParams.setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
        }
        if (params instanceof LayoutParams) {
            itemParams.gravity = ((LayoutParams) params).gravity;
        }
        return itemParams;
    }

    /**
     * Returns null when the frame is empty, and the accessors below then throw
     * NullPointerException.
     */
    public View getConvertView() {
        return getChildAt(0);
    }

    public long getItemId() {
        View view = getConvertView();
        // Throws ClassCastException if the child holds params of another type.
        ItemLayoutParams layoutParams = (ItemLayoutParams) view.getLayoutParams();
        return layoutParams.itemId;
    }

    public int getItemPosition() {
        View view = getConvertView();
        ItemLayoutParams layoutParams = (ItemLayoutParams) view.getLayoutParams();
        return layoutParams.position;
    }

    public int getItemViewType() {
        View view = getConvertView();
        ItemLayoutParams layoutParams = (ItemLayoutParams) view.getLayoutParams();
        return layoutParams.viewType;
    }

    public void setItemId(long itemId) {
        View view = getConvertView();
        ItemLayoutParams layoutParams = (ItemLayoutParams) view.getLayoutParams();
        layoutParams.itemId = itemId;
    }

    public void setItemPosition(int position) {
        View view = getConvertView();
        ItemLayoutParams layoutParams = (ItemLayoutParams) view.getLayoutParams();
        layoutParams.position = position;
    }

    public void setItemViewType(int itemViewType) {
        View view = getConvertView();
        ItemLayoutParams layoutParams = (ItemLayoutParams) view.getLayoutParams();
        layoutParams.viewType = itemViewType;
    }


    public static class ItemLayoutParams extends LayoutParams {

        long itemId;

        int position;

        int viewType;

        public ItemLayoutParams(int width, int height) {
            super(width, height);
            // -1 marks a position that has not been set; itemId and viewType start at zero.
            position = -1;
        }

        public ItemLayoutParams(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            position = -1;
        }

    }

}
