package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.velviro.gadget.mypt.R;

/**
 * Base of the old screens' item grids: square cells of the size the screen sets, each with an
 * ItemViewHolder as tag, bound by the subclass.
 */
abstract class GridCellAdapter extends CountedAdapter {

    private final Activity activity;
    private int itemSize;

    GridCellAdapter(Activity activity) {
        this.activity = activity;
    }

    void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }

    void setItemCount(int itemCount) {
        setCount(itemCount);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView : newCell(activity, parent, itemSize);
        bindView(position, cell, null);
        return cell;
    }

    /**
     * Shows the item at position in the cell (with the given thumbnail, if any).
     */
    abstract void bindView(int position, View cell, BitmapDrawable thumbnail);

    /**
     * A new image_grid_cell of size by size pixels, its views kept in an ItemViewHolder tag.
     */
    static View newCell(Activity activity, ViewGroup parent, int size) {
        View cell = activity.getLayoutInflater().inflate(R.layout.image_grid_cell, parent, false);
        cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
        ItemViewHolder holder = new ItemViewHolder();
        holder.imageView = cell.findViewById(R.id.image);
        holder.checkView = cell.findViewById(R.id.check);
        cell.setTag(holder);
        return cell;
    }
}
