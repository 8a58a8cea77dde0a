package com.velviro.gadget.mypt.activity;

import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * The views of one group row in HomeSlideShowSettingActivity and the group it shows, kept as the
 * row's tag.
 */
final class ThumbnailHolder {

    ImageView thumbnailView;

    CheckedTextView nameView;

    ItemGroup group;
}
