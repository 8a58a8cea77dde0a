package com.velviro.gadget.mypt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding of fragment_album_list_row_album (sw600dp) with no variables or expressions; it only holds the root.
 */
public class FragmentAlbumListRowAlbumBindingSw600dpImpl extends FragmentAlbumListRowAlbumBinding {

    public FragmentAlbumListRowAlbumBindingSw600dpImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
