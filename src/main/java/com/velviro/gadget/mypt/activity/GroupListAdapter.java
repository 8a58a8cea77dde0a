package com.velviro.gadget.mypt.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * The groups of CategoryActivity's category (dates or camera models) with their item counts.
 * Each row carries its group as tag, which the click handler reads.
 */
final class GroupListAdapter extends CountedAdapter {

    private final CategoryActivity activity;

    GroupListAdapter(CategoryActivity activity) {
        this.activity = activity;
    }

    /**
     * The row picked before, while the list still has it; else the first.
     */
    int getDefaultPosition() {
        return activity.selectedIndex > 0 && activity.selectedIndex < getCount() ? activity.selectedIndex : 0;
    }

    @Override
    public Object getItem(int position) {
        return activity.getChildGroup(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.category_list_row_title_with_count, parent, false);
        }
        ItemGroup group = activity.getChildGroup(position);
        ((TextView) row.findViewById(R.id.title)).setText(group != null ? group.getName() : null);
        ((TextView) row.findViewById(R.id.count)).setText(group != null ? String.valueOf(group.getItemCount()) : null);
        row.setTag(group);
        return row;
    }
}
