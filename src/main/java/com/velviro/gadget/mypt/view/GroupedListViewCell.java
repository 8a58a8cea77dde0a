package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A cell of a grouped list (cells stacked into one rounded box). The first cell of a group rounds
 * its top corners, the last its bottom ones, a single cell both.
 */
public class GroupedListViewCell extends FrameLayout {

    private final GradientDrawable background = new GradientDrawable();
    private final float radius;

    public GroupedListViewCell(Context context) {
        this(context, null);
    }

    public GroupedListViewCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupedListViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        radius = 8 * density;
        background.setColor(Color.WHITE);
        background.setStroke(Math.max(1, Math.round(density)), Color.LTGRAY);
        setRoundedCorners(false, false);
        // A background given in the layout is kept.
        if (getBackground() == null) {
            setBackground(background);
        }
    }

    public void setRoundedCorners(boolean top, boolean bottom) {
        float t = top ? radius : 0f;
        float b = bottom ? radius : 0f;
        // top-left, top-right, bottom-right, bottom-left, each as x and y radius
        background.setCornerRadii(new float[] { t, t, t, t, b, b, b, b });
        invalidate();
    }
}
