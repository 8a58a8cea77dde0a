/*
 * Hosts LocalCompareItemControlFragment. The first time, it turns the Intent's parent group, group
 * and item index extras into fragment arguments; a fragment restored after recreation keeps the
 * arguments it already had.
 */
package com.velviro.gadget.mypt.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velviro.gadget.mypt.fragment.LocalCompareItemControlFragment;

public class LocalCompareItemActivity extends ChildActivity {
	private LocalCompareItemControlFragment controlFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		controlFragment = (LocalCompareItemControlFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (controlFragment == null) {
			Bundle args = new Bundle();
			// Both group types default to 65548 and the index defaults to 0 when the extras are
			// absent; missing ids are stored as null.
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

			controlFragment = new LocalCompareItemControlFragment();
			controlFragment.setArguments(args);

			FragmentManager fm = getSupportFragmentManager();
			// Added under the content container id, which is the same id the lookup above uses to
			// find a restored fragment.
			fm.beginTransaction().add(android.R.id.content, controlFragment).commit();
		}
	}
}
