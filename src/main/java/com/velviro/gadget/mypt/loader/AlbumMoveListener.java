package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Result of ImageLoader.moveAlbum: the album moved, its source and its destination.
 */
public interface AlbumMoveListener extends ContentListener {
    void onAlbumMoved(ImageLoader loader, ItemGroup album, ItemGroup source, ItemGroup destination,
            int result);
}
