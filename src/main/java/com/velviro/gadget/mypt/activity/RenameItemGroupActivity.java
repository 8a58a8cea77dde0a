/*
 * Shows an edit field prefilled with a group's current name and, on save, checks maintenance and
 * network state before asking ImageLoader to rename the group. The outcome arrives later in
 * onSaveResult, which closes the progress dialog and then either finishes with RESULT_OK or shows
 * an error dialog. The type read from the intent into itemGroupType picks the field label and
 * which progress dialog id (12 or 11) is used. saveItemGroup and onSaveResult therefore must
 * compute that id the same way. onPause unregisters the activity from ImageLoader, and
 * onSaveInstanceState closes open dialogs before state is saved.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.data.DataManager;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.support.SessionManager;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.loader.RenameItemGroupListener;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;

/**
 * Renames an existing album or folder through ImageLoader and receives the outcome in
 * onSaveResult.
 */
public class RenameItemGroupActivity extends Activity implements RenameItemGroupListener {

    /**
     * Bound in onCreate, where the key listener and text watcher are attached; saveItemGroup reads
     * its text as the new name.
     */
    private EditText nameEditText;

    private int itemGroupType;

    /**
     * Both helpers are built during field initialization with this activity, so they already exist
     * when onCreate attaches them to nameEditText.
     */
    private View.OnKeyListener keyListener = new ItemGroupNameKeyListener(this);

    private TextWatcher textWatcher = new ItemGroupNameWatcher(this);

    /**
     * Package-visible, not private; saveItemGroup disables it before any check, and this class
     * never enables it again.
     */
    FrameLayout saveButton;

    // ビュー操作

    final void saveItemGroup() {
        // Hidden first so the keyboard does not sit over whichever dialog follows.
        ViewUtils.hideSoftKeyboard(nameEditText);

        saveButton.setEnabled(false);

        // Checks run in this order: maintenance first, then network; the rename is sent only
        // when both pass.
        if (ItemRepository.getAccountState().isUnderMaintenance()) {

            DialogHelper.showDialog(321, this);

        } else if (!SessionManager.isNetworkAvailable()) {

            DialogHelper.showDialog(304, this);

        } else {

            // Type 13 shows dialog 12 and any other type shows 11; onSaveResult dismisses the id
            // chosen by the same test.
            DialogHelper.showDialog(isAlbumType() ? 12 : 11, this);

            // The group is looked up by type plus the id extra, and the typed text is sent
            // unchanged; passing this activity makes onSaveResult receive the outcome.
            ImageLoader.getInstance().rename(
                    DataManager.getItemGroup(itemGroupType, getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID")),
                    nameEditText.getText().toString(),
                    this
            );

        }

    }

    // その他

    private boolean isAlbumType() {
        // onCreate defaults a missing type extra to 13, so a launch without that extra counts as
        // album here.
        return itemGroupType == 13;
    }

    /**
     * Restarts SplashActivity with FLAG_ACTIVITY_CLEAR_TOP and EXTRA_DELETE_DATA set to true, with
     * no transition animation.
     */
    void openSplashAndClearData() {
        startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).
                putExtra("EXTRA_DELETE_DATA", true));
        overridePendingTransition(0, 0);
    }

    // コールバック

    public void onSaveButtonClick(View v) {

        saveItemGroup();

    }

    @Override
    public void onSaveResult(ImageLoader service, ItemGroup target, String newName, int result) {

        // Runs before the switch so the progress dialog is gone whatever the result code.
        DialogHelper.dismissDialog(isAlbumType() ? 12 : 11, this);

        // 結果コードに応じたダイアログを表示
        switch (result) {
            case 0://成功
                // RESULT_OK carries no intent; the overridden finish adds the close animation.
                setResult(RESULT_OK);
                finish();
                break;
            // Result codes -9 and -2 reuse the dialogs shown by the maintenance and network checks in
            // saveItemGroup.
            case -9:
                DialogHelper.showDialog(321, this);
                break;
            case 16:
                DialogHelper.showDialog(323, this);
                break;
            case -2:
                DialogHelper.showDialog(304, this);
                break;
            case 301:
                // The bundle carries the requested name to onCreateDialog, which reads it from
                // args for dialog 316.
                Bundle bundle = new Bundle(1);
                bundle.putString("DIALOG_ARG_FOLDER_NAME", newName);
                DialogHelper.showDialog(316, bundle, this);
                break;
            default:
                // Any code not listed above, including unknown ones, shows dialog 308.
                DialogHelper.showDialog(308, this);
                break;
        }

    }

    // オーバーライド

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so this animation replaces the default one on every finish,
        // including the one in onSaveResult.
        overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
    }

    public void onCancelButtonClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rename_item_group);

        // Keeps the soft keyboard open when the screen appears so the name can be edited right
        // away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The default 13 is the value isAlbumType tests, so the label reads album name unless
        // another type is passed.
        itemGroupType = getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", 13);

        ((TextView) findViewById(R.id.input)).setText(isAlbumType() ? R.string.album_name : R.string.folder_name);

        String itemGroupName = getIntent().getStringExtra("EXTRA_ITEM_GROUP_NAME");

        nameEditText = (EditText) findViewById(R.id.text);

        nameEditText.setText(itemGroupName);

        // Puts the cursor after the last character; EXTRA_ITEM_GROUP_NAME must be present because
        // its length is read here.
        nameEditText.setSelection(itemGroupName.length());

        nameEditText.setOnKeyListener(keyListener);

        nameEditText.addTextChangedListener(textWatcher);

        saveButton = (FrameLayout) findViewById(R.id.save);

    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {

        // Ids not listed below leave this null; 316 needs the bundle built in onSaveResult, and
        // 323 is given two extra listeners.
        Dialog dialog = null;

        switch (id) {

            case 11:
            case 12:
            case 304:
            case 308:
            case 321:
                dialog = DialogHelper.createDialog(id, this);
                break;
            case 323:
                dialog = DialogHelper.createDialog(id, this, new RenameGroupReloginListener(this), new DialogNegativeListener(this));
                break;
            case 316:
                dialog = DialogHelper.createDialog(id, this, args.getString("DIALOG_ARG_FOLDER_NAME"));
                break;

        }

        return dialog;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the view tree under the root view once the activity is destroyed.
        ViewUtils.releaseViews(findViewById(R.id.root));
    }

    @Override
    protected void onPause() {
        super.onPause();

        ImageLoader.getInstance().removeListener(this);

    }

    /**
     * 表示中のダイアログを閉じてから状態を保存します。<br>
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Dismisses every id onCreateDialog builds except 323.
        DialogHelper.dismissDialog(12, this);
        DialogHelper.dismissDialog(11, this);
        DialogHelper.dismissDialog(304, this);
        DialogHelper.dismissDialog(321, this);
        DialogHelper.dismissDialog(308, this);
        DialogHelper.dismissDialog(316, this);

        super.onSaveInstanceState(outState);
    }

}
