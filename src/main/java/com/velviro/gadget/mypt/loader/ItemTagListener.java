/*
 * Callback that an ImageLoader caller implements to learn how a tag edit ended.
 */
package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.Item;

/**
 * Result of ImageLoader.editTag.
 */
public interface ItemTagListener extends ContentListener {
    void onEditTagResult(ImageLoader loader, Item item, String tag, int result);
}
