package com.velviro.gadget.mypt.loader;

/**
 * Result of ImageLoader.sendItems.
 */
public interface ShareErrorListener extends ContentListener {
    void onItemsSent(ImageLoader loader, String[] itemIds, String tag, int result);
}
