/*
 * Wraps one item view of a sectioned list in a frame that can take on a dragged background, and
 * keeps the item's id, view type and three positions on the child's params. The three positions
 * are independent fields, each set and read on its own, with -1 meaning unset; none is derived
 * from another. Dragging works as in the other draggable wrappers: the background's padding is
 * read once, and the add and subtract helpers apply it only while setDragging(true) is in effect.
 * Every accessor goes through child 0, so that child must exist and hold SectionItemLayoutParams.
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

public class SectionItemLayout extends FrameLayout {

    private boolean dragging;


    private final Drawable dragBackground;

    private final int paddingBottom;

    private final int paddingLeft;

    private final int paddingRight;

    private final int paddingTop;


    public SectionItemLayout(Context context) {
        super(context);
        Resources resources = getResources();
        dragBackground = ResourcesCompat.getDrawable(resources, R.drawable.background_user_sort, null);
        Rect padding = new Rect();
        // getPadding fills the Rect with the drawable's own padding, and the four fields copy it
        // so the helpers below need no drawable call.
        dragBackground.getPadding(padding);
        paddingLeft = padding.left;
        paddingTop = padding.top;
        paddingRight = padding.right;
        paddingBottom = padding.bottom;
    }

    /**
     * Example: with left and right padding of 10 while dragging, a width of 200 becomes 220;
     * otherwise the width is returned unchanged.
     */
    public int addHorizontalPadding(int width) {
        int horizontalPadding = (dragging) ? paddingLeft + paddingRight : 0;
        return width + horizontalPadding;
    }

    /**
     * Example: with top padding 4 and bottom padding 6 while dragging, a height of 50 becomes 60.
     */
    public int addVerticalPadding(int height) {
        int verticalPadding = (dragging) ? paddingTop + paddingBottom : 0;
        return height + verticalPadding;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        // Any other params type is converted through generateLayoutParams(ViewGroup.LayoutParams)
        // when a child is added.
        return params instanceof SectionItemLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new SectionItemLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attributeSet) {
        return new SectionItemLayoutParams(getContext(), attributeSet);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        // Width and height are kept, and margins and gravity are copied; all three positions start
        // at -1.
        return DraggableItemLayout.copyMarginsAndGravity(params, new SectionItemLayoutParams(params.width, params.height));
    }

    /**
     * Returns null when the frame is empty, and each accessor below then throws
     * NullPointerException.
     */
    public View getConvertView() {
        return getChildAt(0);
    }

    public long getItemId() {
        View view = getConvertView();
        SectionItemLayoutParams layoutParams = (SectionItemLayoutParams) view.getLayoutParams();
        return layoutParams.itemId;
    }

    public int getItemPosition() {
        View view = getConvertView();
        SectionItemLayoutParams layoutParams = (SectionItemLayoutParams) view.getLayoutParams();
        // Reads itemPosition, which is stored apart from sectionPosition and totalItemPosition;
        // setting one leaves the others as they were.
        return layoutParams.itemPosition;
    }


    public int getItemViewType() {
        View view = getConvertView();
        SectionItemLayoutParams layoutParams = (SectionItemLayoutParams) view.getLayoutParams();
        return layoutParams.viewType;
    }

    public int getSectionPosition() {
        View view = getConvertView();
        SectionItemLayoutParams layoutParams = (SectionItemLayoutParams) view.getLayoutParams();
        return layoutParams.sectionPosition;
    }

    public int getTotalItemPosition() {
        View view = getConvertView();
        SectionItemLayoutParams layoutParams = (SectionItemLayoutParams) view.getLayoutParams();
        return layoutParams.totalItemPosition;
    }

    public int subtractLeftPadding(int left) {
        int leftPadding = (dragging) ? -paddingLeft : 0;
        return left + leftPadding;
    }

    /**
     * Example: a top of 120 with a top padding of 6 gives 114 while dragging, which moves the
     * frame up so that the child stays in place.
     */
    public int subtractTopPadding(int top) {
        int topPadding = (dragging) ? -paddingTop : 0;
        return top + topPadding;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
        if (dragging) {
            // The drawable's padding is applied to this view along with the background.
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
        SectionItemLayoutParams layoutParams = (SectionItemLayoutParams) view.getLayoutParams();
        layoutParams.itemId = itemId;
    }

    public void setItemPosition(int position) {
        View view = getConvertView();
        SectionItemLayoutParams layoutParams = (SectionItemLayoutParams) view.getLayoutParams();
        layoutParams.itemPosition = position;
    }

    public void setItemViewType(int itemViewType) {
        View view = getConvertView();
        SectionItemLayoutParams layoutParams = (SectionItemLayoutParams) view.getLayoutParams();
        layoutParams.viewType = itemViewType;
    }

    public void setSectionPosition(int position) {
        View view = getConvertView();
        SectionItemLayoutParams layoutParams = (SectionItemLayoutParams) view.getLayoutParams();
        layoutParams.sectionPosition = position;
    }

    public void setTotalItemPosition(int position) {
        View view = getConvertView();
        SectionItemLayoutParams layoutParams = (SectionItemLayoutParams) view.getLayoutParams();
        layoutParams.totalItemPosition = position;
    }


    public static class SectionItemLayoutParams extends LayoutParams {

        long itemId;

        int itemPosition;

        int sectionPosition;

        int totalItemPosition;

        int viewType;

        public SectionItemLayoutParams(int width, int height) {
            super(width, height);
            // All three positions start at -1, and itemId and viewType start at zero.
            sectionPosition = -1;
            itemPosition = -1;
            totalItemPosition = -1;
        }

        public SectionItemLayoutParams(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            sectionPosition = -1;
            itemPosition = -1;
            totalItemPosition = -1;
        }

    }

}
