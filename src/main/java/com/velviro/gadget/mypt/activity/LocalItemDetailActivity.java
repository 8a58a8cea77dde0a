/*
 * Hosts LocalItemDetailFragment under an overlay action bar, building its arguments from Intent
 * extras with the same keys and defaults as the compare screen. Back presses go to the fragment
 * first, and releasing the back key marks the running action mode's ActionModeInfo tag as
 * canceled.
 */
package com.velviro.gadget.mypt.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentManager;

import com.velviro.gadget.mypt.fragment.ActionModeInfo;
import com.velviro.gadget.mypt.fragment.LocalItemDetailFragment;

public class LocalItemDetailActivity extends ChildActivity {
	private LocalItemDetailFragment itemDetailFragment;
	private ActionMode actionMode;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The tag is marked on key release, before normal dispatch passes the event on; with no
		// running mode nothing extra happens.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (actionMode != null && actionMode.getTag() instanceof ActionModeInfo) {
				((ActionModeInfo) actionMode.getTag()).setCanceled(true);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {
		if (!itemDetailFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate sets up the window, so the detail content can draw under
		// the action bar.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);

		// Looked up by tag rather than by container id. The add below uses the same tag, so the
		// two strings must match or a second fragment is added after recreation.
		itemDetailFragment = (LocalItemDetailFragment) getSupportFragmentManager().findFragmentByTag("TAG_ITEM");
		if (itemDetailFragment == null) {
			Bundle args = new Bundle();
			// Group types default to 65548 and the item index to 0 when the caller leaves those
			// extras out.
			args.putInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE",
					getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 65548));
			args.putString("ARGUMENT_PARENT_ITEM_GROUP_ID",
					getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID"));
			args.putInt("ARGUMENT_ITEM_GROUP_TYPE",
					getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", 65548));
			args.putString("ARGUMENT_ITEM_GROUP_ID",
					getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID"));
			args.putInt("ARGUMENT_ITEM_INDEX",
					getIntent().getIntExtra("EXTRA_ITEM_INDEX", 0));

			itemDetailFragment = new LocalItemDetailFragment();
			itemDetailFragment.setArguments(args);

			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction().add(android.R.id.content, itemDetailFragment, "TAG_ITEM").commit();
		}
	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode) {
		super.onSupportActionModeFinished(mode);
		// Cleared here and set in onSupportActionModeStarted, so dispatchKeyEvent marks only a
		// mode that is still running.
		actionMode = null;
	}

	@Override
	public void onSupportActionModeStarted(ActionMode mode) {
		super.onSupportActionModeStarted(mode);
		actionMode = mode;
	}
}
