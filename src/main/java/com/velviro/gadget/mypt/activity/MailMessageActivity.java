package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;

import java.util.ArrayList;

/**
 * メール作成アクティビティ<br> <p> 連絡先に複数のアドレスがある場合はリストから選択
 */
public class MailMessageActivity extends Activity {
	
	private EditText toField;
	
	private EditText subjectField;
	
	EditText bodyField;

	/**
	 * True while a started child activity has not returned. It blocks a second start and is
	 * cleared on any result and on resume.
	 */
	private boolean isPicking;
	
	/**
	 * Extras returned when the confirmation screen (request 1) is left without OK. They are kept
	 * across recreation and added to the next confirmation intent.
	 */
	private Bundle shareData;
	
	private TextWatcher addressWatcher = new AddressWatcher(this);
	
	private TextWatcher bodyWatcher = new BodyWatcher(this);
	
	private View.OnFocusChangeListener focusListener = new MailCursorToEndListener(this);
	
	private void loadContactAddresses(Intent data) {
		// Reads the contact _ID from the picked URI. If the query returns several rows the last
		// one wins; if it returns none, id stays null.
		String id = null;
		Cursor c = getContentResolver().query(data.getData(), null, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
			}
			c.close();
		}
		
		ArrayList<String> addresses = new ArrayList<String>();
		c = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Email.DATA}, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
				new String[]{id}, null);
		if (c != null) {
			while (c.moveToNext()) {
				String address = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				// Blank entries are skipped, and addresses are stored trimmed.
				if (!TextUtils.isEmpty(address.trim())) {
					addresses.add(address.trim());
				}
			}
			c.close();
		}
		
		// No address shows dialog 230, one is appended directly, and several open the selection
		// screen (request 3).
		if (addresses.size() == 0) {
			DialogHelper.showDialog(230, MailMessageActivity.this);
		} else if (addresses.size() == 1) {
			appendAddress(addresses.get(0));
		} else {
			selectAddress(addresses);
		}
	}
	
	private void appendAddress(String address) {
		toField.requestFocus();
		String addresses = toField.getText().toString();
		if (address.length() > 0) {
			if (addresses.length() > 0) {
				addresses += ", ";
			}
			addresses += address;
		}
		toField.setText(addresses);
		toField.setSelection(addresses.length());
	}
	
	private void selectAddress(ArrayList<String> addresses) {
		Intent i = new Intent(this, SelectMailAddressActivity.class);
		i.putExtra("EXTRA_MAILADDRESS_LIST", addresses.toArray(new String[addresses.size()]));
		startActivityForResult(i, 3);
	}
	
	/**
	 * One plus the number of ',' and ';' characters: "a,b;c" gives 3, "a," gives 2, and an empty
	 * field gives 0.
	 */
	final long countRecipients() {
		long count = 0;
		
		String s = toField.getText().toString();
		if (s.length() != 0) {
			count++;
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == ',' || s.charAt(i) == ';') {
					count++;
				}
			}
		}
		return count;
	}
	
	public boolean validateInput() {
		// More than 100 counted recipients shows dialog 231.
		if (countRecipients() <= 100L) {
			// Pieces have spaces removed before checking. An empty field, or a piece left empty as
			// in "a,,b", fails the pattern and shows 232. Trailing empty pieces are dropped by
			// split.
			String[] addresses = toField.getText().toString().split("[,;]");
			for (String s: addresses) {
				s = s.replace(" ", "");
				// Each address may have at most 80 characters after the spaces are removed.
				if (s.length() >= 81) {
					DialogHelper.showDialog(231, MailMessageActivity.this);
					return false;
				}
				// Requires local@domain, with at least one dot in the domain and no label starting
				// or ending with '-'.
				if (!s.matches("[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?")) {
					DialogHelper.showDialog(232, this);
					return false;
				}
			}
			// The subject is checked only after every address has passed.
			if (subjectField.length() == 0) {
				DialogHelper.showDialog(233, this);
				return false;
			}
		} else {
			DialogHelper.showDialog(231, this);
			return false;
		}
		return true;
	}
	
	/**
	 * Call this when your activity is done and should be closed.
	 *
	 * @see #startActivity
	 * @see #onActivityResult
	 */
	@Override
	public void finish() {
		super.finish();
		// Every way of closing uses the vertical close animation.
		overridePendingTransition(R.anim.scroll_vertically_close_enter, R.anim.scroll_vertically_close_exit);
	}

	/**
	 * 起動したアクティビティの結果を処理
	 *
	 * @param requestCode 1: 共有内容確認, 2: 連絡先選択, 3: アドレス選択
	 * @param resultCode The integer result code returned by the child activity through its {@link #setResult(int)}.
	 * @param data An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared first so the next start is allowed, whatever the result.
		isPicking = false;
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					setResult(resultCode, data);
					finish();
				} else if (data != null) {
					// The confirmation was left without OK; keep what it returned for the next
					// attempt.
					shareData = data.getExtras();
				}
				break;
			case 2:
				if (resultCode == RESULT_OK) {
					loadContactAddresses(data);
				}
				break;
			case 3:
				if (resultCode == RESULT_OK) {
					appendAddress(data.getStringExtra("EXTRA_MAILADDRESS"));
				}
				break;
		}
	}

	/**
	 * アドレス帳読込ボタン押下
	 *
	 * @param view View タッチされたView
	 */
	public void onAddButtonClick(View view) {
		if (!isFinishing()) {
			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 2);
			overridePendingTransition(R.anim.scroll_vertically_open_enter, R.anim.scroll_vertically_open_exit);
		}
	}
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_message);
		
		toField = (EditText) findViewById(R.id.editText_to);
		toField.addTextChangedListener(addressWatcher);
		toField.setOnFocusChangeListener(focusListener);
		subjectField = (EditText) findViewById(R.id.editText_subject);
		subjectField.setOnFocusChangeListener(focusListener);
		bodyField = (EditText) findViewById(R.id.editText_body);
		bodyField.addTextChangedListener(bodyWatcher);
		
		if (savedInstanceState != null) {
			shareData = savedInstanceState.getBundle("STATE_KEY_SHARE_CONTENTS_CHECK_DATA");
		}
	}
	
	/**
	 * Create dialog with given type
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
			case 230:
			case 231:
			case 232:
			case 233:
				return DialogHelper.createDialog(id, this);
		}
		return null;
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
	 * キャンセルボタン押下
	 *
	 * @param view View タッチされたView
	 */
	public void onCancelButtonClick(View view) {
		onBackPressed();
	}

	/**
	 *次へボタン押下
	 *
	 * @param view View タッチされたView
	 */
	public void onNextButtonClick(View view) {
		if (toField.isFocused()) {
			ViewUtils.hideSoftKeyboard(toField);
		} else if (subjectField.isFocused()) {
			ViewUtils.hideSoftKeyboard(subjectField);
		} else if (bodyField.isFocused()) {
			ViewUtils.hideSoftKeyboard(bodyField);
		}

		if (!isFinishing() && validateInput()) {
			Intent i = new Intent(this, ShareContentsCheckActivity.class);
			// Extras are copied in order: intent, then saved confirmation data, then fields. Later
			// puts overwrite the same keys, so the typed address, subject and body take
			// precedence.
			i.putExtras(getIntent());
			if (shareData != null) {
				i.putExtras(shareData);
			}
			
			i.putExtra("EXTRA_ADDRESS_KEY", toField.getText().toString());
			i.putExtra("EXTRA_SUBJECT_KEY", subjectField.getText().toString());
			i.putExtra("EXTRA_BODY_KEY", bodyField.getText().toString());
			startActivityForResult(i, 1);
		}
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
		// Also cleared on resume, so returning without a result does not keep blocking new starts.
		isPicking = false;
	}
	
	/**
	 * 状態を保存
	 *
	 * @param outState 状態を保持するバンドル
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("STATE_KEY_SHARE_CONTENTS_CHECK_DATA", shareData);
	}

	/**
	 * スタートアクティビティメソッド。結果待ちの間は多重起動しない
	 */
	@Override
	public void startActivityForResult(Intent i, int requestCode) {
		// Every start from this screen goes through here. A second tap while a child is open, or
		// after finishing, is ignored.
		if (!isPicking && !isFinishing()) {
			isPicking = true;
			super.startActivityForResult(i, requestCode);
		}
	}
}
