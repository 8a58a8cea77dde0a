/*
 * Callback that an ImageLoader caller implements to get the result of rotating an item.
 */
package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.Item;

/**
 * Result of ImageLoader.rotate.
 */
public interface RotateListener extends ContentListener {
    void onRotateResult(ImageLoader loader, Item item, int result);
}
