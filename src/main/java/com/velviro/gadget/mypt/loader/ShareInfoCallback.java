package com.velviro.gadget.mypt.loader;

import app.model.ShareSettings;

/**
 * Result of ImageLoader.loadShareInfo.
 */
public interface ShareInfoCallback extends ContentListener {
    void onShareInfoLoaded(ImageLoader loader, ShareSettings shareInfo, int result, String shareUrl);
}
