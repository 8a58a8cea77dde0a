/*
 * Lays out a row of three children taken by index: a label, a count and a not-logged-in view.
 * Children carry margin layout params, which the getters and layout rely on when they cast. The
 * parent first measures the row and reads each cell's outer size (measured size plus margins). It
 * then calls the measure methods to force each cell to an exact shared size. In layout the label
 * sits left of the row's horizontal center, the count right of it, and the not-logged-in view is
 * centered, each placed at its top margin.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class HomeMenuTableRow extends ViewGroup
{

    private View countView;
    private View labelView;
    private View notLoginView;

    public HomeMenuTableRow(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public HomeMenuTableRow(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Outer height is the measured height plus top and bottom margins, so it is only meaningful
     * after a measure pass.
     */
    private int getOuterHeight(View view)
    {
        MarginLayoutParams lp = (MarginLayoutParams)view.getLayoutParams();
        return view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    private int getOuterWidth(View view)
    {
        MarginLayoutParams lp = (MarginLayoutParams)view.getLayoutParams();
        return view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    /**
     * Subtracts the child's margins so its outer size equals exactly the given width and height.
     */
    private void measureChildExactly(View view, int width, int height)
    {
        MarginLayoutParams lp = (MarginLayoutParams)view.getLayoutParams();
        int desiredWidth = width;
        desiredWidth -= lp.leftMargin;
        desiredWidth -= lp.rightMargin;
        int desiredHeight = height;
        desiredHeight -= lp.topMargin;
        desiredHeight -= lp.bottomMargin;
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(desiredWidth, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(desiredHeight, android.view.View.MeasureSpec.EXACTLY));
    }

    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p)
    {
        // Only margin params are accepted, so the casts in this class hold; other params are
        // replaced through the generate methods.
        return p instanceof MarginLayoutParams;
    }

    public void measureCount(int width, int height)
    {
        measureChildExactly(countView, width, height);
    }

    public void measureLabel(int width, int height)
    {
        measureChildExactly(labelView, width, height);
    }

    public void measureNotLogin(int width, int height)
    {
        measureChildExactly(notLoginView, width, height);
    }

    protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        // -2 is WRAP_CONTENT for both width and height.
        return new MarginLayoutParams(-2, -2);
    }

    public android.view.ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new MarginLayoutParams(getContext(), attrs);
    }

    public int getCountHeight()
    {
        return getOuterHeight(countView);
    }

    public int getCountWidth()
    {
        return getOuterWidth(countView);
    }

    public int getLabelHeight()
    {
        return getOuterHeight(labelView);
    }

    public int getLabelWidth()
    {
        return getOuterWidth(labelView);
    }

    public int getNotLoginHeight()
    {
        return getOuterHeight(notLoginView);
    }

    public int getNotLoginWidth()
    {
        return getOuterWidth(notLoginView);
    }

    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Children are identified only by position: 0 label, 1 count, 2 not-logged-in view, so the
        // inflated order must match.
        labelView = getChildAt(0);
        countView = getChildAt(1);
        notLoginView = getChildAt(2);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        MarginLayoutParams lp = (MarginLayoutParams)labelView.getLayoutParams();
        int currentLeft = (r - l) / 2;
        int childWidth = labelView.getMeasuredWidth();
        int leftMargin = lp.leftMargin;
        int rightMargin = lp.rightMargin;
        // Right-aligns the label's outer box to the row's center. With row width 400, label width
        // 100 and margins of 5 each, center 200 gives 200 - 110 + 5 = 95, so the label spans 95 to
        // 195.
        currentLeft = (currentLeft - (childWidth + leftMargin + rightMargin)) + leftMargin;
        int currentTop = lp.topMargin;
        labelView.layout(currentLeft, currentTop, currentLeft + labelView.getMeasuredWidth(), currentTop + labelView.getMeasuredHeight());
        lp = (MarginLayoutParams)countView.getLayoutParams();
        // The count starts at the center line plus its left margin.
        currentLeft = ((r - l) / 2) + lp.leftMargin;
        currentTop = lp.topMargin;
        countView.layout(currentLeft, currentTop, currentLeft + countView.getMeasuredWidth(), currentTop + countView.getMeasuredHeight());

        lp = (MarginLayoutParams)notLoginView.getLayoutParams();
        // Centers the not-logged-in view's outer width: row width 400 and outer width 150 give a
        // left edge of 125.
        currentLeft = ((r - l) - getNotLoginWidth()) / 2;
        currentTop = lp.topMargin;
        notLoginView.layout(currentLeft, currentTop, currentLeft + notLoginView.getMeasuredWidth(), currentTop + notLoginView.getMeasuredHeight());
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Children are first measured against the row's own specs so the parent can read their
        // natural sizes; the parent then remeasures them exactly.
        measureChildWithMargins(labelView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(countView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(notLoginView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // View's default measurement sets the row's own size from the specs, which the parent
        // passes as exact.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
