package com.velviro.gadget.mypt.activity;

import android.widget.ImageView;
import android.widget.TextView;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * The views of one row of ShareNeosFolderActivity and the group it shows, kept as the row's tag.
 */
final class ShareNeosFolderViewHolder {

    ItemGroup itemGroup;
    ImageView imageView;
    TextView textView;
    /** The group's thumbnail was asked for while this row shows it. */
    boolean requested;
}
