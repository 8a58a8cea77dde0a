package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Result of ImageLoader.performAction (deleting a folder or an album).
 */
public interface ItemUpdateListener extends ContentListener {
    void onTaskFinished(ImageLoader loader, ItemGroup group, boolean firstFlag, boolean secondFlag, int result);
}
