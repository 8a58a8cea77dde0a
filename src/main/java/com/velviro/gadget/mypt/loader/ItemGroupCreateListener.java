package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Result of ImageLoader.moveItems: the album moved, its source and its destination.
 */
public interface ItemGroupCreateListener extends ContentListener {
    void onItemGroupCreated(ImageLoader loader, ItemGroup album, ItemGroup source, ItemGroup destination,
            int result);
}
