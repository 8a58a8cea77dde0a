/*
 * Callback that receives one item's share URL together with the result code of the lookup.
 */
package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.Item;

/**
 * Result of ImageLoader.loadItemShareUrl.
 */
public interface ShareListener extends ContentListener {
    void onItemShareUrlLoaded(ImageLoader loader, Item item, int result, String shareUrl);
}
