/*
 * Lets the user pick an album from a list and either return its type and id to the caller (mode 0)
 * or add a set of item ids to it (any other mode). onCreate builds the adapter with one fixed
 * album entry and, in mode 0, a header row for creating a new album. onResume loads the album list
 * through the shared ImageLoader behind a progress dialog, and onAlbumLoaded fills the selection
 * and sets the adapter's album count. Thumbnails are requested with a cap on requests in flight
 * and bound into visible rows as they arrive. Loader and session listeners are removed in onPause,
 * and numbered dialogs are built in onCreateDialog.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.loader.AddItemsListener;
import com.velviro.gadget.mypt.loader.AlbumListLoadListener;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.loader.ItemGroupThumbnailListener;
import com.velviro.gadget.mypt.support.AccountListener;
import com.velviro.gadget.mypt.support.SessionManager;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ItemSelection;
import com.velviro.gadget.mypt.util.ViewUtils;

public class SelectAlbumActivity extends ListActivity implements AccountListener, AddItemsListener, ItemGroupThumbnailListener, AlbumListLoadListener {

	/**
	 * Set just before a child activity is started and cleared in onResume and onActivityResult, so
	 * a second tap cannot start another activity while one is already being opened.
	 */
	private boolean startingActivity;
	/**
	 * True from onCreate until an album load succeeds; each onResume retries the load while it
	 * stays true and a session is available.
	 */
	private boolean albumLoadPending;
	/**
	 * Brings SplashActivity to the top of the task, closing activities above it if it is already
	 * running, asks it to delete data, and turns off the transition animation.
	 */
	final void returnToSplash() {
		startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("EXTRA_DELETE_DATA", true));
		overridePendingTransition(0, 0);
	}

	/**
	 * 0 means pick an album for the caller; any other value means add itemIds to the chosen album.
	 */
	private int mode;
	private String[] itemIds;

	private ItemSelection selectionManager;
	private AlbumAdapter albumAdapter;
	/**
	 * Album picked in add mode, kept so startCreation can use it after the confirmation dialog 211
	 * is answered.
	 */
	private ItemGroup pendingItem;

	/**
	 * Thumbnail requests in flight; incremented in requestThumbnail and decremented in
	 * onThumbnailLoaded.
	 */
	private int activeRequests;

	private void loadAlbums() {
		DialogHelper.showDialog(1, this);
		ImageLoader.getInstance().loadAlbums(ItemRepository.getLibrary(), this);
	}
	BitmapDrawable loadThumbnail(ItemGroup album) {
		return ItemRepository.getThumbnail(album, false);
	}
	/**
	 * List positions count the adapter's fixed entries first, so with one fixed entry position 3
	 * maps to selection index 2.
	 */
	ItemGroup getItemAt(int pos) {
		return selectionManager.getItem(pos - this.albumAdapter.getFixedCount());
	}

	/**
	 * Rebinds every visible non-header row with a null drawable. Child index is pos - firstPos and
	 * adapter index is pos minus the header count; e.g. one header with rows 0..4 visible walks
	 * pos 1..4, children 1..4, adapter indexes 0..3.
	 */
	void refreshVisibleItems() {
		final int firstPos = getListView().getFirstVisiblePosition();
		final int lastPos = getListView().getLastVisiblePosition();
		int pos = Math.max(firstPos, getListView().getHeaderViewsCount());
		while (pos <= lastPos) {
			View view = getListView().getChildAt(pos - firstPos);
			this.albumAdapter.bindThumbnail(pos - getListView().getHeaderViewsCount(), view, null);
			pos++;
		}
	}

	void requestThumbnail(ItemGroup album) {
		// At most four thumbnail downloads run at a time
		if (activeRequests < 4) {
			ImageLoader.getInstance().loadThumbnail(album, false, this);
			activeRequests++;
		}
	}
	
	/**
	 * Runs from onStop; assumes each visible row's tag is an AlbumViewHolder.
	 */
	void clearVisibleThumbnails() {
		final int firstPos = getListView().getFirstVisiblePosition();
		final int lastPos = getListView().getLastVisiblePosition();
		int pos = Math.max(firstPos, getListView().getHeaderViewsCount());
		while (pos <= lastPos) {
			View view = getListView().getChildAt(pos - firstPos);
			AlbumViewHolder holder = (AlbumViewHolder) view.getTag();
			holder.thumbnail.setImageDrawable(null);
			pos++;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_album);

		Intent intent = getIntent();
		mode = intent.getIntExtra("EXTRA_MODE", 0);
		albumLoadPending = true;
		itemIds = intent.getStringArrayExtra("EXTRA_ITEM_ID_LIST");
		selectionManager = new ItemSelection(ItemRepository.getLibrary());
		setupListAdapter();
	}

	@Override
	protected void onResume() {
		super.onResume();

		startingActivity = false;
		// Before loading, the album count is set to 0 so only the fixed entries show. Without a
		// session the load is skipped and stays pending for the next resume.
		if (albumLoadPending && !isFinishing()) {
			if (SessionManager.isAvailable()) {
				refreshAdapterPosition(0);
				loadAlbums();
			}
		}
		SessionManager.addListener(this);
		// Rows were blanked in onStop, so visible rows are bound again on return.
		refreshVisibleItems();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Once the listener is removed, callbacks for outstanding requests no longer reach this
		// activity, so the in-flight count is reset to keep the cap of four from blocking new
		// requests.
		ImageLoader.getInstance().removeListener(this);
		activeRequests = 0;
		SessionManager.removeListener(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		clearVisibleThumbnails();		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		albumAdapter = null;
		setListAdapter(null);
		ViewUtils.releaseViews(findViewById(R.id.root));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Closes each of these dialogs before the base class saves state.
		DialogHelper.dismissDialog(1, this);
		DialogHelper.dismissDialog(10, this);
		DialogHelper.dismissDialog(218, this);
		DialogHelper.dismissDialog(221, this);
		DialogHelper.dismissDialog(222, this);
		DialogHelper.dismissDialog(304, this);
		DialogHelper.dismissDialog(321, this);
		DialogHelper.dismissDialog(311, this);
		DialogHelper.dismissDialog(308, this);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		// Dialog 211 gets a confirm listener and 323 gets relogin and cancel listeners; any id not
		// listed returns null.
		switch (id) {
		case 1:
		case 10:
		case 218:
		case 221:
		case 222:
		case 304:
		case 308:
		case 311:
		case 321:
			dialog = DialogHelper.createDialog(id, this);
			break;
		
		case 211:
			dialog = DialogHelper.createDialog(id, this, new AddItemsConfirmListener(this));
			break;
			
		case 323:
			dialog = DialogHelper.createDialog(id, this, new SelectAlbumReloginListener(this), new DialogNegativeListener(this));
			break;
		}
		return dialog;
	}

	private void setupListAdapter() {
		// The header is added before setListAdapter because older ListView versions reject headers
		// added after an adapter is set. The header's data object is the type-11 group, which
		// onListItemClick reads back.
		if (SelectAlbumActivity.this.mode == 0) {
			findViewById(R.id.top_back_stub).setVisibility(View.VISIBLE);
			ItemGroup newAlbumItem = ItemRepository.getItemGroup(11, "RenameNewAlbum");
			View header = LayoutInflater.from(this).inflate(R.layout.select_album_list_header, null);
			((ImageView) header.findViewById(R.id.image)).setBackgroundResource(newAlbumItem.getIconResource());
			((TextView) header.findViewById(R.id.text)).setText(newAlbumItem.getName());
			getListView().addHeaderView(header, newAlbumItem, true);
			ItemGroup temporaryAlbum = ItemRepository.getTemporaryAlbum();
			albumAdapter = new AlbumAdapter(this, new ItemGroup[] { temporaryAlbum });
		} else {
			findViewById(R.id.top_cancel_stub).setVisibility(View.VISIBLE);
			ItemGroup waitingAlbum = ItemRepository.getDefaultAlbum(false);
			albumAdapter = new AlbumAdapter(this, new ItemGroup[] { waitingAlbum });
		}
		setListAdapter(albumAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id) {
		// Positions include headers, and the wrapping adapter returns the header's data object for
		// the header row, so every row yields an ItemGroup.
		ItemGroup album = (ItemGroup) l.getAdapter().getItem(pos);
		if (album.getType() == 11) {
			Intent intent = new Intent(SelectAlbumActivity.this, RenameNewAlbumActivity.class);
			startActivityForResult(intent, 1);
		}
		else if (album.getType() == 8) {
			if (! ItemRepository.getLibrary().canAddItems(1)) {
				DialogHelper.showDialog(218, this);
			}
			else if (ItemRepository.getAccountState().isUnderMaintenance()) {
				DialogHelper.showDialog(321, this);
			}
			else if (!SessionManager.isAvailable()) {
				DialogHelper.showDialog(304, this);
			}
			else {
				Intent intent = new Intent(this, AddItemGroupActivity.class);
				intent.putExtra("EXTRA_MODE", 2);
				intent.putExtra("EXTRA_TARGET_ITEM_ID_LIST", itemIds);
				startActivityForResult(intent, 2);
			}
		}
		else {
			if (mode == 0) {
				Intent intent = new Intent();
				intent.putExtra("EXTRA_ALBUM_TYPE", album.getType());
				intent.putExtra("EXTRA_ALBUM_ID", album.getId());
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
			}
			else {
				// Stored before the checks so a later confirmation can use it.
				pendingItem = album;
				if (! album.canAddItems( itemIds.length)) {
					// The capacity dialog shown depends on membership: 222 for gold, 221
					// otherwise.
					DialogHelper.showDialog(ItemRepository.getMembership().isGold() ? 222 : 221, this);
					return;
				}
				if (album.requiresConfirmation()) {
					DialogHelper.showDialog(211, this);
				}
				else {
					startCreation();
				}
			}
		}
	}

	/**
	 * Shows progress dialog 10; the outcome arrives in onItemsAdded.
	 */
	public void startCreation() {
		DialogHelper.showDialog(10, this);
		ImageLoader.getInstance().addItems(pendingItem, itemIds, this);
	}

	public void onBackPressed() {
		super.onBackPressed();
		// Mode 0 closes with a horizontal animation and other modes with a vertical one, the same
		// as the other exit paths.
		if (mode == 0)
			overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
		else
			overridePendingTransition(R.anim.scroll_vertically_close_enter, R.anim.scroll_vertically_close_exit);
	}

	public void onBackButtonClick(View v) {
		finish();
		overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
	}

	public void onCancelButtonClick(View v) {
		finish();
		overridePendingTransition(R.anim.scroll_vertically_close_enter, R.anim.scroll_vertically_close_exit);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		startingActivity = false;
		// A group created by RenameNewAlbumActivity is returned as the chosen album, with type 10
		// when no type is given.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			Intent intent = new Intent();
			intent.putExtra("EXTRA_ALBUM_TYPE", data.getIntExtra("EXTRA_ITEM_GROUP_TYPE", 10));
			intent.putExtra("EXTRA_ALBUM_ID", data.getStringExtra("EXTRA_ITEM_GROUP_ID"));
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
		}
		else if (requestCode == 2 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(R.anim.scroll_vertically_close_enter, R.anim.scroll_vertically_close_exit);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Requests are ignored while one is pending or while this activity is finishing.
		if (!startingActivity) {
			if (!isFinishing()) {
				startingActivity = true;
				super.startActivityForResult(intent, requestCode);
			}
		}
	}

	@Override
	public void onAlbumLoadProgress(ImageLoader loader, ItemGroup album, int count, int offset) {
	}
	
	@Override
	public void onAlbumLoaded(ImageLoader loader, ItemGroup album, int result) {
		DialogHelper.dismissDialog(1, this);
		switch (result) {
		case -9:
			DialogHelper.showDialog(321, this);
			break;
			
		case -2:
			DialogHelper.showDialog(304, this);
			break;
			
		// Success
		case 0:
			selectionManager.reload(album);
			refreshAdapterPosition(selectionManager.getCount());
			albumLoadPending = false;
			break;
			
		case 16:
			DialogHelper.showDialog(323, this);
			break;
			
		default:
			DialogHelper.showDialog(308, this);
			break;
		}
	}

	@Override
	public void onDataChanged(boolean isForeground) {
		if (isForeground) {
			// Changes made while in the background are not pushed to the adapter here.
			albumAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sets the number of loaded albums the adapter shows after its fixed entries.
	 */
	private void refreshAdapterPosition(int pos) {
		albumAdapter.setAlbumCount(pos);
	}
	
	@Override
	public void onItemsAdded(ImageLoader loader, ItemGroup album, String[] itemIds, int result) {
		DialogHelper.dismissDialog(10, this);
		switch (result) {
		case -9:
			DialogHelper.showDialog(321, this);
			break;
		case -2:
			DialogHelper.showDialog(304, this);
			break;
		// Success
		case 0:
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(R.anim.scroll_vertically_close_enter, R.anim.scroll_vertically_close_exit);
			break;
		case 16:
			DialogHelper.showDialog(323, this);
			break;
		case 312:
			DialogHelper.showDialog(311, this);
			break;
		case 366:
			// Same capacity dialog choice as in onListItemClick.
			DialogHelper.showDialog(ItemRepository.getMembership().isGold() ? 222 : 221, this);
			break;
		default:
			DialogHelper.showDialog(308, this);
			break;
		}
	}

	@Override
	public void onThumbnailLoaded(ImageLoader loader, ItemGroup album, boolean hasThumbnail, int error, BitmapDrawable thumbnail) {
		// Decremented before any early return, so every callback frees its slot, even on errors.
		activeRequests--;
		if (error == -3) {
			ItemRepository.clearCache();
		}

		// Errors -2 and -9 skip binding; -3 still binds after clearing the repository cache.
		if (error == -2 || error == -9) {
			return;
		}

		final int firstPos = getListView().getFirstVisiblePosition();
		final int lastPos = getListView().getLastVisiblePosition();

		// Check whether the thumbnail belongs to a visible item
		int pos = Math.max(firstPos, getListView().getHeaderViewsCount());
		while (pos <= lastPos) {
			View view = getListView().getChildAt(pos - firstPos);
			AlbumViewHolder holder = (AlbumViewHolder) view.getTag();
			// Only the first visible row whose holder shows this album gets the drawable;
			// afterwards refreshVisibleItems rebinds every visible row without one.
			if (album.equals(holder.album)) {
				albumAdapter.bindThumbnail(pos - getListView().getHeaderViewsCount(), view, thumbnail);
				break;
			}
			pos++;
		}
		refreshVisibleItems();
	}

}
