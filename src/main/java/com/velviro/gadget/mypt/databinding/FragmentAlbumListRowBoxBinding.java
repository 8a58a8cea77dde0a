package com.velviro.gadget.mypt.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Binding of fragment_album_list_row_box. The layout has no variables; its users find their views themselves.
 */
public abstract class FragmentAlbumListRowBoxBinding extends ViewDataBinding {

  protected FragmentAlbumListRowBoxBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
