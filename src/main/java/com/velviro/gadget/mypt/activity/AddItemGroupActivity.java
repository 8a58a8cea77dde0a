/*
 * Screen that names and creates a new album or folder, optionally followed by a second step. save
 * disables the button and calls createAlbum or createFolder. Each checks maintenance and
 * connectivity, shows a progress dialog and asks the ImageLoader singleton to create the group.
 * onItemGroupSaved then either chains into adding items (mode 2) or moving an album (mode 3), or
 * passes the outcome to handleResult. handleResult re-enables the button and either returns the
 * new group to the caller or shows an error dialog.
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
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.loader.AddItemsListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.loader.AlbumMoveListener;
import com.velviro.gadget.mypt.loader.ItemGroupSaveListener;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.support.SessionManager;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;

public class AddItemGroupActivity extends Activity implements AlbumMoveListener, ItemGroupSaveListener,
		AddItemsListener {

	/**
	 * 8 for an album, 7 for a folder; onCreate derives it from mode, and save and handleResult
	 * branch on it.
	 */
	private int itemGroupType;
	/**
	 * From EXTRA_MODE: 0 and 1 only create, 2 also adds the items from EXTRA_TARGET_ITEM_ID_LIST
	 * to the new album, and 3 also moves an album into the new folder.
	 */
	private int mode;

	private EditText nameInput;
	FrameLayout saveButton;

	/**
	 * The button stays disabled until handleResult re-enables it, so a second tap cannot start
	 * another request while one is pending.
	 */
	final void save() {
		ViewUtils.hideSoftKeyboard(nameInput);

		saveButton.setEnabled(false);
		if (itemGroupType == 8) {
			createAlbum();
		} else {
			createFolder();
		}
	}

	/**
	 * The ID and name are null when the result comes from the add or move step. For example, in
	 * mode 2 the album is created and the items are added with result 0. handleResult(0, null,
	 * null) then returns type 13 with null ID and name extras.
	 */
	private void handleResult(final int result, final String itemGroupId, final String itemGroupName) {
		saveButton.setEnabled(true);

		switch (result) {
			case 0:
				Intent returnIntent = new Intent();
				// Maps the created type to what the caller receives: album 8 gives 13, folder 7
				// gives 12.
				returnIntent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroupType == 8 ? 13 : 12);
				returnIntent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroupId);
				returnIntent.putExtra("EXTRA_ITEM_GROUP_NAME", itemGroupName);
				setResult(RESULT_OK, returnIntent);
				finish();
				// Called after finish so the vertical close animation replaces the default one.
				overridePendingTransition(R.anim.scroll_vertically_close_enter, R.anim.scroll_vertically_close_exit);
				break;
			case 301:
				// The name is passed through args because dialog 316 is built in onCreateDialog
				// from DIALOG_ARG_FOLDER_NAME. When called from onAlbumMoved, the name is
				// null.
				Bundle args = new Bundle(1);
				args.putString("DIALOG_ARG_FOLDER_NAME", itemGroupName);
				DialogHelper.showDialog(316, args, this);
				break;
			case -9:
				// storage check failed
				DialogHelper.showDialog(321, this);
				break;
			case -2:
				// no connection
				DialogHelper.showDialog(304, this);
				break;
			// Result 16 shows dialog 323, which onCreateDialog builds with its own positive and
			// negative listeners.
			case 16:
				DialogHelper.showDialog(323, this);
				break;
			// Any other non-zero result, including failures from the add and move steps, shows the
			// general dialog 308.
			default:
				DialogHelper.showDialog(308, this);
				break;
		}
	}

	private void addItemsToAlbum(final String albumItemGroupId) {
		// Maintenance is checked before connectivity, so it is reported even when offline. Both
		// failures go through handleResult, which re-enables the save button.
		if (ItemRepository.getAccountState().isUnderMaintenance()) {
			handleResult(-9, null, null);
		} else if (!SessionManager.isConnected()) {
			handleResult(-2, null, null);
		} else {
			DialogHelper.showDialog(10, this);
			// The items to add come from the launching intent, not from anything entered on this
			// screen.
			String[] items = getIntent().getStringArrayExtra("EXTRA_TARGET_ITEM_ID_LIST");
			ImageLoader.getInstance().addItems(ItemRepository.getAlbum(albumItemGroupId), items, this);
		}
	}

	private void createAlbum() {
		// Tracked before the checks, so an attempt is counted even when maintenance or no
		// connection stops it.
		Analytics.trackEvent(11);

		if (ItemRepository.getAccountState().isUnderMaintenance()) {
			handleResult(-9, null, null);
		} else if (!SessionManager.isConnected()) {
			handleResult(-2, null, null);
		} else {
			DialogHelper.showDialog(7, this);
			ImageLoader.getInstance().createItemGroup(ItemRepository.getAlbumRoot(), nameInput.getText().toString(),
					false, this);
		}
	}

	/**
	 * Dialog 6 from createFolder is still showing when this runs, because onItemGroupSaved leaves
	 * it open in mode 3. The error branches here dismiss it, and onAlbumMoved dismisses it after
	 * the move.
	 */
	private void moveItemsToAlbum(final String albumId) {
		if (ItemRepository.getAccountState().isUnderMaintenance()) {
			DialogHelper.dismissDialog(6, this);
			handleResult(-9, null, null);
		} else if (!SessionManager.isConnected()) {
			DialogHelper.dismissDialog(6, this);
			handleResult(-2, null, null);
		} else {
			String folderId = getIntent().getStringExtra("EXTRA_SOURCE_FOLDER_ID");
			// The value "LibraryList" selects the library as the source instead of a folder looked
			// up by ID.
			ItemGroup from = "LibraryList".equals(folderId) ? ItemRepository.getLibrary() : ItemRepository
					.getFolder(folderId);
			ItemGroup to = ItemRepository.getFolder(albumId);
			String originalAlbumId = getIntent().getStringExtra("EXTRA_TARGET_ALBUM_ID");
			ItemGroup originalAlbum = ItemRepository.getAlbum(originalAlbumId);
			// The album named by EXTRA_TARGET_ALBUM_ID moves from the source folder or library
			// into the folder just created.
			ImageLoader.getInstance().moveAlbum(from, to, originalAlbum, this);
		}
	}

	private void createFolder() {
		Analytics.trackEvent(12);

		if (ItemRepository.getAccountState().isUnderMaintenance()) {
			handleResult(-9, null, null);
		} else if (!SessionManager.isConnected()) {
			handleResult(-2, null, null);
		} else {
			DialogHelper.showDialog(6, this);
			ImageLoader.getInstance().createItemGroup(ItemRepository.getFolderRoot(), nameInput.getText().toString(),
					false, this);
		}
	}

	final void restartWithDataDeletion() {
		// Returns to the splash screen with EXTRA_DELETE_DATA set, finishing activities above it,
		// with no transition animation.
		startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
				"EXTRA_DELETE_DATA", true));
		overridePendingTransition(0, 0);
	}

	@Override
	public void onAlbumMoved(final ImageLoader loader, final ItemGroup album, final ItemGroup source,
			final ItemGroup destination, final int result) {
		DialogHelper.dismissDialog(6, this);
		handleResult(result, null, null);
	}

	@Override
	public void onItemGroupSaved(final ImageLoader loader, final ItemGroup itemGroup, final String name,
			final boolean isCancelled, final int result, final String itemGroupId) {
		// Branches on the saved group's type, not on itemGroupType. For albums dialog 7 closes at
		// once because the add step shows its own dialog 10; for folders in mode 3 dialog 6 stays
		// open through the move.
		if (itemGroup.getType() == 8) {
			DialogHelper.dismissDialog(7, this);
			if (result == 0 && mode == 2) {
				addItemsToAlbum(itemGroupId);
			} else {
				handleResult(result, itemGroupId, name);
			}
		} else if (itemGroup.getType() == 7) {
			if (result == 0 && mode == 3) {
				moveItemsToAlbum(itemGroupId);
			} else {
				DialogHelper.dismissDialog(6, this);
				handleResult(result, itemGroupId, name);
			}
		}
	}

	@Override
	public void onItemsAdded(final ImageLoader loader, final ItemGroup albumItemGroup, final String[] itemIdList,
			final int result) {
		DialogHelper.dismissDialog(10, this);
		handleResult(result, null, null);
	}

	public void onBackButtonClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_item_group);
		// Opens with the soft keyboard showing so the name can be typed at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		mode = getIntent().getIntExtra("EXTRA_MODE", 0);
		switch (mode) {
			case 0:
			case 1:
				itemGroupType = mode == 0 ? 8 : 7;

				((TextView) findViewById(R.id.title)).setText(R.string.create);
				((TextView) findViewById(R.id.input)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.input)).setText(itemGroupType == 8 ? R.string.album_name
						: R.string.folder_name);
				break;
			case 2:
				itemGroupType = 8;
				((TextView) findViewById(R.id.title)).setText(R.string.new_album);
				break;
			case 3:
				itemGroupType = 7;
				((TextView) findViewById(R.id.title)).setText(R.string.new_folder);
				break;
		}

		nameInput = (EditText) findViewById(R.id.text);
		// keyListener and textWatcher are field initialisers that run before onCreate, so they are
		// already set here.
		nameInput.setOnKeyListener(keyListener);
		nameInput.addTextChangedListener(textWatcher);
		saveButton = (FrameLayout) findViewById(R.id.save);
		saveButton.setEnabled(false);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
			case 6:
			case 7:
			case 10:
			case 304:
			case 308:
			case 321:
				dialog = DialogHelper.createDialog(id, this);
				break;
			case 316:
				dialog = DialogHelper.createDialog(id, this, args.getString("DIALOG_ARG_FOLDER_NAME"));
				break;
			case 323:
				dialog = DialogHelper.createDialog(id, this, new AddGroupReloginListener(this),
						new DialogNegativeListener(this));
				break;
		}

		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ViewUtils.releaseViews(findViewById(R.id.root));
	}

	@Override
	protected void onPause() {
		super.onPause();

		ImageLoader.getInstance().removeListener(this);
	}

	public void onSaveButtonClick(View v) {
		save();
	}

	private final View.OnKeyListener keyListener = new NewGroupNameKeyListener(this);

	private final TextWatcher textWatcher = new TextInputWatcher(this);

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The progress and error dialogs are dismissed before super saves state, so they are not
		// part of the state it records.
		DialogHelper.dismissDialog(10, this);
		DialogHelper.dismissDialog(7, this);
		DialogHelper.dismissDialog(6, this);
		DialogHelper.dismissDialog(304, this);
		DialogHelper.dismissDialog(321, this);
		DialogHelper.dismissDialog(308, this);
		DialogHelper.dismissDialog(316, this);

		super.onSaveInstanceState(outState);
	}
}
