/*
 * Callback given the group, the deleted item ids, a boolean flag and a result code.
 */
package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Result of ImageLoader.deleteItems.
 */
public interface DeleteListener extends ContentListener {
    void onItemsDeleted(ImageLoader loader, ItemGroup group, String[] itemIds, boolean flag, int result);
}
