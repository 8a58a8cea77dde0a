/*
 * Shows an item group's child groups as a list that can start with header rows, and works in four
 * modes held in mode: 0 opens a group on click, 1 (enterDownloadMode) selects groups for the
 * action buttons, 2 (enterShareMode) picks one group for a share target, and 3 (enterEditMode)
 * opens a dialog per group. onListItemClick sends each click to the handler for the current mode.
 * Selections are stored as adapter positions in selectedIndexes, and the button handlers read them
 * back. Loads, deletes and thumbnails go through the ImageLoader singleton, whose callbacks
 * refresh itemGroup, itemList and the adapter. onSaveInstanceState saves the mode and selection,
 * and onCreate replays them.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.view.LibraryListBottomView;
import com.velviro.gadget.mypt.activity.view.LibraryListTopView;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.loader.AlbumListLoadListener;
import com.velviro.gadget.mypt.loader.ItemGroupChangeListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.loader.DeleteListener;
import com.velviro.gadget.mypt.loader.ItemGroupDeleteListener;
import com.velviro.gadget.mypt.loader.ItemGroupThumbnailListener;
import com.velviro.gadget.mypt.data.DataManager;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.support.AccountListener;
import com.velviro.gadget.mypt.support.SessionManager;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ItemSelection;
import com.velviro.gadget.mypt.util.ViewUtils;

import app.util2.ShareTargets;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements the loader and account callbacks itself and passes this to ImageLoader and
 * SessionManager; onResume registers with SessionManager and onPause unregisters from both.
 */
public class LibraryListActivity
extends ListActivity
implements AccountListener, ItemGroupThumbnailListener, ItemGroupChangeListener, ItemGroupDeleteListener, AlbumListLoadListener, DeleteListener {
	// fields
	boolean launchingActivity;
	/**
	 * Positions in this adapter include the header rows, so code that indexes itemList subtracts
	 * getHeaderCount.
	 */
	LibraryListAdapter adapter;
	ItemGroup itemGroup;
	/**
	 * Holds the rows of itemGroup; refreshItemGroup reloads it, and its count is compared with the
	 * adapter's non-header count to decide whether the list must be resized.
	 */
	ItemSelection itemList;
	ListView listView;
	LibraryListTopView topView;
	LibraryListBottomView bottomView;
	/**
	 * 0 normal, 1 set by enterDownloadMode, 2 set by enterShareMode, 3 set by enterEditMode.
	 */
	int mode;
	/**
	 * Stops requestItemGroupUpdate from starting a second update until onItemGroupUpdated or
	 * onPause clears it.
	 */
	boolean loadingItemGroup;
	/**
	 * Boxed Integer adapter positions. Header rows are included, so the first child is at
	 * getHeaderCount(). Share mode keeps at most one entry; mode 1 keeps several only when all are
	 * type 13.
	 */
	ArrayList selectedIndexes;
	/**
	 * Chosen by enterShareMode; null outside share mode, and shareItemGroup then sends empty
	 * strings.
	 */
	ResolveInfo shareTarget;
	/**
	 * Thumbnail loads still in flight. requestThumbnail caps this at 4, onThumbnailLoaded decrements
	 * it, and onPause resets it to 0.
	 */
	int pendingThumbnails;
	/**
	 * Set in onActivityResult after a request-0 child returns RESULT_OK with EXTRA_MODE 0; the
	 * next onAlbumLoaded then scrolls to the end instead of only redrawing.
	 */
	boolean pendingScroll;


	// methods
	BitmapDrawable createThumbnail(ItemGroup group) {
		// A row shows the group's first thumbnail, the one requestThumbnail loads.
		return ItemRepository.getThumbnail(group, false);
	}

	/**
	 * Back to mode 0. The selection and share target are cleared first, so the header views and
	 * the rows redraw without selection marks.
	 */
	void resetMode() {
		mode = 0;
		shareTarget = null;
		selectedIndexes.clear();
		topView.showNormalMode();
		bottomView.showNormalMode();
		adapter.notifyDataSetChanged();
	}

	void setItemCount(int count) {
		// The adapter count includes headers. With 2 headers and 5 rows, setItemCount(5) leaves
		// the adapter alone, while setItemCount(0) empties it.
		if ((adapter.getCount() - adapter.getHeaderCount()) != count) {
			adapter.setItemCount(count);
		}
		// Actions are enabled only when the group has at least one row.
		topView.setActionEnabled(count > 0, count > 0);
		bottomView.setNormalModeButtonEnabled(count > 0);
	}

	void handleNormalItemClick(int position, ItemGroup group) {
		if (group.isAvailable()) {
			// Types 6, 12 and 17 open other screens; any other type opens an album grid that gets
			// both this list's group (as parent) and the clicked group.
			switch (group.getType()) {
				case 6:
					startActivityForResult(new Intent(this, SelectAddItemGroupActivity.class), 0);
					break;
				case 12:
					// A type-12 group opens another instance of this activity with the horizontal
					// animation that onBackPressed plays in reverse.
					Intent folderIntent = new Intent(this, LibraryListActivity.class);
					folderIntent.putExtra("EXTRA_ITEM_GROUP_TYPE", group.getType());
					folderIntent.putExtra("EXTRA_ITEM_GROUP_ID", group.getId());
					startActivityForResult(folderIntent, 0);
					overridePendingTransition(R.anim.scroll_horizontally_open_enter, R.anim.scroll_horizontally_open_exit);
					break;
				case 17:
					startActivityForResult(new Intent(this, CategoryListActivity.class), 3);
					break;
				default:
					Intent albumIntent = new Intent(this, AlbumGridActivity.class);
					albumIntent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", itemGroup.getType());
					albumIntent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", itemGroup.getId());
					albumIntent.putExtra("EXTRA_ITEM_GROUP_TYPE", group.getType());
					albumIntent.putExtra("EXTRA_ITEM_GROUP_ID", group.getId());
					albumIntent.putExtra("EXTRA_PAGE_ID", 3);
					startActivityForResult(albumIntent, 2);
			}
		} else {
			// Unavailable groups open nothing and show only the dialog.
			DialogHelper.showDialog(242, this);
		}
	}

	void shareItemGroup(int type, String id) {
		Intent intent = new Intent(this, ShareManagerActivity.class);
		intent.putExtra("EXTRA_SHARE_SERVICE_TYPE", 1);
		intent.putExtra("EXTRA_ITEM_GROUP_TYPE", type);
		intent.putExtra("EXTRA_ITEM_GROUP_ID", id);
		String packageName;
		// With no share target, the package, activity and app-name extras are empty strings, not
		// missing.
		if (shareTarget != null) {
			packageName = shareTarget.activityInfo.packageName;
		} else {
			packageName = "";
		}
		intent.putExtra("EXTRA_SHARE_PACKAGE_NAME", packageName);
		String activityName;
		if (shareTarget != null) {
			activityName = shareTarget.activityInfo.name;
		} else {
			activityName = "";
		}
		intent.putExtra("EXTRA_SHARE_ACTIVITY_NAME", activityName);
		String appName;
		if (shareTarget != null) {
			appName = shareTarget.loadLabel(getPackageManager()).toString();
		} else {
			appName = "";
		}
		intent.putExtra("EXTRA_SHARE_APP_NAME", appName);
		// Request code 6 is one of those that onActivityResult handles by calling resetMode on
		// RESULT_OK.
		startActivityForResult(intent, 6);
	}

	void renameItemGroup(int type, String id, String name) {
		Intent intent = new Intent(this, RenameItemGroupActivity.class);
		intent.putExtra("EXTRA_ITEM_GROUP_TYPE", type);
		intent.putExtra("EXTRA_ITEM_GROUP_ID", id);
		intent.putExtra("EXTRA_ITEM_GROUP_NAME", name);
		startActivityForResult(intent, 7);
	}

	/**
	 * Mode 2. The bottom bar is hidden, and toggleShareSelection keeps the selection to one row.
	 */
	void enterShareMode(ResolveInfo resolveInfo) {
		mode = 2;
		shareTarget = resolveInfo;
		selectedIndexes.clear();
		topView.showShareMode();
		bottomView.hideAll();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onAlbumLoaded(ImageLoader loader, ItemGroup group, int result) {
		// Result 16 shows dialog 323, whose dialog is built with a relogin listener. Otherwise the
		// list either jumps to its last row once (pendingScroll) or just redraws.
		if (result == 16) {
			DialogHelper.showDialog(323, this);
		} else {
			if (pendingScroll) {
				listView.setSelection(adapter.getCount());
				pendingScroll = false;
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onAlbumLoadProgress(ImageLoader loader, ItemGroup group, int loaded, int result) {
		// Each progress step reloads the group from the repository and resizes the list to the
		// rows loaded so far.
		refreshItemGroup();
		refreshList();
	}

	@Override
	public void onItemGroupUpdated(ImageLoader loader, ItemGroup parent, ItemGroup group, int result) {
		// Cleared before the result is checked, so even a failed update lets
		// requestItemGroupUpdate run again.
		loadingItemGroup = false;
		if (result == 16) {
			DialogHelper.showDialog(323, this);
		} else if ((result != -2) && (result != -9)) {
			refreshVisibleThumbnails();
		}
	}

	@Override
	public void onThumbnailLoaded(ImageLoader loader, ItemGroup group, boolean editable, int result, BitmapDrawable drawable) {
		// Balances the increment in requestThumbnail, whatever the result.
		pendingThumbnails--;
		if (result == -3) {
			// Result -3 empties the repository cache before the visible rows are redrawn.
			ItemRepository.clearCache();
		}
		if ((result != -2) && (result != -9)) {
			refreshVisibleThumbnails();
		}
	}

	@Override
	public void onItemGroupDeleted(ImageLoader loader, ItemGroup group, boolean firstOption, boolean secondOption, int result) {
		// Closes the progress dialogs opened for this delete: requestItemAction shows 13 to 15 and
		// requestItemUpdate shows 16 or 17. The type-12 branch dismisses the first set.
		if (group.getType() == 12) {
			DialogHelper.dismissDialog(13, this);
			DialogHelper.dismissDialog(14, this);
			DialogHelper.dismissDialog(15, this);
		} else {
			DialogHelper.dismissDialog(16, this);
			DialogHelper.dismissDialog(17, this);
		}
		// The list is refreshed before the outcome dialog is shown, whatever the result.
		refreshItemGroup();
		refreshList();
		switch (result) {
			case -9:
				DialogHelper.showDialog(321, this);
				break;
			case -2:
				DialogHelper.showDialog(304, this);
				break;
			case 0:
				DialogHelper.showDialog(301, this);
				// On success, resetMode runs, the list is emptied and the group's albums load
				// again.
				reloadItemGroup();
				break;
			case 16:
				DialogHelper.showDialog(323, this);
				break;
			case 312:
				DialogHelper.showDialog(311, this);
				break;

			default:
				DialogHelper.showDialog(308, this);
		}
	}

	@Override
	public void onItemsDeleted(ImageLoader loader, ItemGroup group, String[] itemIds, boolean flag, int result) {
		refreshItemGroup();
		refreshList();
		// Leaves selection mode only after the rows have been refreshed from the repository.
		resetMode();
	}

	@Override
	public void onDataChanged(boolean success) {
		// A failed change is ignored. A loaded group is resized only when its row count differs
		// from the adapter's non-header count; otherwise only the thumbnails are redrawn.
		if (success) {
			if (itemGroup.isLoaded()) {
				if (itemList.getCount() != (adapter.getCount() - adapter.getHeaderCount())) {
					refreshItemGroup();
					refreshList();
				} else {
					refreshVisibleThumbnails();
				}
			} else {
				reloadItemGroup();
			}
		}
	}

	void requestItemAction(boolean firstOption, boolean secondOption) {
		Analytics.trackEvent(15);
		// Picks the progress dialog: 15 whenever secondOption is set, else 14 if firstOption is
		// set, else 13. onItemGroupDeleted dismisses it.
		DialogHelper.showDialog(!secondOption ? (!firstOption ? 13 : 14) : 15, this);
		// Acts only on the first selected position; any other selected positions are ignored here.
		ImageLoader.getInstance().deleteItemGroup(((ItemGroup) this.adapter.getItem((Integer) this.selectedIndexes.get(0))), firstOption, secondOption, this);
	}

	ItemGroup getItemAt(int position) {
		// Converts an adapter position to an itemList index: with 2 header rows, position 5 gives
		// item 3.
		return itemList.getItem(position - adapter.getHeaderCount());
	}

	void enterDownloadMode() {
		mode = 1;
		shareTarget = null;
		selectedIndexes.clear();
		topView.showActionMode();
		bottomView.showActionMode();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Clicking a selected row deselects it, and firstSelected becomes the first remaining
	 * selection or null. Clicking an unselected row adds it. Example: with album 3 selected,
	 * clicking album 5 gives [3, 5], then clicking a type-12 row at 7 gives [7].
	 */
	void toggleSelection(int position, ItemGroup group) {
		int previousCount = selectedIndexes.size();
		ItemGroup firstSelected;
		if (selectedIndexes.contains(position)) {
			selectedIndexes.remove(Integer.valueOf(position));
			if (--previousCount > 0) {
				firstSelected = (ItemGroup) adapter.getItem((Integer) selectedIndexes.get(0));
			} else {
				firstSelected = null;
			}
		} else {
			// Only albums (type 13) can be selected together; anything else replaces the selection.
			if (previousCount <= 0 || group.getType() != 13
					|| ((ItemGroup) adapter.getItem(((Integer) selectedIndexes.get(0)).intValue())).getType() != 13) {
				selectedIndexes.clear();
			}
			selectedIndexes.add(Integer.valueOf(position));
			firstSelected = group;
		}
		int selectedCount = selectedIndexes.size();
		// Each flag tests the count before firstSelected, so firstSelected is never read while it
		// is null.
		boolean isSingleAlbum = selectedCount == 1 && firstSelected.getType() == 13;
		boolean isSingleAlbumWithContent = selectedCount == 1 && firstSelected.getType() == 13 && firstSelected.getContentCount() > 0;
		boolean isAlbumSelection = selectedCount > 0 && firstSelected.getType() == 13;
		boolean isSingleSelection = selectedCount == 1;
		topView.setActionModeTitle(selectedIndexes.size());
		bottomView.setActionEnabled(isSingleAlbum, isSingleAlbumWithContent, isAlbumSelection, isSingleSelection);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only one update at a time. Later calls while loadingItemGroup is set are dropped, not
	 * queued.
	 */
	void requestItemGroupUpdate(ItemGroup group) {
		if (!loadingItemGroup) {
			ImageLoader.getInstance().updateItemGroup(itemGroup, group, this);
			loadingItemGroup = true;
		}
	}

	void startDownload(boolean shouldEncache) {
		ItemGroup selected = ((ItemGroup) adapter.getItem((Integer) selectedIndexes.get(0)));
		// Without shouldEncache, groups of more than 100 show dialog 246 instead: a count of 100
		// proceeds, 101 does not.
		if ((shouldEncache) || (selected.getCount() <= 100)) {
			Intent intent = new Intent(this, DownloadActivity.class);
			intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", itemGroup.getType());
			intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", itemGroup.getId());
			intent.putExtra("EXTRA_ITEM_GROUP_TYPE", selected.getType());
			intent.putExtra("EXTRA_ITEM_GROUP_ID", selected.getId());
			intent.putExtra("EXTRA_SHOULD_ENCACHE", shouldEncache);
			startActivityForResult(intent, 5);
			// Request code 5 makes onActivityResult reset the mode on RESULT_OK.
			overridePendingTransition(R.anim.loading_enter, 0);
		} else {
			DialogHelper.showDialog(246, this);
		}
	}

	void enterEditMode() {
		mode = 3;
		selectedIndexes.clear();
		topView.showEditMode();
		bottomView.showEditMode();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Share mode keeps at most one selected row: clicking the selected row clears it, and clicking
	 * another replaces it.
	 */
	void toggleShareSelection(int position, ItemGroup group) {
		if (selectedIndexes.contains(Integer.valueOf(position))) {
			selectedIndexes.clear();
		} else {
			selectedIndexes.clear();
			selectedIndexes.add(Integer.valueOf(position));
		}
		topView.setShareModeTitle(!selectedIndexes.isEmpty());
		adapter.notifyDataSetChanged();
	}

	void requestThumbnail(ItemGroup group) {
		// When 4 loads are already in flight the request is dropped, not queued, and the row keeps
		// what createThumbnail returned.
		if (pendingThumbnails < 4) {
			ImageLoader.getInstance().loadThumbnail(group, false, this);
			pendingThumbnails = (pendingThumbnails + 1);
		}
	}

	void requestItemUpdate(boolean option) {
		Analytics.trackEvent(14);
		// Shows 17 when option is set, else 16, then deletes with firstOption fixed to false.
		DialogHelper.showDialog(!option ? 16 : 17, this);
		ImageLoader.getInstance().deleteItemGroup(((ItemGroup) adapter.getItem((Integer) selectedIndexes.get(0))), false, option, this);
	}

	void refreshItemGroup() {
		// Fetches a fresh ItemGroup for the same type and id instead of keeping the old object,
		// then reloads the rows from it.
		itemGroup = ItemRepository.getItemGroup(itemGroup.getType(), itemGroup.getId());
		itemList.reload(itemGroup);
	}

	void onItemOpenSelected(int position, ItemGroup group) {
		// Groups kept on the device open dialog 211 with their type, id and name. Others go
		// straight to renaming.
		if (group.isCached()) {
			Bundle args = new Bundle(3);
			args.putInt("DIALOG_ARG_ITEM_GROUP_TYPE", group.getType());
			args.putString("DIALOG_ARG_ITEM_GROUP_ID", group.getId());
			args.putString("DIALOG_ARG_ITEM_GROUP_NAME", group.getName());
			DialogHelper.showDialog(211, args, this);
		} else {
			renameItemGroup(group.getType(), group.getId(), group.getName());
		}
	}

	void refreshList() {
		// Callers refresh itemGroup first so the count read here is current.
		setItemCount(itemList.getCount());
	}

	void bindList() {
		topView.setItemGroup(itemGroup);
		// Sets the adapter once; later changes go through setItemCount and notifyDataSetChanged.
		setListAdapter(adapter);
	}

	void unhideSelectedItems() {
		Iterator iterator = selectedIndexes.iterator();
		while (iterator.hasNext()) {
			// The stored index is an adapter position, so it is passed to the adapter without
			// subtracting the header count.
			ItemGroup group = ((ItemGroup) adapter.getItem(((Integer) iterator.next()).intValue()));
			if (group.isHidden()) {
				group.setHidden(false);
				DataManager.putItemGroup(group);
				ItemRepository.removeHiddenItem(group);
				// Each group that is unhidden lowers the parent's hidden count by one; the parent
				// is saved once after the loop.
				itemGroup.setHiddenCount((itemGroup.getHiddenCount() - 1));
			}
		}
		DataManager.putItemGroup(itemGroup);
		refreshItemGroup();
		refreshList();
		// Refresh, then leave selection mode.
		resetMode();
	}

	void deleteSelectedItems() {
		Analytics.trackEvent(59);
		// The ids are collected before resetMode because resetMode clears selectedIndexes.
		String[] itemIds = new String[selectedIndexes.size()];
		int index = 0;
		while (true) {
			if (index >= itemIds.length) {
				break;
			}
			// Subtracts the header count to turn each selected adapter position into an itemList
			// index.
			itemIds[index] = itemList.getItem(((Integer) selectedIndexes.get(index)).intValue() - adapter.getHeaderCount()).getId();
			index++;
		}
		resetMode();
		// Empties the list while the delete runs; onItemsDeleted refreshes it.
		setItemCount(0);
		ImageLoader.getInstance().deleteItems(itemGroup, itemIds, false, this);
	}

	void restartApp() {
		startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("EXTRA_DELETE_DATA", true));
		overridePendingTransition(0, 0);
	}

	void reloadItemGroup() {
		// Empties the list and leaves any mode; onAlbumLoadProgress and onAlbumLoaded fill it in
		// as albums arrive.
		resetMode();
		setItemCount(0);
		ImageLoader.getInstance().loadAlbums(itemGroup, this);
	}

	// Rebinds the visible rows so that their thumbnails are redrawn.
	void refreshVisibleThumbnails() {
		int firstPosition = listView.getFirstVisiblePosition();
		int lastPosition = listView.getLastVisiblePosition();
		int position = firstPosition;
		while (position <= lastPosition) {
			// The existing child is passed as convertView so the adapter rebinds that row in
			// place. Children are indexed from the first visible row: with rows 5 to 8 visible,
			// children 0 to 3 are used.
			adapter.getView(position, listView.getChildAt(position - firstPosition), null);
			position++;
		}
	}

	void clearVisibleThumbnails() {
		int firstPosition = listView.getFirstVisiblePosition();
		int lastPosition = listView.getLastVisiblePosition();
		int position = firstPosition;
		while (position <= lastPosition) {
			((LibraryListViewHolder) listView.getChildAt(position - firstPosition).getTag()).thumbnail.setImageDrawable(null);
			position++;
		}
	}

	public void onActionButtonClick(View view) {
		enterDownloadMode();
	}

	public void onActionCancelButtonClick(View view) {
		resetMode();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Clears the launch guard for every request code, so a new activity can be started.
		launchingActivity = false;
		switch (requestCode) {
			case 0:
				// Request 0 counts only with RESULT_OK (-1), non-null data and EXTRA_MODE 0.
				if ((resultCode != -1) || (data == null)) {
					break;
				}
				if (data.getIntExtra("EXTRA_MODE", 0) != 0) {
					break;
				}
				pendingScroll = true;
				break;
			case 4:
			case 5:
			case 6:
			case 7:
				// Move (4), download (5), share (6) and rename (7) end the current mode only when
				// the child returns RESULT_OK.
				if (resultCode != -1) {
					break;
				}
				resetMode();
				break;
			default:
				break;
		}
	}

	public void onBackButtonClick(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// In any non-zero mode, back returns to mode 0 instead of closing the activity.
		if (mode != 0) {
			resetMode();
		} else {
			super.onBackPressed();
			if (itemGroup.getType() == 12) {
				overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
			} else {
				overridePendingTransition(R.anim.scroll_vertically_close_enter, R.anim.scroll_vertically_close_exit);
			}
			return;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library_list);
		// itemGroup must be set before ItemSelection is built from it. selectedIndexes must exist
		// before resetMode runs, because resetMode clears it.
		itemGroup = ItemRepository.getItemGroup(getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", 0), getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID"));
		topView = ((LibraryListTopView) findViewById(R.id.top));
		bottomView = ((LibraryListBottomView) findViewById(R.id.bottom));
		listView = ((ListView) findViewById(android.R.id.list));
		adapter = new LibraryListAdapter(this, getIntent().getIntArrayExtra("EXTRA_HEADER_ITEM_GROUP_TYPE_LIST"), getIntent().getStringArrayExtra("EXTRA_HEADER_ITEM_GROUP_ID_LIST"));
		itemList = new ItemSelection(itemGroup);
		mode = 0;
		selectedIndexes = new ArrayList();
		pendingScroll = false;
		bindList();
		resetMode();
		refreshList();
		if (savedInstanceState != null) {
			itemList.restoreState(savedInstanceState);
			Iterator iterator;
			// Each mode is entered first, because entering a mode clears the selection; then the
			// saved positions are replayed through the same toggle used for clicks. Positions the
			// adapter no longer fills are skipped.
			switch (savedInstanceState.getInt("STATE_KEY_MODE")) {
				case 1:
					enterDownloadMode();
					iterator = savedInstanceState.getIntegerArrayList("STATE_KEY_SELECTED_INDEXES").iterator();
					while (iterator.hasNext()) {
						int position = ((Integer) iterator.next()).intValue();
						ItemGroup group = ((ItemGroup) adapter.getItem(position));
						if (group != null) {
							toggleSelection(position, group);
						}
					}
					break;
				case 2:
					enterShareMode(((ResolveInfo) savedInstanceState.getParcelable("STATE_KEY_RESOLVE_INFO")));
					iterator = savedInstanceState.getIntegerArrayList("STATE_KEY_SELECTED_INDEXES").iterator();
					while (iterator.hasNext()) {
						int sharePosition = ((Integer) iterator.next()).intValue();
						ItemGroup shareGroup = ((ItemGroup) adapter.getItem(sharePosition));
						if (shareGroup != null) {
							toggleShareSelection(sharePosition, shareGroup);
						}
					}
					break;
				// Edit mode keeps no selection, so only the mode is restored.
				case 3:
					enterEditMode();
					break;
			}
		}
		return;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		int type;
		// With no args, type defaults to 13 and the id and name to null; both boolean flags read
		// false.
		if (args != null) {
			type = args.getInt("DIALOG_ARG_ITEM_GROUP_TYPE");
		} else {
			type = 13;
		}
		String itemGroupId;
		if (args != null) {
			itemGroupId = args.getString("DIALOG_ARG_ITEM_GROUP_ID");
		} else {
			itemGroupId = null;
		}
		String itemGroupName;
		if (args != null) {
			itemGroupName = args.getString("DIALOG_ARG_ITEM_GROUP_NAME");
		} else {
			itemGroupName = null;
		}
		boolean shouldShowSelectDeleteAlbumType = (args != null) && (args.getBoolean("DIALOG_ARG_SHOULD_SHOW_SELECT_DELETE_ALBUM_TYPE"));
		boolean shouldDeleteAlbums = (args != null) && (args.getBoolean("DIALOG_ARG_SHOULD_DELETE_ALBUMS"));
		switch (id) {
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 203:
			case 242:
			case 246:
			case 301:
			case 304:
			case 308:
			case 311:
			case 321:
				// These ids get a dialog with no listener.
				return DialogHelper.createDialog(id, this);
			case 101:
				return DialogHelper.createDialog(id, this, new DownloadChoiceListener(this));
			case 106:
				return DialogHelper.createDialog(id, this, new FolderDeleteChoiceListener(this));
			case 107:
				return DialogHelper.createDialog(id, this, new AlbumDeleteChoiceListener(this));
			case 111:
				return DialogHelper.createDialog(id, this, new UnhideGroupsListener(this));
			case 112:
				return DialogHelper.createDialog(id, this, new LibraryModeResetListener(this));
			case 150:
				// The share-target list is given both to the dialog and to its listener.
				ArrayList shareApps = ShareTargets.getShareTargets();
				return DialogHelper.createDialog(id, this, shareApps, false, new ShareTargetDialogListener(this, shareApps));
			case 211:
				return DialogHelper.createDialog(id, this, new ItemGroupDialogListener(this, shouldShowSelectDeleteAlbumType, type, itemGroupId, itemGroupName));
			case 212:
				return DialogHelper.createDialog(id, this, new LibraryDeleteConfirmListener(this, shouldDeleteAlbums));
			case 213:
				return DialogHelper.createDialog(id, this, new UpdateDialogListener(this));
			case 214:
				return DialogHelper.createDialog(id, this, new ErrorAlertListener(this));
			case 215:
				return DialogHelper.createDialog(id, this, new ConfirmAlertListener(this));
			case 243:
				return DialogHelper.createDialog(id, this, new SyncDialogListener(this));
			case 245:
				// Built from the type and id that onShareOkButtonClick puts in args.
				return DialogHelper.createDialog(id, this, new LibraryHiddenGroupShareListener(this, type, itemGroupId));
			case 323:
				return DialogHelper.createDialog(id, this, new LibraryReloginListener(this), new DialogNegativeListener(this));
			default:
				return null;
		}
	}

	public void onDeleteButtonClick(View view) {
		// Only the first selected group decides which delete dialog appears.
		ItemGroup selected = ((ItemGroup) adapter.getItem((Integer) selectedIndexes.get(0)));
		// Groups kept on the device get dialog 211 with the delete-type choice enabled. Otherwise
		// folders (type 12) get 106 and other groups get 107.
		if (selected.isCached()) {
			Bundle args = new Bundle(1);
			args.putBoolean("DIALOG_ARG_SHOULD_SHOW_SELECT_DELETE_ALBUM_TYPE", true);
			DialogHelper.showDialog(211, args, this);
		} else {
			if (selected.getType() == 12) {
				DialogHelper.showDialog(106, this);
			} else {
				DialogHelper.showDialog(107, this);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the adapter before the views under R.id.root are released.
		listView.setAdapter(null);
		adapter = null;
		ViewUtils.releaseViews(findViewById(R.id.root));
	}

	public void onDownloadButtonClick(View view) {
		// Shows the dialog only in mode 1; in other modes the click does nothing.
		if (mode == 1) {
			DialogHelper.showDialog(101, this);
		}
	}

	public void onEditButtonClick(View view) {
		enterEditMode();
	}

	public void onEditCompleteButtonClick(View view) {
		resetMode();
	}

	public void onHideButtonClick(View view) {
		boolean hasVisible = false;
		Iterator iterator = selectedIndexes.iterator();
		while (iterator.hasNext()) {
			int position = ((Integer) iterator.next()).intValue();
			ItemGroup group = ((ItemGroup) adapter.getItem(position));
			// Stops at the first visible group. Dialog 112 shows when any selected group is
			// visible, and dialog 111 (built with UnhideGroupsListener) only when all are hidden.
			if (!group.isHidden()) {
				hasVisible = true;
				break;
			}
		}
		DialogHelper.showDialog(!hasVisible ? 111 : 112, this);
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// position is an adapter position, and the same value is stored in selectedIndexes.
		ItemGroup group = ((ItemGroup) adapter.getItem(position));
		switch (mode) {
			case 0:
				handleNormalItemClick(position, group);
				break;
			case 1:
				toggleSelection(position, group);
				break;
			case 2:
				toggleShareSelection(position, group);
				break;
			case 3:
				onItemOpenSelected(position, group);
				break;
		}
	}

	public void onMoveButtonClick(View view) {
		Intent intent = new Intent(this, SelectFolderActivity.class);
		intent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType());
		intent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId());
		intent.putExtra("EXTRA_ALBUM_ID", ((ItemGroup) adapter.getItem((Integer) selectedIndexes.get(0))).getId());
		// Request code 4 makes onActivityResult reset the mode on RESULT_OK.
		startActivityForResult(intent, 4);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().removeListener(this);
		// Resetting both lets requestItemGroupUpdate and requestThumbnail issue new requests after
		// onResume even if earlier callbacks never arrive.
		loadingItemGroup = false;
		pendingThumbnails = 0;
		SessionManager.removeAccountListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.trackPage(2);
		launchingActivity = false;
		// Reloads the group so that isLoaded and the count below reflect changes made while
		// paused; the branches then match onDataChanged.
		refreshItemGroup();
		if (itemGroup.isLoaded()) {
			if (itemList.getCount() != (adapter.getCount() - adapter.getHeaderCount())) {
				refreshItemGroup();
				refreshList();
			} else {
				refreshVisibleThumbnails();
			}
		} else {
			reloadItemGroup();
		}
		SessionManager.addAccountListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The progress dialogs opened for deletes are dismissed before the superclass saves state.
		DialogHelper.dismissDialog(13, this);
		DialogHelper.dismissDialog(14, this);
		DialogHelper.dismissDialog(15, this);
		DialogHelper.dismissDialog(16, this);
		DialogHelper.dismissDialog(17, this);
		super.onSaveInstanceState(outState);
		itemList.saveState(outState);
		outState.putInt("STATE_KEY_MODE", mode);
		outState.putParcelable("STATE_KEY_RESOLVE_INFO", shareTarget);
		// Saves adapter positions; onCreate replays them through toggleSelection or
		// toggleShareSelection.
		outState.putIntegerArrayList("STATE_KEY_SELECTED_INDEXES", selectedIndexes);
	}

	public void onShareButtonClick(View view) {
		DialogHelper.showDialog(150, this);
	}

	public void onShareCancelButtonClick(View view) {
		resetMode();
	}

	public void onShareOkButtonClick(View view) {
		ItemGroup selected = ((ItemGroup) adapter.getItem((Integer) selectedIndexes.get(0)));
		// Visible groups are shared at once; hidden ones first show dialog 245 with their type and
		// id.
		if (!selected.isHidden()) {
			shareItemGroup(selected.getType(), selected.getId());
		} else {
			Bundle args = new Bundle(2);
			args.putInt("DIALOG_ARG_ITEM_GROUP_TYPE", selected.getType());
			args.putString("DIALOG_ARG_ITEM_GROUP_ID", selected.getId());
			DialogHelper.showDialog(245, args, this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		clearVisibleThumbnails();
	}

	public void onUpdateButtonClick(View view) {
		// Maintenance is checked before login, so it shows dialog 321 even when logged out.
		if (ItemRepository.getAccountState().isUnderMaintenance()) {
			DialogHelper.showDialog(321, this);
		} else {
			if (!SessionManager.isLoggedIn()) {
				DialogHelper.showDialog(304, this);
			} else {
				reloadItemGroup();
			}
		}
	}

	// Ignores further launches until the started activity has returned a result.
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Launches are also dropped once the activity is finishing.
		if ((!launchingActivity) && (!isFinishing())) {
			launchingActivity = true;
			super.startActivityForResult(intent, requestCode);
		}
	}


}
