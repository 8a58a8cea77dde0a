package com.velviro.gadget.mypt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding of fragment_album_list_row_album with no variables or expressions; it only holds the root.
 */
public class FragmentAlbumListRowAlbumBindingImpl extends FragmentAlbumListRowAlbumBinding {

    public FragmentAlbumListRowAlbumBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
