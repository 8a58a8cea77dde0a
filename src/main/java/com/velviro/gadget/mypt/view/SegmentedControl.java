/*
 * Reads a starting child index from XML attributes and marks that child selected once inflation
 * has added the children.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.velviro.gadget.mypt.R;

public class SegmentedControl extends LinearLayout {
    public SegmentedControl(Context context) {
        this(context, null);
    }

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SegmentedControl);
        // Reads the first attribute of the SegmentedControl styleable; when unset, the first child
        // is selected.
        selectedIndex = array.getInteger(0, 0);
        array.recycle();
    }

    // Index of the child that is selected once the layout is inflated
    private int selectedIndex;

    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        // XML children exist only after inflation finishes, so selection is applied here rather
        // than in the constructor.
        getChildAt(selectedIndex).setSelected(true);
    }
}
