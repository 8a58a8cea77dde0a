package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Result of ImageLoader.updateItemGroup: the group's information was read again.
 */
public interface ItemGroupChangeListener extends ContentListener {
    void onItemGroupUpdated(ImageLoader loader, ItemGroup parent, ItemGroup group, int result);
}
