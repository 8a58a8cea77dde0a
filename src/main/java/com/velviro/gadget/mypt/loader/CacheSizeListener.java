package com.velviro.gadget.mypt.loader;

/**
 * Result of ImageLoader.calculateCacheSize: the bytes the cache holds on the device.
 */
public interface CacheSizeListener extends ContentListener {
    void onCacheSizeCalculated(ImageLoader loader, int result, long usedBytes);
}
