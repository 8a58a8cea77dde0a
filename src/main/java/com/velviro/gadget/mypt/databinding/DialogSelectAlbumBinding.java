package com.velviro.gadget.mypt.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Binding of dialog_select_album. The layout has no variables; its users find their views themselves.
 */
public abstract class DialogSelectAlbumBinding extends ViewDataBinding {

  protected DialogSelectAlbumBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
