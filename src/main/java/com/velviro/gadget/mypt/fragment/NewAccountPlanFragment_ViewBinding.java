/*
 * Connects the bound view fields of NewAccountPlanFragment to views found by id in an inflated
 * layout; unbind() sets those fields back to null.
 */
package com.velviro.gadget.mypt.fragment;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velviro.gadget.mypt.R;

public class NewAccountPlanFragment_ViewBinding implements Unbinder {
  private NewAccountPlanFragment target;

  /**
   * Each lookup fails with an exception if the layout lacks the id or the view has a different
   * type, and the quoted field name appears in that message.
   */
  public NewAccountPlanFragment_ViewBinding(NewAccountPlanFragment target, View source) {
    this.target = target;

    target.basicCapacity = Utils.findRequiredViewAsType(source, R.id.basic_capacity, "field 'basicCapacity'", TextView.class);
    target.nikonIdCapacity = Utils.findRequiredViewAsType(source, R.id.nikon_id_capacity, "field 'nikonIdCapacity'", TextView.class);
    target.entryBasicPlan = Utils.findRequiredViewAsType(source, R.id.entry_basic_plan, "field 'entryBasicPlan'", TextView.class);
    target.entryNikonIdPlan = Utils.findRequiredViewAsType(source, R.id.entry_nikon_id_plan, "field 'entryNikonIdPlan'", TextView.class);
    target.toLogin = Utils.findRequiredViewAsType(source, R.id.to_login, "field 'toLogin'", TextView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.new_account_content, "field 'content'", ScrollView.class);
  }

  @Override
  public void unbind() {
    NewAccountPlanFragment target = this.target;
    // target is cleared first, so a second call to unbind() throws instead of clearing the fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.basicCapacity = null;
    target.nikonIdCapacity = null;
    target.entryBasicPlan = null;
    target.entryNikonIdPlan = null;
    target.toLogin = null;
    target.content = null;
  }
}
