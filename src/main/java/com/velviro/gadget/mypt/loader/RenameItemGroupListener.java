/*
 * Callback that receives the outcome of renaming an item group, along with the requested name.
 */
package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Result of ImageLoader.rename.
 */
public interface RenameItemGroupListener extends ContentListener {
    void onSaveResult(ImageLoader loader, ItemGroup group, String name, int result);
}
