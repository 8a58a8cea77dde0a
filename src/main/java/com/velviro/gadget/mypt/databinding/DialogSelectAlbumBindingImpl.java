package com.velviro.gadget.mypt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/**
 * Binding of dialog_select_album with no variables or expressions; it only holds the root.
 */
public class DialogSelectAlbumBindingImpl extends DialogSelectAlbumBinding {

    public DialogSelectAlbumBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
