/*
 * Callback given the tagged item ids, the tag and a result code.
 */
package com.velviro.gadget.mypt.loader;

/**
 * Result of ImageLoader.addTags.
 */
public interface AddTagsListener extends ContentListener {
    void onTagsAdded(ImageLoader loader, String[] itemIds, String tag, int result);
}
