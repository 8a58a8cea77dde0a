package com.velviro.gadget.mypt.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of fragment_album_and_rack: the fragment finds its views itself, the binding holds the view model.
 */
public abstract class FragmentAlbumAndRackBinding extends SelectAlbumViewModelBinding {

  protected FragmentAlbumAndRackBinding(DataBindingComponent _bindingComponent, View _root) {
    super(_bindingComponent, _root);
  }
}
