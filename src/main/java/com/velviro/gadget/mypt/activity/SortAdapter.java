package com.velviro.gadget.mypt.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;

/**
 * The rows of SelectAlbumSortActivity, one per sort key of SORT_KEYS (the first count of them);
 * the checked row shows the order the activity holds (no order for the user's own order).
 */
final class SortAdapter extends BaseAdapter {

    /** Labels in the order of SelectAlbumSortActivity.SORT_KEYS. */
    private static final int[] LABELS = { R.string.sort_by_file_name, R.string.sort_by_uploaded_date,
            R.string.shooting_date, R.string.sort_by_file_size, R.string.sort_by_file_format, R.string.rating,
            R.string.sort };

    private final SelectAlbumSortActivity activity;
    private final int count;

    SortAdapter(SelectAlbumSortActivity activity, int count) {
        this.activity = activity;
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return SelectAlbumSortActivity.SORT_KEYS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView : activity.getLayoutInflater()
                .inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        String label = activity.getString(LABELS[position]);
        boolean checked = activity.sortListView != null && activity.sortListView.isItemChecked(position);
        if (checked && !"UserOrder".equals(SelectAlbumSortActivity.SORT_KEYS[position])) {
            label += "desc".equals(activity.sortOrder) ? " \u2193" : " \u2191";
        }
        row.setText(label);
        return row;
    }
}
