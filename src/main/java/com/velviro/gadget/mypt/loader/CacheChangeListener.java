package com.velviro.gadget.mypt.loader;

import app.model2.UserInfo;

/**
 * Told when ImageLoader.clear has deleted the cached data.
 */
public interface CacheChangeListener extends ContentListener {
    void onCacheCleared(ImageLoader loader, boolean cleared, boolean shrunk, UserInfo userInfo, int result);
}
