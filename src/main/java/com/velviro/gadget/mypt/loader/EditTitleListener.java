/*
 * Callback a caller implements to get the outcome of saving an item's title.
 */
package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.Item;

/**
 * Result of ImageLoader.saveTitle.
 */
public interface EditTitleListener extends ContentListener {
    void onTitleSaved(ImageLoader loader, Item item, String title, boolean flag, int result);
}
