package com.velviro.gadget.mypt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding of fragment_album_in_rack; it binds no expressions and only holds the view model.
 */
public class FragmentAlbumInRackBindingImpl extends FragmentAlbumInRackBinding {

    public FragmentAlbumInRackBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
