package com.velviro.gadget.mypt.activity;

import android.widget.ImageView;

/**
 * One cell of the old item grids and lists: the item it shows (a service or a phone item) and its
 * image view. Loaded thumbnails find their cell by comparing the item.
 */
final class ItemViewHolder {

    Object item;
    ImageView imageView;
    ImageView checkView;
}
