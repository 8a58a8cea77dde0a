/*
 * Receives one or more shared images through the extras EXTRA_ACTION and EXTRA_URI and resolves
 * each URI to a file path. It rejects missing or app-private files and non-JPEG files, and keeps
 * up to 100 accepted paths in localItemIds. The user then logs in, either automatically with the
 * stored email and token or manually with email and password, through the inherited login().
 * onLoginSuccess opens ShareManagerActivity with request code 1, and an OK result from it finishes
 * this screen with RESULT_OK. The shared files are collected only on first creation; after
 * recreation, the saved ids and checkbox state are restored instead.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;

import app.util2.UploadServiceHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class ConfirmUploadWithLoginActivity extends BaseLoginActivity {
   private EditText mailInput;
   private EditText passwordInput;
   private String[] localItemIds;

   private void updateLoginPadding(int orientation) {
      // setPadding takes pixels, so portrait gets a top padding of 10 and landscape gets none. It
      // is called again on every configuration change.
      findViewById(R.id.manual_login_block).setPadding(
            0, orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 10, 0, 0);
   }

   private void showLoginBlock() {
      fitContentWidth();
      // In auto mode the stored email is only displayed. In manual mode it pre-fills the input
      // with the cursor placed at the end.
      if (isAutoLoginAvailable()) {
         findViewById(R.id.auto_login_block).setVisibility(View.VISIBLE);
         findViewById(R.id.auto_login_block).setEnabled(false);
         findViewById(R.id.manual_login_block).setVisibility(View.GONE);
         TextView mailView = (TextView)findViewById(R.id.mail_auto);
         mailView.setText(account.getEmail());
      } else {
         findViewById(R.id.auto_login_block).setVisibility(View.GONE);
         findViewById(R.id.manual_login_block).setVisibility(View.VISIBLE);
         updateLoginPadding(getResources().getConfiguration().orientation);
         String mail = account.getEmail();
         if (!TextUtils.isEmpty(mail)) {
            mailInput.setText(mail);
            mailInput.setSelection(mail.length());
         }
      }
   }

   private void fitContentWidth() {
      View contentBlock = findViewById(R.id.content_block);
      ViewGroup.LayoutParams layout = contentBlock.getLayoutParams();
      DisplayMetrics dpiMatrix = getResources().getDisplayMetrics();
      layout.width = Math.min(dpiMatrix.widthPixels, dpiMatrix.heightPixels);
      contentBlock.setLayoutParams(layout);
   }

   void collectSharedFiles() {
      String shareAction = getIntent().getStringExtra("EXTRA_ACTION");
      boolean fileError = false;
      boolean imageError = false;
      ArrayList<String> shareFilePaths = null;
      // A single send yields either one accepted path or an error flag. A multiple send stops at
      // the first file that fails.
      if (Intent.ACTION_SEND.equals(shareAction)) {
         shareFilePaths = new ArrayList<String>(1);
         Uri shareUri = getIntent().getParcelableExtra("EXTRA_URI");
         String shareFilePath = getFilePath(shareUri);
         // A file is rejected when the path cannot be resolved, the file does not exist, or it
         // lies inside the app's own data directory.
         if (shareFilePath == null || !new File(shareFilePath).exists() ||
               isAppPrivateFile(shareFilePath)) {
            fileError = true;
         } else if (!isJpegFile(shareFilePath)) {
            imageError = true;
         } else {
            shareFilePaths.add(shareFilePath);
         }
      } else if (Intent.ACTION_SEND_MULTIPLE.equals(shareAction)) {
         ArrayList<Uri> shareUris = getIntent().getParcelableArrayListExtra("EXTRA_URI");
         shareFilePaths = new ArrayList<String>(shareUris.size());
         for (Uri shareUri : shareUris) {
            String shareFilePath = getFilePath(shareUri);
            if (shareFilePath == null || !new File(shareFilePath).exists() ||
                  isAppPrivateFile(shareFilePath)) {
               fileError = true;
               break;
            } else if (!isJpegFile(shareFilePath)) {
               imageError = true;
               break;
            } else {
               shareFilePaths.add(shareFilePath);
            }
         }
      }
      // This event is recorded before the error checks. In a multiple send, the first file can be
      // accepted and a later one fail, so the event can fire even though an error dialog follows.
      if (shareFilePaths != null && shareFilePaths.size() == 1 &&
            getIntent().getStringExtra("EXTRA_COMMENT") != null) {
         Analytics.trackEvent(58);
      }
      // The errors are reported in this order of priority: file error, then image error, then
      // empty list, then too many. For example, 101 valid JPEGs reach dialog 225, and an empty
      // multiple-send list reaches dialog 312.
      if (fileError) {
         DialogHelper.showDialog(228, this);
      } else if (imageError) {
         DialogHelper.showDialog(227, this);
      } else if (shareFilePaths.size() == 0) {
         DialogHelper.showDialog(312, this);
      } else if (shareFilePaths.size() > 100) {
         DialogHelper.showDialog(225, this);
      } else {
         localItemIds = (String[])shareFilePaths.toArray(new String[shareFilePaths.size()]);
      }
   }

   private boolean isAppPrivateFile(String filePath) {
      try {
         // Canonical paths resolve symbolic links and ".." segments before the comparison.
         // Checking the data directory plus a separator avoids matching a sibling such as a
         // directory whose name only starts with the same text.
         String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
         String canonicalPath = new File(filePath).getCanonicalPath();
         return canonicalPath.equals(dataDir) ||
               canonicalPath.startsWith(dataDir + File.separator);
      } catch (IOException e) {
         // If a path cannot be resolved, it is treated as private, so the file is rejected.
         return true;
      }
   }

   private static boolean isJpegFile(String filePath) {
      // With no dot, lastIndexOf returns -1 and the whole name is compared, so "photo" fails.
      // "A.JPG" becomes "jpg" and passes. Locale.US keeps the lowercasing independent of the
      // device language.
      String fileExt = filePath.substring(filePath.lastIndexOf('.') + 1).toLowerCase(Locale.US);
      return fileExt.equals("jpeg") || fileExt.equals("jpg");
   }

   private String getFilePath(Uri imageUri) {
      String imagePath = null;
      Cursor cursor = getContentResolver().query(imageUri, projection, null, null, null);
      if (cursor == null) {
         // A null cursor means the resolver could not query the URI, so its path is used directly.
         imagePath = imageUri.getPath(); // File URI
      } else {
         // An empty cursor leaves the path null, which collectSharedFiles reports as a file error.
         if (cursor.moveToNext()) {
            imagePath = cursor.getString(cursor.getColumnIndex("_data")); // Content URI
         }
         cursor.close();
      }
      return imagePath;
   }

   /**
    * Needs saved credentials, and the auto-login setting must allow it.
    */
   private boolean isAutoLoginAvailable() {
      return
            account.hasCredentials() &&
            settings.isAutoLoginEnabled();
   }

   private void hideKeyboard() {
      // Only the field that currently holds focus has its keyboard hidden.
      if (mailInput.isFocused()) {
         ViewUtils.hideSoftKeyboard(mailInput);
      } else if (passwordInput.isFocused()) {
         ViewUtils.hideSoftKeyboard(passwordInput);
      }
   }

   //----- Override
   @Override
   protected void onLoginSuccess() {
      super.onLoginSuccess();
      if (!UploadServiceHelper.hasCapacity()) {
         DialogHelper.showDialog(219, this);
      } else {
         Intent intent = new Intent(this, ShareManagerActivity.class);
         intent.putExtra("EXTRA_SHARE_SERVICE_TYPE", -1);
         intent.putExtra("EXTRA_ITEM_GROUP_TYPE", 3);
         intent.putExtra("EXTRA_ITEM_GROUP_ID", "AllItemList");
         intent.putExtra("EXTRA_LOCAL_ITEM_ID_LIST", localItemIds);
         // The comment extra is forwarded only when exactly one file is being shared.
         if (localItemIds.length == 1) {
            intent.putExtra("EXTRA_INPUTED_COMMENT",
                  getIntent().getStringExtra("EXTRA_COMMENT"));
         }
         CheckBox confirmCheck = (CheckBox)findViewById(R.id.check);
         // As on the confirm screen, a checked box sends false and an unchecked box sends true.
         intent.putExtra("EXTRA_ALLOW_DUPLICATE_UPLOAD",
               !confirmCheck.isChecked());

         // Request code 1 is matched in onActivityResult to finish with RESULT_OK.
         startActivityForResult(intent, 1);
      }
   }

   //----- Override
   @Override
   public void finish() {
      super.finish();
      overridePendingTransition(R.anim.scroll_vertically_close_enter, R.anim.scroll_vertically_close_exit);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (requestCode == 1 && resultCode == RESULT_OK) {
         setResult(RESULT_OK);
         finish();
      }
   }

   //----- Event Listener -----
   public void onCancelButtonClick(View view) {
      finish();
   }

   public void onCheckBoxClick(View view) {
      CheckBox checkBox = (CheckBox)view;
      // This uses the resource-id form of setText, so the label resolves to the on or off string.
      checkBox.setText(checkBox.isChecked() ? R.string.on : R.string.off);
   }

   //----- Override ------
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      updateLoginPadding(newConfig.orientation);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.confirm_upload_with_login);

      mailInput = (EditText)findViewById(R.id.mail_manual);
      passwordInput = (EditText)findViewById(R.id.password);
      showLoginBlock();

      // On recreation, localItemIds comes from onRestoreInstanceState instead of being collected
      // again.
      if (savedInstanceState == null) {
         collectSharedFiles();
      }
   }

   @Override
   protected Dialog onCreateDialog(int id, Bundle args) {
      Dialog dialog;
      switch (id) {
         case 219:
         case 225:
         case 227:
         case 228:
         case 312:
            // All five ids share the same error and retry listeners. Any other id goes to the
            // superclass.
            dialog = DialogHelper.createDialog(id, this,
                  new SharedFileErrorListener(this), new SharedFileRetryListener(this));
            break;
         default:
            dialog = super.onCreateDialog(id, args);
            break;
      }
      return dialog;
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      ViewUtils.releaseViews(this.findViewById(R.id.root));
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      CheckBox confirmCheck = (CheckBox)findViewById(R.id.check);
      confirmCheck.setText(savedInstanceState.getBoolean("STATE_KEY_CHECK") ? R.string.on : R.string.off);
      localItemIds = savedInstanceState.getStringArray("STATE_KEY_LOCAL_ITEM_IDS");
   }

   @Override
   protected void onResume() {
      super.onResume();
      Analytics.trackPage(39);
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      CheckBox confirmCheck = (CheckBox)findViewById(R.id.check);
      outState.putBoolean("STATE_KEY_CHECK", confirmCheck.isChecked());
      outState.putStringArray("STATE_KEY_LOCAL_ITEM_IDS", localItemIds);
   }

   public void onUploadButtonClick(View view) {
      if (isFinishing()) {
         return;
      }
      hideKeyboard();
      if (isAutoLoginAvailable()) {
         // Auto login passes the stored token in place of a password.
         login(account.getEmail(), account.getAuthToken());
      } else {
         login(mailInput.getText().toString(), passwordInput.getText().toString());
      }
   }

   //----- Static -----
   private static final String[] projection = { MediaStore.Images.Media.DATA };
}
