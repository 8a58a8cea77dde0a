/*
 * Hosts a BrowserFragment in the content area under the ChildActivity action bar. On first
 * creation it copies the launch Intent's data URI and two boolean extras into the fragment's
 * arguments. Back presses go to the fragment first and reach the default handling only when the
 * fragment declines them.
 */
package com.velviro.gadget.mypt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.fragment.BrowserFragment;

import app.util2.ActionModeStyler;

public class BrowserActivity extends ChildActivity {
	private BrowserFragment browserFragment;

	@Override
	public void onBackPressed() {
		// The fragment returns true when it has handled the back press itself; otherwise the
		// default handling runs, which finishes the activity.
		if (!browserFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		configureActionBar(getSupportActionBar());

		Toolbar toolbar = (Toolbar) ActionModeStyler.findToolbar((ViewGroup) findViewById(android.R.id.content).getRootView());
		toolbar.setContentInsetStartWithNavigation(0);
		toolbar.setTitleTextAppearance(this, R.style.ActionbarTitleTextSize);

		// After a configuration change the fragment manager restores the existing fragment, so a
		// new one is built only when none is attached; building one every time would stack two
		// fragments.
		browserFragment = (BrowserFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (browserFragment == null) {
			Bundle args = new Bundle();
			args.putParcelable("ARGUMENT_URI", getIntent().getData());
			// The stay-in flag defaults to true and the open-browser flag to false when the caller
			// leaves the extras out.
			args.putBoolean("ARGUMENT_IS_STAY_IN", getIntent().getBooleanExtra("ARGUMENT_IS_STAY_IN", true));
			args.putBoolean("ARGUMENT_SHOULD_OPEN_BROWSER", getIntent().getBooleanExtra("ARGUMENT_SHOULD_OPEN_BROWSER", false));

			browserFragment = new BrowserFragment();
			browserFragment.setArguments(args);

			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction().add(android.R.id.content, browserFragment).commit();
		}
	}

	private void configureActionBar(ActionBar actionBar) {
		// The title is read as an int extra and passed to setTitle(int), so it is treated as a
		// string resource id; with no extra, 0 is passed.
		actionBar.setTitle(getIntent().getIntExtra(Intent.EXTRA_TITLE, 0));
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE,
				ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.show();
	}
}
