/*
 * Shows an item group as a slide show and reports the viewed item index back to the caller when it
 * ends. Items are fetched from the repository in blocks of 1200. getItem starts a block load when
 * an item is missing and prefetches the next block once the index passes the middle of its block.
 * Images are cached per item, and the adapter receives them through onImageLoaded. Slide positions
 * from the view are turned into item indices by the adapter, so currentIndex holds a position, not
 * an item index. Loader errors either open dialogs or make the adapter show an error, and error -2
 * is retried when the connection returns.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.loader.ItemGroupLoadListener;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.ImageListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.support.AccountListener;
import com.velviro.gadget.mypt.support.SessionManager;
import com.velviro.gadget.mypt.util.DialogHelper;
import app.util2.LayoutUtil;
import com.velviro.gadget.mypt.util.ViewUtils;
import com.velviro.gadget.mypt.view.SlideShowView;

/**
 * 写真詳細(スライドショー) 表示用アクティビティ<br>
 */
public class ItemSlideShowActivity extends Activity implements AccountListener, ImageListener, ItemGroupLoadListener, SlideShowView.OnSlideShowListener {
	
	/**
	 * スライドショーアイテムグループ
	 */
	ItemGroup itemGroup;

	/**
	 * 開始インデックス
	 */
	int startIndex;

	/**
	 * 現在のインデックス
	 */
	int currentIndex;
	
	/**
	 * Error code of load process
	 */
	int errorCode;

	/**
	 * スライドショービュー
	 */
	SlideShowView slideShowView;
	
	/**
	 * 写真のアダプター
	 */
	SlideShowAdapter adapter;
	
	/**
	 * アイテム取得。1200件単位で読み込み、ブロックの後半に入ったら次のブロックを先読みする
	 */
	Item getItem(int itemIndex) {
		// May return null while the block is loading, so callers must handle a missing item.
		Item item = ItemRepository.getItem(itemGroup, itemIndex);
		if (item == null) {
			loadItemsAt(itemIndex);
		} else if (itemIndex % 1200 > 600) {
			// Rounds up to the next block start: index 700 gives (700 + 600) / 1200 * 1200 = 1200.
			int nextStartIndex = (itemIndex + 600) / 1200 * 1200;
			if (nextStartIndex < itemGroup.getItemCount() && !ItemRepository.isItemLoaded(itemGroup, nextStartIndex)) {
				// Any index inside the next block works because loadItemsAt rounds down: 1800
				// becomes 1200.
				loadItemsAt(nextStartIndex + 600);
			}
		}
		return item;
	}
	
	/**
	 * Setup slide show
	 */
	void setupSlideShow() {
		adapter.setCount(itemGroup.getItemCount());
		// Adding the count keeps the result non-negative: startIndex 0 with 10 items gives offset
		// 9. The group must not be empty, because a modulo by zero throws.
		adapter.setStartOffset((startIndex - 1 + itemGroup.getItemCount()) % itemGroup.getItemCount());
		slideShowView.setSlideShowType(ItemRepository.getAppSettings().getSlideShowType());
		slideShowView.setRepeatType(false);
		slideShowView.setAdapter(adapter);
		slideShowView.setSlideShowViewListener(this);
		slideShowView.setCurrentIndex(0);
	}

	/**
	 * Load image of item
	 */
	void loadImage(Item item) {
		// Requests go out only while the adapter state is 0; in any other state they are skipped.
		if (adapter.getState() == 0) {
			ImageLoader.getInstance().loadImage(item, LayoutUtil.getImageType(item, true), this);
		}
	}

	/**
	 * Has valid image or not
	 */
	boolean hasValidImage(Item item) {
		// A null item counts as having no valid image instead of failing.
		return (item != null)? ItemRepository.isCached(item, LayoutUtil.getImageType(item, true)): false;
	}

	/**
	 * 画像受信通知
	 */
	@Override
	public void onImageLoaded(ImageLoader loader, Item item, int sessionId, int errorCode, BitmapDrawable bitmapDrawable) {
	    // Kept so onDataChanged can retry after error -2; onResume resets it to 0.
	    this.errorCode = errorCode;
		// Error -3 empties the bitmap cache before the image is passed on.
		if (errorCode == -3) {
			ItemRepository.clearCache();
		}
		adapter.setImage(item, bitmapDrawable);
	}

	/**
	 * アイテムグループ取得エラー通知
	 */
	@Override
	public void onItemGroupLoaded(ImageLoader loader, ItemGroup itemGroup, int startIndex, int num, int errorCode) {
		// Error 16 opens group dialog 323. Success (0) and errors -2 and -9 show nothing here; any
		// other code makes the adapter show its load error.
		if (errorCode == 16) {
			DialogHelper.showDialog(323, this);
		} else if (errorCode != 0 && errorCode != -2 && errorCode != -9) {
			adapter.showLoadError();
		}
	}

	/**
	 * Set current index to slide show view
	 */
	@Override
	public void onImageChanged(SlideShowView view) {
		// Stores the slide position; onBackPressed converts it to an item index.
		currentIndex = view.getCurrentIndex();
	}

	/**
	 * Hook connection checked event
	 */
	@Override
	public void onDataChanged(boolean isOnline) {
		// Resetting errorCode to 0 means later online notifications do not retry again until
		// another -2 error arrives.
		if (isOnline && errorCode == -2) {
			DialogHelper.dismissDialog(306, this);
			errorCode = 0;
			adapter.retry();
		}
	}

	/**
	 * Restart application with cleanup caches before restart
	 */
	void restartWithCleanup() {
		startActivity(new Intent(this,  SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("EXTRA_DELETE_DATA", true));
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Load the block of items containing the given index
	 */
	void loadItemsAt(int index) {
		if (adapter.getState() == 0) {
			// Rounds down to the block start, e.g. 1850 becomes 1200, then requests 1200 items
			// from there.
			int startIndex = index / 1200 * 1200;
			ImageLoader.getInstance().loadItems(itemGroup, startIndex, 1200, this);
		}
	}

	/**
	 * Send notify to listener when slide show finished
	 */
	@Override
	public void onSlideShowEnd(SlideShowView view) {
		onBackPressed();
	}

	/**
	 * 戻るボタン押下
	 */
	@Override
	public void onBackPressed() {
		// The guard stops a second result or finish when both the slide-show end and a click
		// arrive.
		if (!isFinishing()) {
			setResult(Activity.RESULT_OK, new Intent().putExtra("EXTRA_ITEM_INDEX", adapter.toItemIndex(currentIndex)));
			finish();
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Perform activity creation
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.item_slide_show);

		itemGroup = ItemRepository.getItemGroup(getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", 13), getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID"));
		startIndex = getIntent().getIntExtra("EXTRA_ITEM_INDEX", 0);
		
		slideShowView = (SlideShowView) findViewById(R.id.root);
		adapter = new SlideShowAdapter(this);
		setupSlideShow();

		if (bundle == null) {
			Analytics.trackEvent(16);
		} else {
			// startIndex is read from the intent again, so the same offset applies and the saved
			// position maps back to the same item.
			currentIndex = bundle.getInt("STATE_KEY_ITEM_INDEX");
			slideShowView.setCurrentIndex(currentIndex);
		}
	}

	/**
	 * Create dialog with given type
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		switch (id) {
			case 306:
			case 318:
			case 322:
				// Connection and load dialogs offer retry or cancel; dialog 323 offers relogin
				// instead.
				return DialogHelper.createDialog(id, this, new SlideShowRetryListener(this), new SlideShowCancelListener(this));
			case 323:
				return DialogHelper.createDialog(id, this, new SlideShowReloginListener(this), new DialogNegativeListener(this));
		}
		return null;
	}

	/**
	 * Perform activity destruction
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the field and detaches the adapter from the view in one step; listeners were
		// already removed in onPause.
		slideShowView.setAdapter(adapter = null);
		ViewUtils.releaseViews(findViewById(R.id.root));
	}

	/**
	 * Perform activity pause
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering before stop keeps loader and session callbacks from reaching a paused
		// activity.
		ImageLoader.getInstance().removeListener(this);
		SessionManager.removeListener(this);
		slideShowView.stop();
	}

	/**
	 * Perform activity resume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Clears any earlier error so a stale -2 cannot trigger a retry after resuming.
		errorCode = 0;
		SessionManager.addListener(this);
	    slideShowView.start(true);
	}

	/**
	 * Save activity value
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These dialogs are dismissed before super saves state, so they are not saved with it and
		// do not come back.
		DialogHelper.dismissDialog(306, this);
		DialogHelper.dismissDialog(322, this);
		DialogHelper.dismissDialog(318, this);
		super.onSaveInstanceState(outState);
		outState.putInt("STATE_KEY_ITEM_INDEX", currentIndex);
	}

	/**
	 * スライドショービュー
	 *
	 * @param view View タッチされたビュー
	 */
	public void onSlideShowClick(View view) {
		onBackPressed();
	}
}
