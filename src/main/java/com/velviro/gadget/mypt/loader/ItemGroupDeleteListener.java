package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Result of ImageLoader.deleteItemGroup (deleting a folder or an album).
 */
public interface ItemGroupDeleteListener extends ContentListener {
    void onItemGroupDeleted(ImageLoader loader, ItemGroup group, boolean firstFlag, boolean secondFlag, int result);
}
