/*
 * Base for secondary screens. On create it turns the Up arrow on or off from an Intent extra (on
 * by default) and sets the toolbar's start inset and title style.
 */
package com.velviro.gadget.mypt.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velviro.gadget.mypt.R;

import app.util2.ActionModeStyler;

public abstract class ChildActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("EXTRA_DISPLAY_HOME_AS_UP_ENABLED", true));

		Toolbar toolbar = (Toolbar) ActionModeStyler.findToolbar((ViewGroup) findViewById(android.R.id.content).getRootView());
		toolbar.setContentInsetStartWithNavigation(0);
		toolbar.setTitleTextAppearance(this, R.style.ActionbarTitleTextSize);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up is handled as a plain finish, so it returns to whichever activity started
				// this one rather than to a declared parent.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
