package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of SettingListActivity: each has a fixed id, a name and the current value. getItem
 * gives the row's id, which the activity's clicks and results go by.
 */
class SettingListAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<Integer> ids = new ArrayList<Integer>();
    private final List<String> names = new ArrayList<String>();
    private final List<String> values = new ArrayList<String>();

    SettingListAdapter(Context context, Activity activity) {
        this.activity = activity;
    }

    void addItem(int id, String name, String value) {
        ids.add(id);
        names.add(name);
        values.add(value);
    }

    /**
     * Sets the value shown in the row with this id (none when no row has it).
     */
    void setValue(int id, String value) {
        int position = ids.indexOf(id);
        if (position >= 0) {
            values.set(position, value);
        }
    }

    @Override
    public int getCount() {
        return ids.size();
    }

    @Override
    public Object getItem(int position) {
        return ids.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ids.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(names.get(position));
        ((TextView) row.findViewById(android.R.id.text2)).setText(values.get(position));
        return row;
    }
}
