package com.velviro.gadget.mypt.activity;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Rows of HomeSlideShowSettingActivity: first the fixed groups, then the first groupCount loaded
 * groups, which the activity holds. The row of the activity's selected group is checked.
 */
final class PhotoListAdapter extends CountedAdapter {

    private final HomeSlideShowSettingActivity activity;
    private ItemGroup[] fixedGroups = new ItemGroup[0];

    PhotoListAdapter(HomeSlideShowSettingActivity activity) {
        this.activity = activity;
    }

    void setFixedGroups(ItemGroup[] fixedGroups) {
        this.fixedGroups = fixedGroups;
        notifyDataSetChanged();
    }

    int getFixedGroupCount() {
        return fixedGroups.length;
    }

    /**
     * Sets how many loaded groups are shown and redraws the list.
     */
    void setSelectedPosition(int groupCount) {
        setCount(groupCount);
    }

    @Override
    public int getCount() {
        return fixedGroups.length + super.getCount();
    }

    @Override
    public ItemGroup getItem(int position) {
        return position < fixedGroups.length ? fixedGroups[position] : activity.getItemAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ThumbnailHolder holder;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.home_slide_show_setting_row, parent, false);
            holder = new ThumbnailHolder();
            holder.thumbnailView = (ImageView) view.findViewById(R.id.image);
            holder.nameView = (CheckedTextView) view.findViewById(R.id.text);
            view.setTag(holder);
        } else {
            holder = (ThumbnailHolder) view.getTag();
        }
        ItemGroup group = getItem(position);
        holder.group = group;
        holder.nameView.setText(group.getName());
        holder.nameView.setChecked(group.getId().equals(activity.selectedGroupId));
        bindView(position, view, null);
        return view;
    }

    /**
     * Shows the given thumbnail in the row. Without one, the cached thumbnail is shown; if there
     * is none yet, the group's icon is shown and the thumbnail requested.
     */
    void bindView(int position, View view, BitmapDrawable thumbnail) {
        ThumbnailHolder holder = (ThumbnailHolder) view.getTag();
        ItemGroup group = getItem(position);
        BitmapDrawable drawable = thumbnail != null ? thumbnail : activity.loadThumbnail(group);
        if (drawable != null) {
            holder.thumbnailView.setImageDrawable(drawable);
        } else {
            holder.thumbnailView.setImageResource(group.getIconResource());
            activity.requestThumbnail(group);
        }
    }
}
