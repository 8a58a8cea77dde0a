package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Result of ImageLoader.loadItems: one page (start, count) of a group's items.
 */
public interface ItemGroupLoadListener extends ContentListener {
    void onItemGroupLoaded(ImageLoader loader, ItemGroup group, int start, int count, int result);
}
