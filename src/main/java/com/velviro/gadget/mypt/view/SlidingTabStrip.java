/*
 * Row of tab views that paints a selection indicator bar, a bottom border and vertical dividers
 * between the tabs. The owner feeds scroll progress through setSelectedPositionAndOffset, and
 * onDraw slides the indicator and blends its color from the selected tab toward the next as the
 * offset rises from 0 to 1. Colors come from the custom colorizer when one is set, and otherwise
 * from the built-in one, whose divider color derives from the theme foreground and whose colors
 * cycle by position. Setting colors on the built-in colorizer drops any custom colorizer.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {


    private final int bottomBorderColor;

    private final int bottomBorderThickness;

    private final Paint bottomBorderPaint;

    private final SimpleTabColorizer defaultTabColorizer;

    private final float dividerHeight;

    private final Paint dividerPaint;

    private final int selectedIndicatorThickness;

    private final Paint selectedIndicatorPaint;


    private SlidingTabLayout.TabColorizer customTabColorizer;

    private int selectedPosition;

    private float selectionOffset;


    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default, and the indicator, the border and the dividers are
        // all drawn there.
        setWillNotDraw(false);
        final Resources resources = getResources();
        float density = resources.getDisplayMetrics().density;
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        int themeForegroundColor = outValue.data;
        // The border and divider colors keep the RGB of the theme foreground with a fixed alpha
        // byte.
        bottomBorderColor = setColorAlpha(themeForegroundColor, (byte) 0x26);
        defaultTabColorizer = new SimpleTabColorizer();
        defaultTabColorizer.setIndicatorColors(0xFF33B5E5);
        defaultTabColorizer.setDividerColors(setColorAlpha(themeForegroundColor, (byte) 0x20));
        bottomBorderThickness = (int) (0.0f * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);
        selectedIndicatorThickness = (int) (4.0f * density);
        selectedIndicatorPaint = new Paint();
        // A fraction of the strip's height, not pixels; onDraw clamps it to 0..1, so at a height
        // of 48 the dividers are 24 pixels tall.
        dividerHeight = 0.5f;
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (1.0f * density));
    }


    /**
     * Weights color1 by ratio and color2 by the remainder, channel by channel, and drops alpha, so
     * the result is opaque; e.g. ratio 0.25 with red channels 200 and 40 gives 0.25*200 + 0.75*40
     * = 80.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static int setColorAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        // A weight of 1 lets children added without params share the strip's extra space equally.
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeight), 1f) * height);
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null ? customTabColorizer
                : defaultTabColorizer;
        if (childCount > 0) {
            // selectedPosition must be a valid child index here, or getChildAt returns null.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);
            // The next tab is used only when the offset is positive and a next tab exists, so on
            // the last tab the indicator stays where it is.
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    color = blendColors(nextColor, color, selectionOffset);
                }
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation between the two tabs: offset 0.25, with the selected tab
                // spanning 0–100 and the next spanning 100–220, gives left 25 and right 130.
                left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
            }
            selectedIndicatorPaint.setColor(color);
            canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);
        }
        canvas.drawRect(0f, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
        // Centers the dividers vertically: a height of 48 and a divider height of 24 put their top
        // at 12.
        int separatorTop = (height - dividerHeightPx) / 2;
        // Draws one divider at the right edge of each tab except the last.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + dividerHeightPx, dividerPaint);
        }


    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer tabColorizer) {
        customTabColorizer = tabColorizer;
        invalidate();
    }

    void setDividerColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.setDividerColors(colors);
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void setSelectedPositionAndOffset(int position, float offset) {
        selectedPosition = position;
        selectionOffset = offset;
        invalidate();
    }


    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {

        private int[] dividerColors;

        private int[] indicatorColors;


        @Override
        public final int getIndicatorColor(int position) {
            // Colors cycle with position, e.g. two colors and position 3 give the second; an empty
            // array makes the modulo throw ArithmeticException.
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        void setDividerColors(int... colors) {
            dividerColors = colors;
        }

        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }

    }

}
