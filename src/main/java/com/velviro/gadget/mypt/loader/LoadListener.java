package com.velviro.gadget.mypt.loader;

/**
 * Result of ImageLoader.loadGroupItems: the positions of the group's items, and the group that
 * was loaded.
 */
public interface LoadListener extends ContentListener {
    void onGroupItemsLoaded(ImageLoader loader, String groupId, int result, int[] indices, String loadedGroupId);
}
