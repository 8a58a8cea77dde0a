package com.velviro.gadget.mypt.loader;

import android.graphics.drawable.BitmapDrawable;

import com.velviro.gadget.mypt.model.item.LocalItem;

/**
 * Result of ImageLoader.loadThumbnail for a photo or movie on the phone.
 */
public interface LocalThumbnailListener extends ContentListener {
    void onThumbnailLoaded(ImageLoader loader, LocalItem item, int result, BitmapDrawable thumbnail);
}
