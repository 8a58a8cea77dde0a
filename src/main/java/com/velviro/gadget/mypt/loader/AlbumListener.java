package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Progress of ImageLoader.loadItems for a phone album: the album's item count, then batches of
 * items read, then a batch of zero.
 */
public interface AlbumListener extends ContentListener {
    void onItemCountLoaded(ImageLoader loader, ItemGroup album, boolean preview, int result);

    void onItemsChanged(ImageLoader loader, ItemGroup album, boolean preview, int start, int count);
}
