/*
 * Keeps text selection and other action modes from appearing anywhere inside it.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;

/**
 * Layout that refuses to start action modes for itself and every descendant. All overrides return
 * null. Accessibility reports this class name.
 */
public class NoStartActionModeLinearLayout extends LinearLayout {

	public NoStartActionModeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		event.setClassName(NoStartActionModeLinearLayout.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(NoStartActionModeLinearLayout.class.getName());
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback arg0) {
		return null;
	}

	/**
	 * Returning null here means a descendant's request gets no action mode and is not passed on to
	 * ancestors; the three-argument form covers the variant that carries a mode type.
	 */
	@Override
	public ActionMode startActionModeForChild(View arg0,
			ActionMode.Callback arg1) {
		return null;
	}

	@Override
	public ActionMode startActionModeForChild(View arg0,
			ActionMode.Callback arg1, int arg2) {
		return null;
	}
}
