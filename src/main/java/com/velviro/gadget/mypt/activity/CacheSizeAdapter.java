/*
 * Reads the activity's sdCardMounted, usedSize and selectedIndex afresh on every getView, so after
 * changing them the activity only needs notifyDataSetChanged. Two view types keep recycled
 * single-choice rows apart from plain text rows.
 */
package com.velviro.gadget.mypt.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import app.util2.ValueFormatter;

import com.velviro.gadget.mypt.R;

/**
 * The rows of CacheSettingActivity: position 0 shows the bytes the cache uses, positions 1 to 6
 * the cache sizes (cache_size_names 0 to 5, the selected one checked), position 7 clears the
 * cache. Without storage only the note on row 0 shows and nothing can be chosen.
 */
class CacheSizeAdapter extends BaseAdapter {

    private final CacheSettingActivity activity;
    private final String[] sizeNames;

    CacheSizeAdapter(CacheSettingActivity activity) {
        this.activity = activity;
        this.sizeNames = activity.getResources().getStringArray(R.array.cache_size_names);
    }

    @Override
    public int getCount() {
        // With six size names the count is 8: row 0 is usage, rows 1 to 6 are sizes and row 7
        // clears the cache.
        return sizeNames.length + 2;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because row 0 is never enabled, and without storage no row is.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position != 0 && activity.sdCardMounted;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // With six names, positions 1 to 6 give type 1, while positions 0 and 7 share type 0 and
        // can reuse each other's TextView.
        return position >= 1 && position <= sizeNames.length ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        if (getItemViewType(position) == 1) {
            CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                    : inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
            row.setText(sizeNames[position - 1]);
            // selectedIndex is a list position, not a sizeNames index: position 3 shows
            // sizeNames[2] and is checked when selectedIndex is 3.
            row.setChecked(position == activity.selectedIndex);
            row.setEnabled(activity.sdCardMounted);
            return row;
        }
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        // The storage note takes precedence over the loading text and the formatted size.
        if (position == 0) {
            // -1: the used size is still being counted
            row.setText(!activity.sdCardMounted ? activity.getString(R.string.message_cache_setting_disabled)
                    : activity.usedSize < 0 ? activity.getString(R.string.loading)
                    : activity.getString(R.string.cache_used, ValueFormatter.formatFileSize(activity.usedSize, true)));
        } else {
            row.setText(R.string.clear_cache);
        }
        // Row 0 is always shown disabled; the clear row follows whether storage is mounted.
        row.setEnabled(isEnabled(position));
        return row;
    }
}
