/*
 * Shows the account name and a keep-logged-in checkbox, and handles logout and the start of
 * account deletion. logout shows progress dialog 4, sets deletingData and asks the ImageLoader
 * singleton to clear its cache, with this activity as the listener. onCacheCleared then closes the
 * dialog and returns to the splash screen. If prepareLogout set deleteAccountUri first,
 * onCacheCleared also opens that URI. deletingData and deleteAccountUri are saved with the
 * instance state so onCreate can restart an interrupted logout, and the checkbox value reaches the
 * caller only through onCompleteButtonClick.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.loader.CacheChangeListener;
import app.model2.UserInfo;
import com.velviro.gadget.mypt.util.DialogHelper;
import app.util2.UrlFactory;
import com.velviro.gadget.mypt.util.ViewUtils;

public class AccountSettingActivity extends Activity implements CacheChangeListener {

	/**
	 * Bundle keys under which deletingData and deleteAccountUri survive activity recreation.
	 */
	private static final String STATE_KEY_DELETING_DATA = "STATE_KEY_DELETING_DATA";
	private static final String STATE_KEY_DELETE_ACCOUNT_URI = "STATE_KEY_DELETE_ACCOUNT_URI";

	private String accountName;
	private boolean holdLoginEnabled;

	private boolean deletingData;
	/**
	 * Stays null for a plain logout; only prepareLogout sets it, and onCacheCleared opens it when
	 * it is non-null.
	 */
	private Uri deleteAccountUri;

	/**
	 * Reads fields filled from the intent, so onCreate must call it after setContentView and after
	 * accountName and holdLoginEnabled are set.
	 */
	private void bindViews() {
		adjustBlockWidths();

		TextView textAccountName = (TextView) findViewById(R.id.account_name);
		textAccountName.setText(accountName);

		((CheckBox) findViewById(R.id.hold_login)).setChecked(holdLoginEnabled);
	}

	// Limits every block to the shorter side of the screen.
	private void adjustBlockWidths() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// For a 1080x1920 portrait screen this gives 1080, and the same 1080 in landscape, so the
		// blocks keep one width across rotation.
		int blockWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

		View accountBlock = findViewById(R.id.account_block);
		ViewGroup.LayoutParams accountBlockParams = accountBlock.getLayoutParams();
		accountBlockParams.width = blockWidth;
		accountBlock.setLayoutParams(accountBlockParams);

		View loginBlock = findViewById(R.id.login_block);
		ViewGroup.LayoutParams loginBlockParams = loginBlock.getLayoutParams();
		loginBlockParams.width = blockWidth;
		loginBlock.setLayoutParams(loginBlockParams);

		View logoutBlock = findViewById(R.id.logout_block);
		ViewGroup.LayoutParams logoutBlockParams = logoutBlock.getLayoutParams();
		logoutBlockParams.width = blockWidth;
		logoutBlock.setLayoutParams(logoutBlockParams);

		View deleteAccountBlock = findViewById(R.id.delete_account_block);
		ViewGroup.LayoutParams deleteAccountBlockParams = deleteAccountBlock.getLayoutParams();
		deleteAccountBlockParams.width = blockWidth;
		deleteAccountBlock.setLayoutParams(deleteAccountBlockParams);
	}

	/**
	 * The URI has to be set before logout starts, because onCacheCleared reads it when clearing
	 * ends.
	 */
	final void prepareLogout() {
		deleteAccountUri = UrlFactory.getDeleteAccountUri();
		logout();
	}

	private void logout() {
		DialogHelper.showDialog(4, this);
		// This stays true until onCacheCleared runs and is saved with the instance state, so a
		// recreated activity can resume the logout.
		deletingData = true;
		// Passing this activity as the CacheChangeListener is what brings control back to
		// onCacheCleared.
		ImageLoader.getInstance().clear(true, true, null, this);
	}

	@Override
	public void onCacheCleared(final ImageLoader loader, final boolean isMainAccount, final boolean isMainDevice,
			final UserInfo account, final int result) {
		DialogHelper.dismissDialog(4, this);
		deletingData = false;

		// If SplashActivity is already in the task, CLEAR_TOP finishes the activities above it,
		// this one included.
		startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		if (deleteAccountUri != null) {
			// FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task rather than on top of the
			// stack just cleared.
			startActivity(new Intent(Intent.ACTION_VIEW, deleteAccountUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		overridePendingTransition(0, 0);
	}

	/**
	 * Every finish plays the horizontal close animation, including the one from
	 * onCompleteButtonClick.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
	}

	/**
	 * This is the only exit that sets a result; leaving by back keeps the default RESULT_CANCELED
	 * with no extras.
	 */
	public void onCompleteButtonClick(View v) {
		Intent result = new Intent();
		result.putExtra("EXTRA_HOLD_LOGIN_ENABLED", ((CheckBox) findViewById(R.id.hold_login)).isChecked());
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_setting);

		Intent intent = getIntent();
		accountName = intent.getStringExtra("EXTRA_ACCOUNT_NAME");
		// The checkbox starts checked when the caller passes no extra.
		holdLoginEnabled = intent.getBooleanExtra("EXTRA_HOLD_LOGIN_ENABLED", true);

		bindViews();

		// A logout was still running when state was saved, so start it again here and restore the
		// URI so onCacheCleared still opens the delete-account page. logout() does not touch the
		// URI, so this order is harmless.
		if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_KEY_DELETING_DATA)) {
			logout();
			deleteAccountUri = savedInstanceState.getParcelable(STATE_KEY_DELETE_ACCOUNT_URI);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;

		switch (id) {
			case 4:
				dialog = DialogHelper.createDialog(id, this);
				break;
			case 210:
				dialog = DialogHelper.createDialog(id, this, new DeleteAccountDialogListener(this));
				break;
		}

		return dialog;
	}

	public void onDeleteAccountButtonClick(View v) {
		DialogHelper.showDialog(210, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ViewUtils.releaseViews(findViewById(R.id.root));
	}

	public void onLogoutButtonClick(View v) {
		logout();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Analytics.trackPage(32);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Both values are written every time, even when false or null.
		outState.putBoolean(STATE_KEY_DELETING_DATA, deletingData);
		outState.putParcelable(STATE_KEY_DELETE_ACCOUNT_URI, deleteAccountUri);
	}
}
