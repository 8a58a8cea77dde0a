/*
 * Callback that receives the result code and share URL for items shared with the given settings.
 */
package com.velviro.gadget.mypt.loader;

import app.model.ShareSettings;

/**
 * Result of ImageLoader.shareItems.
 */
public interface ShareItemCallback extends ContentListener {
    void onItemsShared(ImageLoader loader, ShareSettings shareInfo, int result, String shareUrl);
}
