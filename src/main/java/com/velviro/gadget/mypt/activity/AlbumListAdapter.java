/*
 * Binds each row to the album at its position and keeps per-row flags in the holder, so that the
 * activity is asked for an album's items, and for its cover's thumbnail, no more than once while
 * the row shows that album and cover. The name always shows. Until the activity knows a cover,
 * only items are requested. Once it does, the cached thumbnail is shown, and it is requested if
 * missing.
 */
package com.velviro.gadget.mypt.activity;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.model.item.LocalItem;

/**
 * The phone's albums in ShareLocalFolderActivity: name and the thumbnail of the first item. An
 * album's items and the cover's thumbnail are asked of the activity once while a row shows them.
 */
final class AlbumListAdapter extends CountedAdapter {

    private final ShareLocalFolderActivity activity;

    AlbumListAdapter(ShareLocalFolderActivity activity) {
        this.activity = activity;
    }

    void setAlbumCount(int albumCount) {
        setCount(albumCount);
    }

    @Override
    public ItemGroup getItem(int position) {
        return activity.getAlbum(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        AlbumRowHolder holder;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.select_album_list_header, parent, false);
            holder = new AlbumRowHolder();
            holder.imageView = (ImageView) row.findViewById(R.id.image);
            holder.textView = (TextView) row.findViewById(R.id.text);
            row.setTag(holder);
        } else {
            holder = (AlbumRowHolder) row.getTag();
        }
        ItemGroup album = getItem(position);
        // A recycled row that now shows another album, or none, drops the old cover, flags and
        // image, so the previous album's picture doesn't linger and the new album gets its own
        // requests.
        if (album == null || !album.equals(holder.album)) {
            holder.album = album;
            holder.coverItem = null;
            holder.itemsRequested = false;
            holder.thumbnailRequested = false;
            holder.imageView.setImageDrawable(null);
        }
        holder.textView.setText(album == null ? null : album.getName());
        // Without an album the row only clears its name and asks for nothing.
        if (album == null) {
            return row;
        }
        LocalItem cover = activity.getAlbumCover(album);
        // No cover known yet: the row stays without an image until a later getView finds one.
        if (cover == null) {
            if (!holder.itemsRequested) {
                holder.itemsRequested = true;
                activity.loadAlbumItems(album);
            }
            return row;
        }
        // A cover different from the one this row last showed allows one new thumbnail request.
        if (!cover.equals(holder.coverItem)) {
            holder.coverItem = cover;
            holder.thumbnailRequested = false;
        }
        BitmapDrawable thumbnail = activity.getThumbnail(cover);
        holder.imageView.setImageDrawable(thumbnail);
        // A missing thumbnail leaves the image empty; the flag stops repeated requests on each
        // redraw.
        if (thumbnail == null && !holder.thumbnailRequested) {
            holder.thumbnailRequested = true;
            activity.requestThumbnail(cover);
        }
        return row;
    }
}
