/*
 * Assigns and later clears AutoCloseDialog's message view for the ButterKnife.bind call made in
 * its onCreateDialog.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velviro.gadget.mypt.R;

public class AutoCloseDialog_ViewBinding implements Unbinder {
  private AutoCloseDialog target;

  public AutoCloseDialog_ViewBinding(AutoCloseDialog target, View source) {
    this.target = target;

    target.messageTextView = Utils.findRequiredViewAsType(source, R.id.message, "field 'messageTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    AutoCloseDialog target = this.target;
    // target is nulled after the first unbind, so a second call throws instead of running
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.messageTextView = null;
  }
}
