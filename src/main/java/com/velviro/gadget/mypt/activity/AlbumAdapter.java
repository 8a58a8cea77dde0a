package com.velviro.gadget.mypt.activity;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Rows of SelectAlbumActivity: first the fixed albums given at creation, then the first
 * albumCount loaded albums, which the activity holds.
 */
final class AlbumAdapter extends CountedAdapter {

    private final SelectAlbumActivity activity;
    private final ItemGroup[] fixedItems;

    AlbumAdapter(SelectAlbumActivity activity, ItemGroup[] fixedItems) {
        this.activity = activity;
        this.fixedItems = fixedItems;
    }

    int getFixedCount() {
        return fixedItems.length;
    }

    /**
     * Sets how many loaded albums are shown and redraws the list.
     */
    void setAlbumCount(int albumCount) {
        setCount(albumCount);
    }

    @Override
    public int getCount() {
        return fixedItems.length + super.getCount();
    }

    @Override
    public ItemGroup getItem(int position) {
        return position < fixedItems.length ? fixedItems[position] : activity.getItemAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        AlbumViewHolder holder;
        if (view == null) {
            // A row has the same image and text as the list header.
            view = LayoutInflater.from(activity).inflate(R.layout.select_album_list_header, parent, false);
            holder = new AlbumViewHolder();
            holder.thumbnail = (ImageView) view.findViewById(R.id.image);
            holder.name = (TextView) view.findViewById(R.id.text);
            view.setTag(holder);
        } else {
            holder = (AlbumViewHolder) view.getTag();
        }
        ItemGroup album = getItem(position);
        holder.album = album;
        holder.name.setText(album.getName());
        bindThumbnail(position, view, null);
        return view;
    }

    /**
     * Shows the given thumbnail in the row. Without one, the cached thumbnail is shown; if there
     * is none yet, the album's icon is shown and the thumbnail requested.
     */
    void bindThumbnail(int position, View view, BitmapDrawable thumbnail) {
        AlbumViewHolder holder = (AlbumViewHolder) view.getTag();
        ItemGroup album = getItem(position);
        BitmapDrawable drawable = thumbnail != null ? thumbnail : activity.loadThumbnail(album);
        if (drawable != null) {
            holder.thumbnail.setImageDrawable(drawable);
        } else {
            holder.thumbnail.setImageResource(album.getIconResource());
            activity.requestThumbnail(album);
        }
    }
}
