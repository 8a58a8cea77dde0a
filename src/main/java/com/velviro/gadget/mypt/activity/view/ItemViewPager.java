/*
 * ViewPager that asks a callback whether a child page can scroll horizontally by dx. A zoomed page
 * can then pan its image before the pager takes over the drag as a page swipe.
 */
package com.velviro.gadget.mypt.activity.view;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ItemViewPager extends ViewPager {

    private ItemViewPagerCallback callback;

    public ItemViewPager(Context context) {
        this(context, null);
    }

    public ItemViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // The pager itself, and the case with no callback, fall back to ViewPager's default test;
        // only child views are referred to the callback.
        if ((v != this) && (callback != null)) {
            return callback.canScrollPage(this, v, dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

    public void setItemViewPagerCallback(ItemViewPagerCallback callback) {
        this.callback = callback;
    }
}
