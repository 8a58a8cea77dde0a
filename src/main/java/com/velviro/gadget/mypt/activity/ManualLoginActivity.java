package com.velviro.gadget.mypt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.analytics.Analytics;
import app.util2.UrlFactory;
import com.velviro.gadget.mypt.util.ViewUtils;

/**
 * 手動ログイン
 */
public class ManualLoginActivity extends BaseLoginActivity {
	
	/**
	 * ユーザーIDのフィールド
	 */
	private EditText userIdField;
	
	/**
	 * パスワードのフィールド
	 */
	private EditText passwordField;
	
	/**
	 * Attached to the password field in initFields.
	 */
	private View.OnKeyListener keyListener = new LoginKeyListener(this);
	
	private void initFields() {
		// Prefills the stored user ID with the cursor at its end; a null or empty ID leaves the
		// field blank.
		String userId = account.getEmail();
		if (!TextUtils.isEmpty(userId)) {
			userIdField.setText(userId);
			userIdField.setSelection(userId.length());
		}
		passwordField.setOnKeyListener(keyListener);
	}

	/**
	 * Ignored once the activity is finishing. The keyboard is hidden before login; field text is
	 * passed untrimmed.
	 */
	final void submitLogin() {
		if (!isFinishing()) {
			hideKeyboard();
			login(userIdField.getText().toString(), passwordField.getText().toString());
		}
	}

	private void hideKeyboard() {
		if (userIdField.isFocused()) {
			ViewUtils.hideSoftKeyboard(userIdField);
		} else if (passwordField.isFocused()) {
			ViewUtils.hideSoftKeyboard(passwordField);
		}
	}
	
	/**
	 * Other operations of login success
	 */
	@Override
	protected void onLoginSuccess() {
		super.onLoginSuccess();
		// With FLAG_ACTIVITY_FORWARD_RESULT, whoever waits for this activity's result gets
		// HomeActivity's result instead.
		startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * 戻るボタン押下
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applies the vertical close animation after the superclass handles back; the cancel
		// button takes the same path.
		overridePendingTransition(R.anim.scroll_vertically_close_enter, R.anim.scroll_vertically_close_exit);
	}
	
	/**
	 * キャンセルボタン押下
	 * 
	 * @param view View タッチされたView
	 */
	public void onCancelButtonClick(View view) {
		onBackPressed();
	}
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_login);
        userIdField = (EditText) findViewById(R.id.user_id);
        passwordField = (EditText) findViewById(R.id.password);
        // Runs after both fields are bound, since it writes to them.
        initFields();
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

	/**
	 * パスワードお忘れですか？ボタン押下
	 * 
	 * @param view View タッチされたView
	 */
	public void onForgotButtonClick(View view) {
		startActivity(new Intent(Intent.ACTION_VIEW, UrlFactory.getForgotPasswordUri()));
	}

	/**
	 * ログインボタン押下
	 * 
	 * @param view View タッチされたView
	 */
	public void onLoginButtonClick(View view) {
		submitLogin();
	}
	
	/**
	 * Called after {@link #onRestoreInstanceState}, {@link #onRestart}, or {@link #onPause}, for your activity to start interacting with the user.
	 * This is a good place to begin animations, open exclusive-access devices (such as the camera), etc.
	 * <br><b>Derived classes must call through to the super class's implementation of this method. If they do not, an exception will be thrown.</b>
	 *
	 * @see #onRestoreInstanceState
	 * @see #onRestart
	 * @see #onPause
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Page view is tracked on every resume, not only on first display.
		Analytics.trackPage(0);	
	}
}
