package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.Item;

/**
 * Result of ImageLoader.requestItem: the item's data was read again.
 */
public interface ItemLoadListener extends ContentListener {
    void onItemLoaded(ImageLoader loader, Item item, int result);
}
