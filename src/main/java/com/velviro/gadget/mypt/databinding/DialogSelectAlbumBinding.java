package com.velviro.gadget.mypt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of dialog_select_album. The layout has no variables; its users find their views themselves.
 */
public abstract class DialogSelectAlbumBinding extends RootOnlyBinding {

  protected DialogSelectAlbumBinding(DataBindingComponent _bindingComponent, View _root) {
    super(_bindingComponent, _root);
  }
}
