/*
 * Lays out a grid and a scroll view (ContentScrollView) differently for each orientation. In
 * portrait the scroll view fills the whole area, and the grid above it is shortened by the thumb
 * height, plus the content height when the content is shown. In landscape and square the scroll
 * view is a column on the left and the grid sits to its right. onFinishInflate must run first: it
 * finds both children, registers this view as the scroll listener, and records the orientation and
 * the screen's short and long sides, which onMeasure and onLayout read. Scrolls and orientation
 * changes both request a new measure and layout pass.
 */
package com.velviro.gadget.mypt.activity.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.view.ContentScrollView;
import com.velviro.gadget.mypt.view.ContentScrollViewListener;

public class CategoryContentView extends ViewGroup implements ContentScrollViewListener {

    /**
     * Last orientation seen, compared in onConfigurationChanged so a callback with an unchanged
     * orientation causes no relayout.
     */
    private int orientation;
    private GridView gridView;
    private ContentScrollView scrollView;

    /**
     * shortSide is the display width when inflated in portrait and the height otherwise, and
     * longSide is the other one, so both name the same screen edges whichever way the view was
     * inflated; they are not refreshed on rotation.
     */
    private int shortSide;
    private int longSide;

    public CategoryContentView(Context context) {
        this(context, null, 0);
    }

    public CategoryContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CategoryContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private static int exactMeasureSpec(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Override
    public void onContentScrolled(ContentScrollView contentScrollView) {
        this.requestLayout();
        this.invalidate();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            // Leaving portrait forces the content open because the landscape layout never checks
            // isContentShown; returning to portrait keeps whatever the scroll view then reports.
            if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                scrollView.showContent();
            }
            this.requestLayout();
            this.invalidate();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        gridView = (GridView) findViewById(R.id.grid);
        scrollView = (ContentScrollView) findViewById(R.id.scroll);
        scrollView.setOnContentScrollViewListener(this);
        orientation = getResources().getConfiguration().orientation;
        // Portrait takes the short side from the width; the else branch covers landscape and
        // square screens and opens the content at once.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            shortSide = getResources().getDisplayMetrics().widthPixels;
            longSide = getResources().getDisplayMetrics().heightPixels;
        } else { // land, sq
            shortSide = getResources().getDisplayMetrics().heightPixels;
            longSide = getResources().getDisplayMetrics().widthPixels;
            scrollView.showContent();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;
        final int pl = getPaddingLeft();
        final int pt = getPaddingTop();
        final int pr = getPaddingRight();
        final int pb = getPaddingBottom();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int contentHeight;
            // Must match the reserved height computed in onMeasure so the grid's bottom edge meets
            // the visible part of the scroll view, e.g. thumb 80 and content 400 in a 1920 high
            // view with no padding give the grid 0..1440.
            if (scrollView.isContentShown()) {
                contentHeight = scrollView.getMeasuredThumbSize() + scrollView.getMeasuredContentSize();
            } else {
                contentHeight = scrollView.getMeasuredThumbSize();
            }
            scrollView.layout(pl, pt, width - pr, height - pb);
            gridView.layout(pl, pt, width - pr, height - pb - contentHeight);
        } else { // land, sq
            // The top is pulled up by the thumb size, so a strip that tall lies above the top
            // padding edge and only the part below it is visible.
            scrollView.layout(pl, pt - scrollView.getMeasuredThumbSize(), scrollView.getMeasuredWidth() + pl, height - pb);
            gridView.layout(pl + scrollView.getMeasuredWidth(), pt, width - pr, height - pb);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wmode = MeasureSpec.getMode(widthMeasureSpec);
        int hmode = MeasureSpec.getMode(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // An unspecified spec carries no usable size, so the display width or height is used
        // instead.
        if (wmode == MeasureSpec.UNSPECIFIED) {
            w = getResources().getDisplayMetrics().widthPixels;
        }
        if (hmode == MeasureSpec.UNSPECIFIED) {
            h = getResources().getDisplayMetrics().heightPixels;
        }
        final int pl = getPaddingLeft();
        final int pt = getPaddingTop();
        final int pr = getPaddingRight();
        final int pb = getPaddingBottom();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int remainedWidth = w - (pl + pr);
            int remainedHeight = h - (pt + pb);

            // The scroll view always gets a third of the long side as its height, e.g. 640 on a
            // 1080x1920 screen, whatever height is offered; the thumb and content sizes read next
            // come from this measure.
            scrollView.measure(exactMeasureSpec(remainedWidth), exactMeasureSpec(longSide / 3));
            int reservedHeight;
            if (scrollView.isContentShown()) {
                reservedHeight = scrollView.getMeasuredThumbSize() + scrollView.getMeasuredContentSize();
            } else {
                reservedHeight = scrollView.getMeasuredThumbSize();
            }

            gridView.measure(exactMeasureSpec(remainedWidth), exactMeasureSpec(remainedHeight - reservedHeight));
        } else { // land, sq
            // The grid's width is the short side less horizontal padding, e.g. 1080 on a 1920x1080
            // landscape screen with no padding, which leaves 840 for the scroll view column.
            int gridWidth = shortSide - (pl + pr);
            int remainedWidth = w - (pl + pr);
            int remainedHeight = h - (pt + pb);
            gridView.measure(exactMeasureSpec(gridWidth), exactMeasureSpec(remainedHeight));
            scrollView.measure(exactMeasureSpec(remainedWidth - gridWidth), exactMeasureSpec(remainedHeight));
            scrollView.measure(exactMeasureSpec(remainedWidth - gridWidth), exactMeasureSpec(remainedHeight) + scrollView.getMeasuredThumbSize());
        }
        setMeasuredDimension(w, h);
    }
}
