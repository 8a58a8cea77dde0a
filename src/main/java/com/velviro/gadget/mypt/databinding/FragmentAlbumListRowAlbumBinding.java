package com.velviro.gadget.mypt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of fragment_album_list_row_album. The layout has no variables; its users find their views themselves.
 */
public abstract class FragmentAlbumListRowAlbumBinding extends RootOnlyBinding {

  protected FragmentAlbumListRowAlbumBinding(DataBindingComponent _bindingComponent, View _root) {
    super(_bindingComponent, _root);
  }
}
