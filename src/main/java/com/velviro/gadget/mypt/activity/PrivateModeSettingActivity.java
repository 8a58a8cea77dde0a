package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.util.ViewUtils;

/**
 * プライベートモードの表示設定アクティビティ<br>
 */
public class PrivateModeSettingActivity extends Activity {
	
	/**
	 * チェックの復元
	 */
	private void restoreCheckState() {
		// The initial state comes from the launch intent and is false when the extra is absent.
		CheckBox checkBox = (CheckBox) findViewById(R.id.check);
		checkBox.setChecked(getIntent().getBooleanExtra("EXTRA_SHOW_HIDDEN_ALBUM", false));
	}
	
	/**
	 * Every finish, the back key included, uses the horizontal close animation.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
	}

	/**
	 * 完了ボタン押下
	 *
	 * @param view View タッチされたView
	 */
	public void onCompleteButtonClick(View view) {
		CheckBox checkBox = (CheckBox) findViewById(R.id.check);
		boolean isChecked = checkBox.isChecked();
		// Event 60 is tracked when the box is checked, 61 when it is not.
		Analytics.trackEvent(isChecked? 60: 61);
		// The result uses the same key as the input extra, so the caller reads back the value
		// under the key it sent.
		setResult(RESULT_OK, new Intent().putExtra("EXTRA_SHOW_HIDDEN_ALBUM", isChecked));
		finish();
	}

	/**
	 * Called when the activity is starting. This is where most initialization should go: calling setContentView(int) to inflate the activity's UI, using
	 * findViewById(int) to programmatically interact with widgets in the UI, calling managedQuery(android.net.Uri , String[], String, String[], String) to retrieve
	 * cursors for data being displayed, etc.
	 * You can call finish() from within this function, in which case onDestroy() will be immediately called without any of the rest of the activity
	 * lifecycle (onStart(), onResume(), onPause(), etc) executing.
	 * <br><b>Derived classes must call through to the super class's implementation of this method. If they do not, an exception will be thrown.</b>
	 *
	 * @param savedInstanceState we have previously been shut down, then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
	 *                           <b><i>Otherwise it is null.</i></b>
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.private_mode_setting);
		// Must follow setContentView, because it looks up the check box.
		restoreCheckState();
	}
	
	/**
	 * Perform any final cleanup before an activity is destroyed. This can happen either because the activity is finishing (someone called finish() on it, or
	 * because the system is temporarily destroying this instance of the activity to save space. You can distinguish between these two scenarios with the
	 * isFinishing() method.
	 * Note: do not count on this method being called as a place for saving data! For example, if an activity is editing data in a content provider, those
	 * edits should be committed in either onPause() or onSaveInstanceState(Bundle), not here. This method is usually implemented to free resources like
	 * threads that are associated with an activity, so that a destroyed activity does not leave such things around while the rest of its application is
	 * still running. There are situations where the system will simply kill the activity's hosting process without calling this method (or any others) in it,
	 * so it should not be used to do things that are intended to remain around after the process goes away.
	 * <br><b>Derived classes must call through to the super class's implementation of this method. If they do not, an exception will be thrown.</b>
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ViewUtils.releaseViews(findViewById(R.id.root));
	}
}
