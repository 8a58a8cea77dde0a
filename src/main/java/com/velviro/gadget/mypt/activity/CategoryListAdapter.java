/*
 * Supplies the category list's rows: the row count comes from CategoryListActivity.itemGroupTypes,
 * getItem returns the matching entry of itemGroupIds, and each row shows the title at the same
 * index.
 */
package com.velviro.gadget.mypt.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;

/**
 * The four fixed entries of CategoryListActivity (items in no album, shooting dates, upload dates,
 * camera models), titled from the category_list_titles array in the same order.
 */
final class CategoryListAdapter extends BaseAdapter {

    private final CategoryListActivity activity;
    private final String[] titles;

    CategoryListAdapter(CategoryListActivity activity) {
        this.activity = activity;
        this.titles = activity.getResources().getStringArray(R.array.category_list_titles);
    }

    @Override
    public int getCount() {
        // The three arrays are read by the same position, so titles and itemGroupIds must be at
        // least as long as itemGroupTypes.
        return CategoryListActivity.itemGroupTypes.length;
    }

    @Override
    public Object getItem(int position) {
        return CategoryListActivity.itemGroupIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row keeps its layout, so only its title is set again.
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.category_list_row_title_with_up, parent, false);
        }
        ((TextView) row.findViewById(R.id.title)).setText(titles[position]);
        return row;
    }
}
