package com.velviro.gadget.mypt.activity;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.LocalItem;

/**
 * The phone album's items in ShareLocalAlbumActivity's grid: square cells with the thumbnail (asked
 * of the loader when it is not in the cache yet) and a check on the picked ones.
 */
final class ItemGridAdapter extends CountedAdapter {

    private final ShareLocalAlbumActivity activity;
    private int itemSize;

    ItemGridAdapter(ShareLocalAlbumActivity activity, int itemCount) {
        this.activity = activity;
        setCount(itemCount);
    }

    void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }

    void setItemCount(int itemCount) {
        setCount(itemCount);
    }

    @Override
    public Object getItem(int position) {
        return activity.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        ItemViewHolder holder;
        if (cell == null) {
            cell = activity.getLayoutInflater().inflate(R.layout.image_grid_cell, parent, false);
            cell.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
            holder = new ItemViewHolder();
            holder.imageView = cell.findViewById(R.id.image);
            holder.checkView = cell.findViewById(R.id.check);
            cell.setTag(holder);
        } else {
            holder = (ItemViewHolder) cell.getTag();
        }
        LocalItem item = activity.getItem(position);
        holder.item = item;
        BitmapDrawable thumbnail = item == null ? null : activity.getThumbnail(item);
        holder.imageView.setImageDrawable(thumbnail);
        if (item != null && thumbnail == null) {
            activity.requestThumbnail(item);
        }
        holder.checkView.setVisibility(activity.selectedIndexes.contains(position) ? View.VISIBLE : View.GONE);
        return cell;
    }
}
