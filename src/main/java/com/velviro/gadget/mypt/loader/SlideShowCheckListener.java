package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Result of ImageLoader.checkSlideShow: whether the group can be shown as a slide show.
 */
public interface SlideShowCheckListener extends ContentListener {
    void onSlideShowAvailable(ImageLoader loader, ItemGroup group, int result, boolean available);
}
