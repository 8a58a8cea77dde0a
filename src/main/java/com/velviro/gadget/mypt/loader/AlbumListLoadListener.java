package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Progress and end of ImageLoader.loadAlbums (the child groups of a group).
 */
public interface AlbumListLoadListener extends ContentListener {
    void onAlbumLoadProgress(ImageLoader loader, ItemGroup group, int arg1, int arg2);

    void onAlbumLoaded(ImageLoader loader, ItemGroup group, int result);
}
