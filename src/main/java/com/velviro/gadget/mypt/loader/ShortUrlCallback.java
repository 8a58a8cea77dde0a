package com.velviro.gadget.mypt.loader;

/**
 * Result of ImageLoader.share.
 */
public interface ShortUrlCallback extends ContentListener {
    void onShortUrlLoaded(ImageLoader loader, String url, boolean isInternal, int result, String shortUrl);
}
