/*
 * Callback interface that an ImageLoader caller implements to receive a group's thumbnail as a
 * BitmapDrawable.
 */
package com.velviro.gadget.mypt.loader;

import android.graphics.drawable.BitmapDrawable;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Result of ImageLoader.loadThumbnail for a group.
 */
public interface ItemGroupThumbnailListener extends ContentListener {
    /**
     * Passes the group back, so one listener can tell which group's thumbnail arrived.
     */
    void onThumbnailLoaded(ImageLoader loader, ItemGroup group, boolean second, int result, BitmapDrawable thumbnail);
}
