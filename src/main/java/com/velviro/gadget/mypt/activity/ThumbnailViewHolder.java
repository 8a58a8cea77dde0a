package com.velviro.gadget.mypt.activity;

import android.widget.ImageView;

/**
 * One cell of CategoryActivity's grid: the id of the item it shows and its image view. Loaded
 * thumbnails find their cell by the id.
 */
final class ThumbnailViewHolder {

    String itemId;
    ImageView imageView;
    ImageView checkView;
}
