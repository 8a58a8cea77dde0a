package com.velviro.gadget.mypt.activity;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.velviro.gadget.mypt.model.item.LocalItem;

/**
 * The phone album's items in ShareLocalAlbumActivity's grid: square cells with the thumbnail (asked
 * of the loader when it is not in the cache yet) and a check on the picked ones.
 */
final class ItemGridAdapter extends GridCellAdapter {

    private final ShareLocalAlbumActivity activity;

    ItemGridAdapter(ShareLocalAlbumActivity activity, int itemCount) {
        super(activity);
        this.activity = activity;
        setCount(itemCount);
    }

    @Override
    public Object getItem(int position) {
        return activity.getItem(position);
    }

    /**
     * Shows the item at position in the cell with its cached thumbnail (asked for when missing);
     * the given one is not used.
     */
    @Override
    void bindView(int position, View cell, BitmapDrawable unused) {
        ItemViewHolder holder = (ItemViewHolder) cell.getTag();
        LocalItem item = activity.getItem(position);
        holder.item = item;
        BitmapDrawable thumbnail = item == null ? null : activity.getThumbnail(item);
        holder.imageView.setImageDrawable(thumbnail);
        if (item != null && thumbnail == null) {
            activity.requestThumbnail(item);
        }
        holder.checkView.setVisibility(activity.selectedIndexes.contains(position) ? View.VISIBLE : View.GONE);
    }
}
