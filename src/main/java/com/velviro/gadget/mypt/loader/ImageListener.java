package com.velviro.gadget.mypt.loader;

import android.graphics.drawable.BitmapDrawable;

import com.velviro.gadget.mypt.model.item.Item;

/**
 * Result of ImageLoader.loadImage: the item's image of the requested type.
 */
public interface ImageListener extends ContentListener {
    void onImageLoaded(ImageLoader loader, Item item, int type, int result, BitmapDrawable image);
}
