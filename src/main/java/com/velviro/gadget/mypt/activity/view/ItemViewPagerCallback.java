package com.velviro.gadget.mypt.activity.view;

import android.view.View;

/**
 * Decides whether a child of an ItemViewPager takes a horizontal drag of dx itself (true), so
 * the pager does not page.
 */
public interface ItemViewPagerCallback {

    boolean canScrollPage(ItemViewPager pager, View v, int dx);
}
