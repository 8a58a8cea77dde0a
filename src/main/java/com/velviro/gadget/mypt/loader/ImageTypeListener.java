package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.Item;

/**
 * Result of ImageLoader.saveItemToPhone: the item was saved on the phone in the given image type.
 */
public interface ImageTypeListener extends ContentListener {
    void onItemSaved(ImageLoader loader, Item item, int imageType, int result);
}
