package com.velviro.gadget.mypt.activity;

import android.widget.ImageView;
import android.widget.TextView;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * The views of one album row in SelectAlbumActivity and the album it shows, kept as the row's
 * tag.
 */
final class AlbumViewHolder {

    ImageView thumbnail;

    TextView name;

    ItemGroup album;
}
