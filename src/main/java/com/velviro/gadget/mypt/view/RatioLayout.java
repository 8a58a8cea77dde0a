/*
 * Places children in a padded area where their sizes and vertical offsets can be fractions of that
 * area. onMeasure gives the container the incoming spec sizes, or the values of
 * ScreenUtil.getScreenWidth and getScreenHeight when a spec is UNSPECIFIED. It then measures each
 * visible child either from its own width and height or from a ratio of a chosen side, and
 * onLayout positions the measured children. Horizontal placement follows gravity within the padded
 * width. Vertically, each child is anchored at alignRatio times the padded height divided by the
 * layout's ratio. GONE children are skipped in both passes.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.velviro.gadget.mypt.R;

import app.util2.ScreenUtil;

public class RatioLayout extends ViewGroup {

    // //////////////////////////////////////////////////////////////
    //
    // Inner Classes
    //
    // //////////////////////////////////////////////////////////////

    public static class RatioLayoutParams extends LayoutParams {

        /**
         * A negative value, the default, means the height comes from the ordinary height field
         * instead of a ratio.
         */
        public float heightRatio = -1F;
        /**
         * Picks the side that heightRatio multiplies: 1 is the padded width, 2 the padded height
         * over ratio, 3 the padded side along the container's shorter dimension and 4 the one
         * along its longer dimension. Any other value acts as 2.
         */
        public int heightBasis;
        public float widthRatio = -1F;
        /**
         * Offers the same choices for widthRatio, except that none of them divide by ratio and any
         * other value acts as 1.
         */
        public int widthBasis;
        /**
         * Sets the vertical anchor in units of the padded height over ratio; with ratio 2 and
         * alignRatio 1 the anchor lies halfway down.
         */
        public float alignRatio;
        /**
         * The horizontal part picks left, center or right. The vertical part picks which part of
         * the child, top, middle or bottom, sits on the alignRatio anchor.
         */
        public int gravity;

        public RatioLayoutParams(final Context context, final AttributeSet attributeSet) {
            super(context, attributeSet);
            // Reads indices 0 to 5 of R.styleable.RatioLayout_Layout. The defaults give no width or
            // height ratio, width basis 1, height basis 2, alignRatio 0 and top-left gravity.
            final TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.RatioLayout_Layout);
            widthRatio = array.getFloat(3, -1F);
            widthBasis = array.getInt(4, 1);
            heightRatio = array.getFloat(1, -1F);
            heightBasis = array.getInt(2, 2);
            alignRatio = array.getFloat(5, 0F);
            gravity = array.getInt(0, Gravity.LEFT | Gravity.TOP);
            array.recycle();
        }

        /**
         * These two constructors leave the width and height ratios at -1F, so onMeasure sizes
         * such a child by its ordinary width and height.
         */
        public RatioLayoutParams(final ViewGroup.LayoutParams layoutParams) {
            super(layoutParams);
        }

        public RatioLayoutParams(final int width, final int height) {
            super(width, height);
        }
    }

    // //////////////////////////////////////////////////////////////
    //
    // Fields
    //
    // //////////////////////////////////////////////////////////////

    private final float ratio;

    // //////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    // //////////////////////////////////////////////////////////////

    public RatioLayout(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public RatioLayout(final Context context, final AttributeSet attributeSet, final int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        // Reads index 0 of R.styleable.RatioLayout, defaulting to 1. A value of 0 turns the
        // divisions in onMeasure and onLayout into infinity or NaN.
        final TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.RatioLayout);
        ratio = array.getFloat(0, 1F);
        array.recycle();
    }

    @Override
    protected RatioLayoutParams generateDefaultLayoutParams() {
        // Goes through the width/height constructor, so the negative ratios described above apply
        // here as well.
        return new RatioLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RatioLayoutParams generateLayoutParams(final AttributeSet attributeSet) {
        return new RatioLayoutParams(getContext(), attributeSet);
    }

    @Override
    protected RatioLayoutParams generateLayoutParams(final ViewGroup.LayoutParams layoutParams) {
        return new RatioLayoutParams(layoutParams);
    }

    // //////////////////////////////////////////////////////////////
    //
    // Callbacks
    //
    // //////////////////////////////////////////////////////////////

    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams layoutParams) {
        // Rejecting other params makes ViewGroup convert them through generateLayoutParams, which
        // the casts in onMeasure and onLayout rely on.
        return layoutParams instanceof RatioLayoutParams;
    }

    /**
     * Uses only the sizes set in onMeasure, so onMeasure must have run for every visible child
     * first.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final int pl = getPaddingLeft();
        final int pt = getPaddingTop();
        final int pr = getPaddingRight();
        final int pb = getPaddingBottom();
        final int n = getChildCount();
        for (int i = 0; i < n; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            final RatioLayoutParams layoutParams = (RatioLayoutParams) child.getLayoutParams();
            final int w = r - l - (pl + pr);
            final int h = b - t - (pt + pb);
            int cl;
            // Computes the anchor line: for example, h 1000, ratio 2 and alignRatio 0.5 give pt +
            // 250. The vertical gravity below can only shift the child up from there.
            int ct = pt + (int) ((h * layoutParams.alignRatio) / ratio);
            switch (layoutParams.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.RIGHT:
                    // Aligns the child's right edge inside the right padding.
                    cl = r - l - pr - child.getMeasuredWidth();
                    break;
                case Gravity.CENTER_HORIZONTAL:
                    // Integer halving may leave the child one pixel left of the exact center.
                    cl = (w - child.getMeasuredWidth()) / 2 + pl;
                    break;
                case Gravity.LEFT:
                default:
                    cl = pl;
                    break;
            }
            switch (layoutParams.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.BOTTOM:
                    // Bottom gravity puts the child's bottom edge on the anchor, so the child sits
                    // above it.
                    ct -= child.getMeasuredHeight();
                    break;
                case Gravity.CENTER_VERTICAL:
                    ct -= child.getMeasuredHeight() / 2;
                    break;
                case Gravity.TOP:
                default:
                    break;
            }
            child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
        }
    }

    /**
     * The container always claims the full w and h, so AT_MOST is treated like EXACTLY and the
     * children never shrink it.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // UNSPECIFIED carries no usable size, so the ScreenUtil values are used in its place.
        final int w = widthSpecMode != MeasureSpec.UNSPECIFIED ? widthSpecSize : ScreenUtil.getScreenWidth();
        final int h = heightSpecMode != MeasureSpec.UNSPECIFIED ? heightSpecSize : ScreenUtil.getScreenHeight();
        final int pl = getPaddingLeft();
        final int pt = getPaddingTop();
        final int pr = getPaddingRight();
        final int pb = getPaddingBottom();
        final int n = getChildCount();
        for (int i = 0; i < n; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            final RatioLayoutParams layoutParams = (RatioLayoutParams) child.getLayoutParams();
            final int pw = w - (pl + pr);
            final int ph = h - (pt + pb);
            final int childWidthSpec;
            final int childHeightSpec;
            if (layoutParams.widthRatio < 0F) {
                if (layoutParams.width == LayoutParams.WRAP_CONTENT) {
                    // Without a ratio, WRAP_CONTENT lets the child be at most the padded width,
                    // MATCH_PARENT forces exactly that width, and a pixel size is used exactly.
                    childWidthSpec = View.MeasureSpec.makeMeasureSpec(pw, View.MeasureSpec.AT_MOST);
                } else if (layoutParams.width == LayoutParams.MATCH_PARENT) {
                    childWidthSpec = View.MeasureSpec.makeMeasureSpec(pw, View.MeasureSpec.EXACTLY);
                } else {
                    childWidthSpec = View.MeasureSpec.makeMeasureSpec(layoutParams.width, View.MeasureSpec.EXACTLY);
                }
            } else {
                // Example: widthRatio 0.5 with basis 1 and pw 1000 measures the child at exactly
                // 500. Basis 3 would use pw only when the container is narrower than it is tall.
                float size = pw;
                switch (layoutParams.widthBasis) {
                    case 2:
                        size = ph;
                        break;
                    case 3:
                        size = w < h ? pw : ph;
                        break;
                    case 4:
                        size = w < h ? ph : pw;
                        break;
                    case 1:
                    default:
                        size = pw;
                        break;
                }
                childWidthSpec = MeasureSpec.makeMeasureSpec((int) (size * layoutParams.widthRatio), MeasureSpec.EXACTLY);
            }

            if (layoutParams.heightRatio < 0F) {
                if (layoutParams.height == LayoutParams.WRAP_CONTENT) {
                    childHeightSpec = View.MeasureSpec.makeMeasureSpec(ph, View.MeasureSpec.AT_MOST);
                } else if (layoutParams.height == LayoutParams.MATCH_PARENT) {
                    // A MATCH_PARENT height fills from the anchor to the bottom. For example, ph
                    // 1000, ratio 2 and alignRatio 0.5 give rem 0.75 and 750 pixels, which end at
                    // the bottom edge when the child is top-anchored at 250.
                    final float rem = 1F - (layoutParams.alignRatio / ratio);
                    childHeightSpec = View.MeasureSpec.makeMeasureSpec((int) (ph * rem), View.MeasureSpec.EXACTLY);
                } else {
                    childHeightSpec = View.MeasureSpec.makeMeasureSpec(layoutParams.height, View.MeasureSpec.EXACTLY);
                }
            } else {
                float size;
                switch (layoutParams.heightBasis) {
                    case 1:
                        size = pw * layoutParams.heightRatio;
                        break;
                    case 3:
                        size = w < h ? pw * layoutParams.heightRatio : ph * layoutParams.heightRatio / ratio;
                        break;
                    case 4:
                        size = w < h ? ph * layoutParams.heightRatio / ratio : pw * layoutParams.heightRatio;
                        break;
                    case 2:
                    default:
                        // Example: ph 1200, heightRatio 0.5 and ratio 1.5 give 400.
                        size = ph * layoutParams.heightRatio / ratio;
                        break;
                }
                // The cast truncates, so fractional pixels are dropped.
                childHeightSpec = MeasureSpec.makeMeasureSpec((int) size, MeasureSpec.EXACTLY);
            }
            child.measure(childWidthSpec, childHeightSpec);
        }

        // Padding lies inside w and h; it is not added to them.
        setMeasuredDimension(w, h);
    }
}
