package com.velviro.gadget.mypt.activity;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.Item;

/**
 * The items of the group picked in CategoryActivity: square cells with the thumbnail (from the
 * cache, else asked of the loader) and a check on the selected ones. A cell whose item is not
 * loaded yet asks for the block of items it is in.
 */
final class ThumbnailGridAdapter extends CountedAdapter {

    private final CategoryActivity activity;
    private int thumbnailSize;

    ThumbnailGridAdapter(CategoryActivity activity) {
        this.activity = activity;
    }

    void setThumbnailSize(int thumbnailSize) {
        this.thumbnailSize = thumbnailSize;
    }

    @Override
    public Object getItem(int position) {
        return activity.getItemAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null) {
            cell = activity.getLayoutInflater().inflate(R.layout.image_grid_cell, parent, false);
            cell.setLayoutParams(new AbsListView.LayoutParams(thumbnailSize, thumbnailSize));
            ThumbnailViewHolder holder = new ThumbnailViewHolder();
            holder.imageView = cell.findViewById(R.id.image);
            holder.checkView = cell.findViewById(R.id.check);
            cell.setTag(holder);
        }
        updateView(position, cell, null);
        return cell;
    }

    /**
     * Shows the item at position in the cell: the given thumbnail, else the cached one, else none
     * until the loader brings it.
     */
    void updateView(int position, View cell, BitmapDrawable thumbnail) {
        ThumbnailViewHolder holder = (ThumbnailViewHolder) cell.getTag();
        Item item = activity.getItemAt(position);
        if (item == null) {
            holder.itemId = null;
            holder.imageView.setImageDrawable(null);
            activity.requestChunk(position);
        } else {
            BitmapDrawable drawable = thumbnail != null ? thumbnail : activity.toBitmapDrawable(item);
            if (drawable != null) {
                holder.imageView.setImageDrawable(drawable);
            } else if (!item.getId().equals(holder.itemId) || holder.imageView.getDrawable() == null) {
                holder.imageView.setImageDrawable(null);
                activity.requestThumbnail(item);
            }
            holder.itemId = item.getId();
        }
        holder.checkView.setVisibility(activity.selectedIndexes.contains(position) ? View.VISIBLE : View.GONE);
    }
}
