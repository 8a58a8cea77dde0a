/*
 * Declares the nine view references and the view model slot used by
 * FragmentUploadedPhotosAlbumListBindingImpl and
 * FragmentUploadedPhotosAlbumListBindingSw600dpImpl. Each subclass locates the views and passes
 * them up through the constructor, and each decides how setViewModel stores the model.
 */
package com.velviro.gadget.mypt.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.velviro.gadget.mypt.view.PullToRefreshView;
import com.velviro.gadget.mypt.view.StoppableProgressBar;
import com.velviro.gadget.mypt.viewmodel.nis.UploadedPhotosAlbumTabViewModel;

public abstract class FragmentUploadedPhotosAlbumListBinding extends ViewDataBinding {
  @NonNull
  public final TextView comment;

  @NonNull
  public final TextView execution;

  /**
   * Held as a plain View, so any list-specific call needs a cast first.
   */
  @NonNull
  public final View list;

  @NonNull
  public final ImageView noImage;

  @NonNull
  public final ScrollView noImageLayout;

  @NonNull
  public final StoppableProgressBar progress;

  @NonNull
  public final PullToRefreshView pullToRefresh;

  @NonNull
  public final FrameLayout refresh;

  @NonNull
  public final TextView update;

  /**
   * Written by the subclasses' setViewModel; it stays null until one is set.
   */
  protected UploadedPhotosAlbumTabViewModel mViewModel;

  protected FragmentUploadedPhotosAlbumListBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView comment, TextView execution, View list, ImageView noImage,
      ScrollView noImageLayout, StoppableProgressBar progress, PullToRefreshView pullToRefresh,
      FrameLayout refresh, TextView update) {
    // _localFieldCount sizes the base class's table of observed fields; both subclasses pass 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.comment = comment;
    this.execution = execution;
    this.list = list;
    this.noImage = noImage;
    this.noImageLayout = noImageLayout;
    this.progress = progress;
    this.pullToRefresh = pullToRefresh;
    this.refresh = refresh;
    this.update = update;
  }

  public abstract void setViewModel(@Nullable UploadedPhotosAlbumTabViewModel viewModel);
}
