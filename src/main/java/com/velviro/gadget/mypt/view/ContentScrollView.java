/*
 * Measuring, placement and the open state are linked through contentShown. onMeasure gives the
 * thumb its own height and the content exactly the inner height left over. onLayout then reads
 * contentShown to put the content's top either at the inner bottom (closed) or one content height
 * above it (open), and stacks the thumb directly on that edge. setContentShown changes the flag
 * and the content's visibility, then requests a new layout and tells the listener, in that order.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A drawer at the bottom of its area. The first child is the thumb (the handle, always shown);
 * the second is the content, as tall as the rest of this view. The content sits at the bottom
 * with the thumb right above it; when the content is closed the thumb sits at the bottom alone.
 * A tap on the thumb opens or closes the content and tells the listener, whose layout then gives
 * the drawer more or less room.
 */
public class ContentScrollView extends ViewGroup implements View.OnClickListener {

    private ContentScrollViewListener listener;
    /**
     * Starts false, so onFinishInflate makes inflated content INVISIBLE until it is first opened.
     */
    private boolean contentShown;

    public ContentScrollView(Context context) {
        this(context, null);
    }

    public ContentScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnContentScrollViewListener(ContentScrollViewListener listener) {
        this.listener = listener;
    }

    private View getThumb() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private View getContent() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View thumb = getThumb();
        if (thumb != null) {
            thumb.setOnClickListener(this);
        }
        View content = getContent();
        // INVISIBLE rather than GONE has no effect on sizing here, because onMeasure measures the
        // content whatever its visibility.
        if (content != null && !contentShown) {
            content.setVisibility(INVISIBLE);
        }
    }

    public boolean isContentShown() {
        return contentShown;
    }

    public void showContent() {
        setContentShown(true);
    }

    public void hideContent() {
        setContentShown(false);
    }

    private void setContentShown(boolean shown) {
        // Setting the same state again returns early, so the listener hears only real changes.
        if (contentShown == shown) {
            return;
        }
        contentShown = shown;
        View content = getContent();
        if (content != null) {
            content.setVisibility(shown ? VISIBLE : INVISIBLE);
        }
        // onLayout reads contentShown to place both children; without a new layout the thumb would
        // stay where it was.
        requestLayout();
        if (listener != null) {
            // The flag is already updated, so the listener sees the new state through
            // isContentShown.
            listener.onContentScrolled(this);
        }
    }

    @Override
    public void onClick(View v) {
        setContentShown(!contentShown);
    }

    public int getMeasuredThumbSize() {
        View thumb = getThumb();
        return thumb != null ? thumb.getMeasuredHeight() : 0;
    }

    public int getMeasuredContentSize() {
        // With a measured height of 500, padding of 10 at top and bottom, and a 60 px thumb, this
        // gives 420, the same height onMeasure gave the content.
        return Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom()
                - getMeasuredThumbSize());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        int thumbHeight = 0;
        View thumb = getThumb();
        if (thumb != null) {
            // AT_MOST lets the thumb pick its own height; the content is then made exactly as tall
            // as what remains.
            thumb.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST));
            thumbHeight = thumb.getMeasuredHeight();
        }
        View content = getContent();
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight - thumbHeight),
                            MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int bottom = b - t - getPaddingBottom();
        View content = getContent();
        int contentHeight = content != null ? content.getMeasuredHeight() : 0;
        // Example: inner bottom 490 and content 420. Open puts contentTop at 70, so a 60 px thumb
        // spans 10 to 70. Closed puts contentTop at 490, so the content lies below the padding
        // edge and the thumb spans 430 to 490.
        int contentTop = contentShown ? bottom - contentHeight : bottom;
        if (content != null) {
            content.layout(left, contentTop, right, contentTop + contentHeight);
        }
        View thumb = getThumb();
        if (thumb != null) {
            // The thumb's bottom edge always meets contentTop.
            thumb.layout(left, contentTop - thumb.getMeasuredHeight(), right, contentTop);
        }
    }
}
