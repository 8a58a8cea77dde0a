package com.velviro.gadget.mypt.activity;

import android.widget.BaseAdapter;

/**
 * Base of the old screens' adapters that show as many rows as their screen has loaded (after
 * any fixed rows, which a subclass adds in getCount): the screen sets the count, and a row's id
 * is its position.
 */
abstract class CountedAdapter extends BaseAdapter {

    private int count;

    /**
     * Sets how many rows are shown and redraws the list.
     */
    void setCount(int count) {
        this.count = count;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
