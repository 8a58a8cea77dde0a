/*
 * Callback given the share settings used, a result code and the resulting share URL.
 */
package com.velviro.gadget.mypt.loader;

import app.model.ShareSettings;

/**
 * Result of ImageLoader.shareAlbum.
 */
public interface AlbumShareCallback extends ContentListener {
    void onAlbumShared(ImageLoader loader, ShareSettings shareInfo, int result, String shareUrl);
}
