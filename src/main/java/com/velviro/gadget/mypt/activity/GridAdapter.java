package com.velviro.gadget.mypt.activity;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.velviro.gadget.mypt.model.item.Item;

/**
 * The items of AlbumGridActivity's group: square cells with the thumbnail (from the cache, else
 * asked of the loader) and a check on the selected ones. Cells of items not loaded yet stay empty.
 */
final class GridAdapter extends GridCellAdapter {

    private final AlbumGridActivity activity;

    GridAdapter(AlbumGridActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Object getItem(int position) {
        return activity.getItem(position);
    }

    /**
     * Shows the item at position in the cell: the given thumbnail, else the cached one, else none
     * until the loader brings it.
     */
    @Override
    void bindView(int position, View cell, BitmapDrawable thumbnail) {
        ItemViewHolder holder = (ItemViewHolder) cell.getTag();
        Item item = activity.getItem(position);
        if (item == null) {
            holder.item = null;
            holder.imageView.setImageDrawable(null);
        } else {
            BitmapDrawable drawable = thumbnail != null ? thumbnail : activity.loadThumbnail(item);
            if (drawable == null && (!item.equals(holder.item) || holder.imageView.getDrawable() == null)) {
                holder.imageView.setImageDrawable(null);
                activity.requestThumbnailLoad(item);
            } else if (drawable != null) {
                holder.imageView.setImageDrawable(drawable);
            }
            holder.item = item;
        }
        holder.checkView.setVisibility(activity.selectedIndexes.contains(position) ? View.VISIBLE : View.GONE);
    }
}
