package com.velviro.gadget.mypt.databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.velviro.gadget.mypt.viewmodel.nis.SelectAlbumViewModel;

/**
 * Binding of fragment_album_and_rack: the fragment finds its views itself, the binding holds the view model.
 */
public abstract class FragmentAlbumAndRackBinding extends ViewDataBinding {

  protected SelectAlbumViewModel mViewModel;

  protected FragmentAlbumAndRackBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setViewModel(@Nullable SelectAlbumViewModel viewModel);

  @Nullable
  public SelectAlbumViewModel getViewModel() {
    return mViewModel;
  }
}
