package com.velviro.gadget.mypt.activity;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.Item;

/**
 * The list beside AlbumMapActivity's map: one row per item of the group with its thumbnail (a
 * tap opens the item) and, for an item with a location, a pin (a tap shows it on the map). A row
 * of an item not loaded yet stays empty and asks for its page; the selected item's row is marked.
 */
final class ItemListAdapter extends CountedAdapter {

    private final AlbumMapActivity activity;

    ItemListAdapter(AlbumMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object getItem(int position) {
        return activity.getItemAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.album_map_list_row, parent, false);
            ItemViewHolder holder = new ItemViewHolder();
            holder.imageView = row.findViewById(R.id.image);
            row.setTag(holder);
        }
        updateView(position, row, null);
        return row;
    }

    /**
     * Binds the row at index to its item. image is a thumbnail just loaded for it, or null: then
     * the cached one is shown, or asked for when there is none.
     */
    void updateView(int index, View row, BitmapDrawable image) {
        ItemViewHolder holder = (ItemViewHolder) row.getTag();
        Item item = activity.getItemAt(index);
        View pin = row.findViewById(R.id.pin);

        holder.imageView.setTag(index);
        pin.setTag(index);
        row.setSelected(index == activity.selectedItemIndex);
        row.findViewById(R.id.selected).setVisibility(index == activity.selectedItemIndex ? View.VISIBLE : View.INVISIBLE);

        if (item == null) {
            holder.item = null;
            holder.imageView.setImageDrawable(null);
            pin.setVisibility(View.INVISIBLE);
            // the page holding it is asked for
            activity.requestPageFor(index);
            return;
        }
        pin.setVisibility(item.hasLocation() ? View.VISIBLE : View.INVISIBLE);

        if (image != null) {
            holder.item = item;
            holder.imageView.setImageDrawable(image);
            return;
        }
        // the row already shows this item's thumbnail
        if (item.equals(holder.item) && holder.imageView.getDrawable() != null) {
            return;
        }
        holder.item = item;
        BitmapDrawable thumbnail = activity.getThumbnail(item);
        holder.imageView.setImageDrawable(thumbnail);
        if (thumbnail == null) {
            activity.requestThumbnail(item);
        }
    }
}
