package com.velviro.gadget.mypt.activity;

import android.view.View;
import android.view.ViewGroup;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * The move targets of SelectFolderActivity: its fixed entries first, then the folders loaded so
 * far (the activity maps a position to a folder).
 */
final class FolderListAdapter extends CountedAdapter {

    private final SelectFolderActivity activity;
    private final ItemGroup[] fixedGroups;

    FolderListAdapter(SelectFolderActivity activity, ItemGroup[] fixedGroups) {
        this.activity = activity;
        this.fixedGroups = fixedGroups;
    }

    int getFixedItemCount() {
        return fixedGroups.length;
    }

    /**
     * Shows count loaded folders after the fixed entries.
     */
    void setItemGroupCount(int count) {
        setCount(count);
    }

    ItemGroup getItemGroup(int position) {
        return position < fixedGroups.length ? fixedGroups[position] : activity.getItemGroupAt(position);
    }

    @Override
    public int getCount() {
        return fixedGroups.length + super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return getItemGroup(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return ItemGroupListAdapter.bindRow(activity, convertView, parent, getItemGroup(position));
    }
}
