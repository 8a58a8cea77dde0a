/*
 * Typed handles to the widgets of one album-selection row, with no variables or bindings of its
 * own. The constructor only stores the view references a concrete binding hands in, so row code
 * reads and writes these widgets directly. Each field is final and set once.
 */
package com.velviro.gadget.mypt.databinding;

import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Views of one row of the album selection list: an album image, or a rack's four-image grid,
 * the title, the check mark and the row's info fields.
 */
public abstract class FragmentSelectAlbumListRowBinding extends ViewDataBinding {
  @NonNull
  public final ImageView albumImage;

  @NonNull
  public final LinearLayout albumImageLayout;

  @NonNull
  public final GridLayout boxImageGridLayout;

  @NonNull
  public final ImageView check;

  @NonNull
  public final TextView infoId;

  @NonNull
  public final TextView infoItemCount;

  @NonNull
  public final TextView infoRowType;

  @NonNull
  public final ImageView rackImage1;

  @NonNull
  public final ImageView rackImage2;

  @NonNull
  public final ImageView rackImage3;

  @NonNull
  public final ImageView rackImage4;

  @NonNull
  public final TextView title;

  /**
   * _localFieldCount goes to ViewDataBinding as the number of observable fields the concrete
   * binding tracks. Every view argument is stored as passed, so the concrete binding decides which
   * inflated view fills which field.
   */
  protected FragmentSelectAlbumListRowBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView albumImage, LinearLayout albumImageLayout,
      GridLayout boxImageGridLayout, ImageView check, TextView infoId, TextView infoItemCount,
      TextView infoRowType, ImageView rackImage1, ImageView rackImage2, ImageView rackImage3,
      ImageView rackImage4, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.albumImage = albumImage;
    this.albumImageLayout = albumImageLayout;
    this.boxImageGridLayout = boxImageGridLayout;
    this.check = check;
    this.infoId = infoId;
    this.infoItemCount = infoItemCount;
    this.infoRowType = infoRowType;
    this.rackImage1 = rackImage1;
    this.rackImage2 = rackImage2;
    this.rackImage3 = rackImage3;
    this.rackImage4 = rackImage4;
    this.title = title;
  }
}
