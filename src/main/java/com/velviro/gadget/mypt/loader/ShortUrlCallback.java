/*
 * Callback that receives the shortened form of a URL along with its result code.
 */
package com.velviro.gadget.mypt.loader;

/**
 * Result of ImageLoader.loadShortUrl.
 */
public interface ShortUrlCallback extends ContentListener {
    void onShortUrlLoaded(ImageLoader loader, String url, boolean isInternal, int result, String shortUrl);
}
