package com.velviro.gadget.mypt.activity;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row of LibraryListActivity's list: the group's thumbnail, name, item count and check.
 */
final class LibraryListViewHolder {

    ImageView thumbnail;
    TextView title;
    TextView count;
    ImageView check;
}
