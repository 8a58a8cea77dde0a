package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Result of ImageLoader.moveItem: the group's order after an item was moved.
 */
public interface ItemOrderListener extends ContentListener {
    void onItemMoved(ImageLoader loader, ItemGroup group, int index, int order, int result);
}
