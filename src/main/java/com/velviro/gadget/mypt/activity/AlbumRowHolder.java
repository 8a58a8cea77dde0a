package com.velviro.gadget.mypt.activity;

import android.widget.ImageView;
import android.widget.TextView;

import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.model.item.LocalItem;

/**
 * The views of one phone album row of ShareLocalFolderActivity, the album and its cover item,
 * kept as the row's tag.
 */
final class AlbumRowHolder {

    ItemGroup album;
    LocalItem coverItem;
    ImageView imageView;
    TextView textView;
    /** The album's items / the cover's thumbnail were asked for while this row shows them. */
    boolean itemsRequested;
    boolean thumbnailRequested;
}
