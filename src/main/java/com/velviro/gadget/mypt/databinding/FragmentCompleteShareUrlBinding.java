/*
 * Typed handles to the views of the share-URL screen, plus the CompleteShareUrlViewModel bound
 * into them. The constructor passes the binding component, root and observed-field count up to
 * ViewDataBinding and keeps each view it is given. setViewModel is left to the concrete binding,
 * and getViewModel only reads mViewModel back.
 */
package com.velviro.gadget.mypt.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.velviro.gadget.mypt.viewmodel.nis.CompleteShareUrlViewModel;

/**
 * Views of the share-URL layout shared by its layout variants; each subclass fills them from its
 * own bindings array and binds the view model into them.
 */
public abstract class FragmentCompleteShareUrlBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout rootLayout;

  /**
   * Shown or hidden by the view model.
   */
  @NonNull
  public final TextView footerText;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout shareLayoutBlock;

  @NonNull
  public final TextView shareUrl;

  @NonNull
  public final EditText urlField;

  @NonNull
  public final RelativeLayout switchUrlBlock;

  @NonNull
  public final TextView displayedUrlText;

  /**
   * Protected so the concrete binding can assign it; getViewModel returns null until it does.
   */
  protected CompleteShareUrlViewModel mViewModel;

  /**
   * _localFieldCount tells ViewDataBinding how many observable fields the concrete binding tracks.
   * Each view argument is kept exactly as passed, so the caller decides which inflated view fills
   * which field.
   */
  protected FragmentCompleteShareUrlBinding(Object _bindingComponent, View _root,
      int _localFieldCount, FrameLayout rootLayout, TextView footerText, TextView title,
      LinearLayout shareLayoutBlock, TextView shareUrl, EditText urlField,
      RelativeLayout switchUrlBlock, TextView displayedUrlText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rootLayout = rootLayout;
    this.footerText = footerText;
    this.title = title;
    this.shareLayoutBlock = shareLayoutBlock;
    this.shareUrl = shareUrl;
    this.urlField = urlField;
    this.switchUrlBlock = switchUrlBlock;
    this.displayedUrlText = displayedUrlText;
  }

  public abstract void setViewModel(@Nullable CompleteShareUrlViewModel viewModel);

  @Nullable
  public CompleteShareUrlViewModel getViewModel() {
    return mViewModel;
  }
}
