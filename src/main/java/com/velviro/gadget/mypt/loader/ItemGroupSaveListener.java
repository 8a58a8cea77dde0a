package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Result of ImageLoader.createItemGroup; itemGroupId is the id of the new group.
 */
public interface ItemGroupSaveListener extends ContentListener {
    void onItemGroupSaved(ImageLoader loader, ItemGroup parent, String name, boolean flag, int result,
            String itemGroupId);
}
