/*
 * Binds the fragment's four ButterKnife fields: the constructor looks each view up by id in the
 * given root view, and unbind sets them back to null.
 */
package com.velviro.gadget.mypt.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velviro.gadget.mypt.R;

public class SelectAlbumInRackFragment_ViewBinding implements Unbinder {
  private SelectAlbumInRackFragment target;

  @UiThread
  public SelectAlbumInRackFragment_ViewBinding(SelectAlbumInRackFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, so the
    // layout must contain all four views.
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", LinearLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
    target.okButton = Utils.findRequiredViewAsType(source, R.id.ok_button, "field 'okButton'", Button.class);
    target.backButton = Utils.findRequiredViewAsType(source, R.id.back_button, "field 'backButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectAlbumInRackFragment target = this.target;
    // A second unbind fails here, because the target reference is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emptyView = null;
    target.progressBar = null;
    target.okButton = null;
    target.backButton = null;
  }
}
