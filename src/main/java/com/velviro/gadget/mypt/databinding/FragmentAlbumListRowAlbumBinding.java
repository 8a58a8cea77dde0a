package com.velviro.gadget.mypt.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Binding of fragment_album_list_row_album. The layout has no variables; its users find their views themselves.
 */
public abstract class FragmentAlbumListRowAlbumBinding extends ViewDataBinding {

  protected FragmentAlbumListRowAlbumBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
