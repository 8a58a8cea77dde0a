/*
 * The two passes share one rule: children marked GONE take no slot, and the slot count never drops
 * below 1, so an empty bar still divides by a nonzero number. onMeasure sizes each child to at
 * most one slot width and takes the tallest child for the bar height. onLayout then splits the
 * final width into the same number of slots, centering each child in its slot both horizontally
 * and vertically.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A bar that divides its width into equal slots, one per visible child, and centers each child
 * in its slot (toolbar buttons spread evenly). Its height is that of the tallest child.
 */
public class HorizontalCenterizeView extends ViewGroup {

    public HorizontalCenterizeView(Context context) {
        this(context, null, 0);
    }

    public HorizontalCenterizeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalCenterizeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int visibleChildCount() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                count++;
            }
        }
        return count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        // With no visible child this still gives one slot, which keeps the division below from
        // dividing by zero.
        int slots = Math.max(1, visibleChildCount());
        int slotWidth = innerWidth / slots;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // measureChild subtracts this view's padding from the spec before passing it to the
            // child, so the padding is added back here to leave the child exactly slotWidth at
            // most.
            measureChild(child, MeasureSpec.makeMeasureSpec(
                    slotWidth + getPaddingLeft() + getPaddingRight(), MeasureSpec.AT_MOST),
                    heightMeasureSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // Any child taller than the slot is not clipped here; the bar just takes the tallest child
        // plus its own padding, capped by the parent's spec through resolveSize.
        int height = Math.max(getSuggestedMinimumHeight(),
                maxHeight + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int innerWidth = (r - l) - getPaddingLeft() - getPaddingRight();
        int innerHeight = (b - t) - getPaddingTop() - getPaddingBottom();
        int slots = Math.max(1, visibleChildCount());
        // The slot width is kept as a float and rounded per child, so rounding errors don't add
        // up: with 100 px and 3 slots, a 20 px child lands at 7, 40 and 73.
        float slotWidth = innerWidth / (float) slots;
        int slot = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left = getPaddingLeft() + Math.round(slotWidth * slot + (slotWidth - w) / 2);
            // If a child is taller than the inner height this goes negative and the child spills
            // evenly above and below.
            int top = getPaddingTop() + (innerHeight - h) / 2;
            child.layout(left, top, left + w, top + h);
            slot++;
        }
    }
}
