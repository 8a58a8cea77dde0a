package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * A list of item groups, one row each: the group's icon and its name (the fixed entries show what
 * they do).
 */
public class ItemGroupListAdapter extends BaseAdapter {

    private final Context context;
    private final Activity owner;
    private final ItemGroup[] groups;

    public ItemGroupListAdapter(Context context, Activity owner, ItemGroup[] groups) {
        this.context = context;
        this.owner = owner;
        this.groups = groups;
    }

    @Override
    public int getCount() {
        return groups.length;
    }

    @Override
    public Object getItem(int position) {
        return groups[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindRow(owner, convertView, parent, groups[position]);
    }

    /**
     * Fills a row (made when convertView is null) with the group's icon and label.
     */
    static View bindRow(Activity activity, View convertView, ViewGroup parent, ItemGroup group) {
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(android.R.layout.activity_list_item, parent, false);
        ImageView icon = (ImageView) row.findViewById(android.R.id.icon);
        TextView text = (TextView) row.findViewById(android.R.id.text1);
        if (group == null) {
            icon.setImageDrawable(null);
            text.setText(null);
        } else {
            icon.setImageResource(group.getIconResource());
            text.setText(labelOf(activity, group));
        }
        return row;
    }

    /**
     * The fixed entries are named by what they do; the others by their own name.
     */
    static String labelOf(Context context, ItemGroup group) {
        switch (group.getType()) {
            case ItemGroup.TYPE_ADD_FOLDER:
                return context.getString(R.string.create_new_folder);
            case ItemGroup.TYPE_ADD_ALBUM:
                return context.getString(R.string.create_new_album);
            case ItemGroup.TYPE_MOVE_TO_DEFAULT:
                return context.getString(R.string.move_to_root);
            default:
                return group.getName();
        }
    }
}
