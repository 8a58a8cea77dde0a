package com.velviro.gadget.mypt.activity;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Rows of ShareNeosFolderActivity: first the header groups named by the intent (types and ids),
 * then the first itemCount groups of the activity's selection. Each row shows the group's name
 * and thumbnail.
 */
final class ShareNeosFolderAdapter extends CountedAdapter {

    private final ShareNeosFolderActivity activity;
    private final int[] headerTypes;
    private final String[] headerIds;

    ShareNeosFolderAdapter(ShareNeosFolderActivity activity, int[] headerTypes, String[] headerIds) {
        this.activity = activity;
        this.headerTypes = headerTypes != null ? headerTypes : new int[0];
        this.headerIds = headerIds != null ? headerIds : new String[0];
    }

    int getHeaderCount() {
        return headerTypes.length;
    }

    /**
     * Sets how many groups follow the headers and redraws the list.
     */
    void setItemCount(int itemCount) {
        setCount(itemCount);
    }

    @Override
    public int getCount() {
        return getHeaderCount() + super.getCount();
    }

    @Override
    public ItemGroup getItem(int position) {
        return position < getHeaderCount() ? ItemRepository.getItemGroup(headerTypes[position], headerIds[position])
                : activity.getItemAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ShareNeosFolderViewHolder holder;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.select_album_list_header, parent, false);
            holder = new ShareNeosFolderViewHolder();
            holder.imageView = (ImageView) row.findViewById(R.id.image);
            holder.textView = (TextView) row.findViewById(R.id.text);
            row.setTag(holder);
        } else {
            holder = (ShareNeosFolderViewHolder) row.getTag();
        }
        ItemGroup group = getItem(position);
        if (!group.equals(holder.itemGroup)) {
            holder.itemGroup = group;
            holder.requested = false;
            holder.imageView.setImageResource(group.getIconResource());
        }
        holder.textView.setText(group.getName());
        setThumbnail(position, row, null);
        return row;
    }

    /**
     * Shows the given thumbnail in the row, else the cached one; without either the row keeps its
     * image and the thumbnail is asked for once.
     */
    void setThumbnail(int position, View row, BitmapDrawable thumbnail) {
        ShareNeosFolderViewHolder holder = (ShareNeosFolderViewHolder) row.getTag();
        ItemGroup group = holder.itemGroup;
        BitmapDrawable drawable = thumbnail;
        if (drawable == null) {
            drawable = activity.getThumbnail(group);
        }
        if (drawable == null) {
            drawable = ItemRepository.getThumbnail(group, group.getThumbnailId() != 0);
        }
        if (drawable != null) {
            holder.imageView.setImageDrawable(drawable);
        } else if (!holder.requested) {
            holder.requested = true;
            activity.requestMore(group);
        }
    }
}
