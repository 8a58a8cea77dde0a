package com.velviro.gadget.mypt.loader;

/**
 * Result of ImageLoader.share.
 */
public interface ShareResultCallback extends ContentListener {
    void onShareRequested(ImageLoader loader, String url, boolean isInternal, int result, String shortUrl);
}
