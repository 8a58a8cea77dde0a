/*
 * Confirms an upload of the selected local items to a target album. The target album is the
 * default, one restored from saved state, or one picked through SelectAlbumActivity (request code
 * 1). onUploadButtonClick runs its checks in order and shows a dialog for the first one that
 * fails. If all pass, returnUploadResult converts the selected positions to item ids and finishes
 * with RESULT_OK plus the album and duplicate flag. The album's type and id, and the checkbox
 * state, are saved so a recreated screen reloads the same album. launchPending allows only one
 * child screen launch at a time.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.LocalItem;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;

import app.util2.UploadServiceHelper;

import java.util.ArrayList;

public class ConfirmUploadActivity extends Activity {
   private boolean launchPending;
   /**
    * A value of -1 means no album has been restored or picked, so onCreate falls back to the
    * default album.
    */
   private int albumType = -1;
   private String albumId;
   /**
    * Holds Integer positions from EXTRA_SELECTED_ITEMS. They index into the local album chosen by
    * EXTRA_LOCAL_ALBUM_INDEX.
    */
   private ArrayList selectedItems;
   ItemGroup album;
   
   private LocalItem getLocalItem(int position) {
      // Resolves the local album on every call from the intent index, which defaults to 0, and
      // then takes the item at the given position.
      return ItemRepository.getLocalItem(ItemRepository.getLocalAlbum(getIntent().getIntExtra(
            "EXTRA_LOCAL_ALBUM_INDEX", 0)), position);
   }
   
   private void updateAlbumName() {
      fitContentWidth();
      TextView albumName = (TextView)findViewById(R.id.album_name);
      albumName.setText(album.getName());
   }

   private void fitContentWidth() {
      DisplayMetrics display = getResources().getDisplayMetrics();
      // Uses the shorter screen side, so the block keeps one width in both orientations. For
      // example, a 1080x1920 display gives 1080.
      int widthPixels = Math.min(display.widthPixels, display.heightPixels);
      View contentBlock = findViewById(R.id.content_block);
      ViewGroup.LayoutParams layout = contentBlock.getLayoutParams();
      layout.width = widthPixels;
      contentBlock.setLayoutParams(layout);
   }
   
   final void returnUploadResult() {
      // Converts positions to ids. For example, selectedItems [3, 7] yields the ids of items 3 and
      // 7 in the local album.
      String[] selectedItemIds = new String[selectedItems.size()];
      for (int i = 0; i < selectedItemIds.length; i++) {
         LocalItem selectedItem = getLocalItem((Integer)selectedItems.get(i));
         selectedItemIds[i] = selectedItem.getId();
      }

      Intent uploadResult = new Intent();
      uploadResult.putExtra("EXTRA_ITEM_GROUP_TYPE", album.getType());
      uploadResult.putExtra("EXTRA_ITEM_GROUP_ID", album.getId());
      uploadResult.putExtra("EXTRA_LOCAL_ITEM_ID_LIST", selectedItemIds);
      CheckBox confirmCheck = (CheckBox)ConfirmUploadActivity.this.findViewById(R.id.check);
      // The flag is the inverse of the checkbox: checked sends false, unchecked sends true.
      uploadResult.putExtra("EXTRA_ALLOW_DUPLICATE_UPLOAD", !confirmCheck.isChecked());
      setResult(RESULT_OK, uploadResult);
      finish();
   }
   
   //----- Override -----
   @Override
   public void finish() {
      super.finish();
      // Every exit gets this close animation, including cancel and a returned upload result.
      overridePendingTransition(0, R.anim.scroll_vertically_close_exit);
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Cleared before the result is checked, so the gate reopens even when the picker was
      // cancelled.
      launchPending = false;
      if ((requestCode == 1) && (resultCode == RESULT_OK)) {
         // If the picker omits the type extra, 3 is used.
         albumType = data.getIntExtra("EXTRA_ALBUM_TYPE", 3);
         albumId = data.getStringExtra("EXTRA_ALBUM_ID");
         album = ItemRepository.getItemGroup(albumType, albumId);
         TextView albumName = (TextView)findViewById(R.id.album_name);
         albumName.setText(album.getName());
      }
   }
   
   //----- Event Listener -----
   public void onCancelButtonClick(View view) {
      finish();
   }

   public void onCheckBoxClick(View view) {
      CheckBox checkBox = (CheckBox)view;
      // Keeps the label in step with the new checked state.
      checkBox.setText(getString(checkBox.isChecked() ? R.string.on : R.string.off));
   }

   //----- Override -----
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.confirm_upload);

      selectedItems = getIntent().getIntegerArrayListExtra("EXTRA_SELECTED_ITEMS");
      if (savedInstanceState != null) {
         albumType = savedInstanceState.getInt("STATE_KEY_TYPE");
         albumId = savedInstanceState.getString("STATE_KEY_ID");
      }
      // The Boolean argument is true only on a fresh start with no saved state.
      if (albumType == -1) {
         album = ItemRepository.getDefaultAlbum(savedInstanceState == null);
      } else {
         album = ItemRepository.getItemGroup(albumType, albumId);
      }
      updateAlbumName();
      ((CheckBox)findViewById(R.id.check)).invalidate();
   }

   @Override
   protected Dialog onCreateDialog(int id, Bundle args) {
      Dialog dialog = null;
      // Ids not listed here return null.
      switch (id) {
         case 211:
            dialog = DialogHelper.createDialog(id, this, new ReviewDialogListener(this));
            break;
         case 219:
         case 221:
         case 222:
            dialog = DialogHelper.createDialog(id, this, new UploadErrorDialogListener(this));
            break;
         case 244:
            dialog = DialogHelper.createDialog(id, this, new RestrictedAlbumContinueListener(this));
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
      CheckBox confirmCheck = (CheckBox)ConfirmUploadActivity.this.findViewById(R.id.check);
      // Restores only the label. It reads the same flag that onSaveInstanceState wrote, so the
      // text matches the saved checked state.
      confirmCheck.setText(getString(savedInstanceState.getBoolean("STATE_KEY_CHECK") ? R.string.on : R.string.off));
   }

   @Override
   protected void onResume() {
      super.onResume();
      launchPending = false;
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // Saves the album identity so onCreate can reload it through getItemGroup instead of falling
      // back to the default album.
      outState.putInt("STATE_KEY_TYPE", album.getType());
      outState.putString("STATE_KEY_ID", album.getId());
      CheckBox confirmCheck = (CheckBox)ConfirmUploadActivity.this.findViewById(R.id.check);
      outState.putBoolean("STATE_KEY_CHECK", confirmCheck.isChecked());
   }

   public void onSelectAlbumButtonClick(View view) {
      if (isFinishing()) {
         return;
      }
      Intent intent = new Intent(this, SelectAlbumActivity.class);
      // Request code 1 is the one onActivityResult matches to read the chosen album.
      intent.putExtra("EXTRA_MODE", 0);
      startActivityForResult(intent, 1);
      overridePendingTransition(R.anim.scroll_horizontally_open_enter, R.anim.scroll_horizontally_open_exit);
   }
   
   public void onUploadButtonClick(View view) {
      // The checks run in a fixed order, and each one after the first is skipped once valid is
      // false. Only one dialog is shown, for the first failure. For example, if there is no
      // capacity, only dialog 219 appears.
      boolean valid = true;

      if (!UploadServiceHelper.hasCapacity()) {
         DialogHelper.showDialog(219, this);
         valid = false;
      }
      if (valid && !album.canAddItems(selectedItems.size())) {
         // Which dialog is shown depends on whether the membership reports gold: 222 if it does,
         // 221 if not.
         int dialogId = ItemRepository.getMembership().isGold() ? 222 : 221;
         DialogHelper.showDialog(dialogId, this);
         valid = false;
      }
      if (valid && (album.isUploadRestricted())) {
         DialogHelper.showDialog(244, this);
         valid = false;
      }
      if (valid && (album.requiresConfirmation())) {
         DialogHelper.showDialog(211, this);
         valid = false;
      }
      if (valid) {
         returnUploadResult();
      }
   }
   
   // ----- Override -----
   public void startActivityForResult(Intent intent, int requestCode) {
      // This is the same one-launch gate used elsewhere: it returns silently while a launch is
      // pending or the activity is finishing.
      if (launchPending) {
         return;
      }
      if (isFinishing()) {
         return;
      } else {
         launchPending = true;
      }
      super.startActivityForResult(intent, requestCode);
   }
}
