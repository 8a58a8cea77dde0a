package com.velviro.gadget.mypt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of fragment_album_list_row_box. The layout has no variables; its users find their views themselves.
 */
public abstract class FragmentAlbumListRowBoxBinding extends RootOnlyBinding {

  protected FragmentAlbumListRowBoxBinding(DataBindingComponent _bindingComponent, View _root) {
    super(_bindingComponent, _root);
  }
}
