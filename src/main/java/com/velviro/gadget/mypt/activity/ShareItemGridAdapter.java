package com.velviro.gadget.mypt.activity;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velviro.gadget.mypt.model.item.Item;

/**
 * The album's items in ShareNeosAlbumActivity's grid: square tiles with the thumbnail and a check
 * on the picked ones (all of them after select all). Items and thumbnails not in the data cache
 * yet are asked of the activity, which loads them.
 */
final class ShareItemGridAdapter extends BaseAdapter {

    private final ShareNeosAlbumActivity activity;
    private int tileSize;
    private int selectionMode;
    /** The count the grid was last told of. */
    private int shownCount;

    ShareItemGridAdapter(ShareNeosAlbumActivity activity) {
        this.activity = activity;
        this.shownCount = getCount();
    }

    void setTileSize(int tileSize) {
        this.tileSize = tileSize;
    }

    void setSelectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
    }

    @Override
    public int getCount() {
        return activity.itemGroup.getCount();
    }

    @Override
    public Item getItem(int position) {
        return activity.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        shownCount = getCount();
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView : GridCellAdapter.newCell(activity, parent, tileSize);
        updateView(position, cell, null);
        return cell;
    }

    /**
     * Binds the tile at position again; a given thumbnail is shown, else the cached one.
     */
    void updateView(int position, View cell, BitmapDrawable thumbnail) {
        if (getCount() != shownCount) {
            // The group's count changed with a load: the grid lays out its tiles again.
            notifyDataSetChanged();
            return;
        }
        if (cell == null) {
            return;
        }
        ItemViewHolder holder = (ItemViewHolder) cell.getTag();
        Item item = getItem(position);
        holder.item = item;
        if (item == null) {
            holder.imageView.setImageDrawable(null);
            activity.requestItemsAt(position);
        } else {
            BitmapDrawable drawable = thumbnail != null ? thumbnail : activity.getThumbnail(item);
            holder.imageView.setImageDrawable(drawable);
            if (drawable == null) {
                activity.requestThumbnail(item);
            }
        }
        boolean picked = (activity.selectAll && selectionMode != 0) || activity.selectedIndexes.contains(position);
        holder.checkView.setVisibility(picked ? View.VISIBLE : View.GONE);
    }
}
