package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Result of ImageLoader.loadItemRange: where an item stands in the group.
 */
public interface ItemRangeListener extends ContentListener {
    void onItemPositionLoaded(ImageLoader loader, ItemGroup group, int index, int from, int result, int page,
            Item item);
}
