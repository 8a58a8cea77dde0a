/*
 * Shows a local album tab fragment chosen by the item group type extra and passes the parent,
 * current and destination group type and id extras through to it. It tracks the running support
 * action mode so that releasing the back key can mark that mode's ActionModeInfo tag as canceled
 * before normal dispatch.
 */
package com.velviro.gadget.mypt.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.view.ActionMode;

import com.velviro.gadget.mypt.fragment.ActionModeInfo;
import com.velviro.gadget.mypt.fragment.LocalAllTabFragment;
import com.velviro.gadget.mypt.fragment.TabFragment;

public class LocalAlbumActivity extends ChildActivity {
	private ActionMode actionMode;

	/**
	 * Only group type 131074 maps to a fragment; any other type, including the default 0, gives
	 * null.
	 */
	private TabFragment createFragment() {
		switch (getItemGroupType()) {
			case 131074:
				return LocalAllTabFragment.newInstance(
					getParentItemGroupType(), getParentItemGroupId(),
					getItemGroupType(), getItemGroupId(),
					getDestinationItemGroupType(), getDestinationItemGroupId());
			default:
				return null;
		}
	}

	private String getDestinationItemGroupId() {
		return getIntent().getStringExtra("EXTRA_DESTINATION_ITEM_GROUP_ID");
	}

	private int getDestinationItemGroupType() {
		return getIntent().getIntExtra("EXTRA_DESTINATION_ITEM_GROUP_TYPE", 0);
	}

	private String getItemGroupId() {
		return getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID");
	}

	private int getItemGroupType() {
		return getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", 0);
	}

	private String getParentItemGroupId() {
		return getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID");
	}

	private int getParentItemGroupType() {
		return getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 0);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Acts only on the key release. The tag is marked before the event continues through
		// normal dispatch, which may then end the action mode.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			// A mode whose tag is not an ActionModeInfo, or no running mode at all, passes the key
			// through unchanged.
			if (actionMode != null && actionMode.getTag() instanceof ActionModeInfo) {
				((ActionModeInfo) actionMode.getTag()).setCanceled(true);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TabFragment fragment = (TabFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = createFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
		// Runs on every creation, including when the fragment manager has restored the fragment.
		fragment.setCurrentPage(true);
	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode) {
		super.onSupportActionModeFinished(mode);
		// Cleared here and set in onSupportActionModeStarted, so the field refers only to a mode
		// that is still running.
		actionMode = null;
	}

	@Override
	public void onSupportActionModeStarted(ActionMode mode) {
		super.onSupportActionModeStarted(mode);
		actionMode = mode;
	}
}
