/*
 * Callback given the target group, the added item ids and a result code.
 */
package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Result of ImageLoader.addItems.
 */
public interface AddItemsListener extends ContentListener {
    void onItemsAdded(ImageLoader loader, ItemGroup album, String[] itemIds, int result);
}
