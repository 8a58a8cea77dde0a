package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.loader.ItemLoadListener;
import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.data.ItemRepository;
import app.broadcast.ScreenUnlockReceiver;
import app.broadcast.ScreenUnlockReceiver.ScreenUnlockListener;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;

/**
 * NMS写真詳細(ひとり見) 表示用アクティビティ<br>
 */
public class ItemNmsSlideShowActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
	MediaPlayer.OnPreparedListener, ScreenUnlockListener, ItemLoadListener {

	/**
	 * NMS写真のアイテムグループ
	 */
	private ItemGroup itemGroup;

	/**
	 * 再生対象の開始インデックス
	 */
	private int startIndex;

	/**
	 * 現在再生中の写真アイテムインデックス
	 */
	private int currentIndex;

	/**
	 * 再生可能な状態か否か
	 */
	private boolean shouldPlay;

	/**
	 * ビデオビュー
	 */
	private VideoView videoView;

	/**
	 * プログレスビュー
	 */
	private View progressView;

	/*
	 * リスナー設定
	 */
	private void setListeners() {
		// Registered once in onCreate. The same three callbacks handle preparation, advancing and
		// errors for every item in the group.
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
	}
	
	/**
	 * アイテムの取得。なければnull
	 * @param index インデックス
	 * @return Item
	 */
	private Item getItem(int index) {
		return ItemRepository.getItem(itemGroup, index);
	}

	/*
	 * アイテム読み込み
	 */
	private void loadItem() {
		// Hides the video and shows progress while the item data is fetched; onItemLoaded then
		// calls playVideo for the same currentIndex.
		videoView.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		// This activity is passed as the load listener, and onPause unregisters it from the
		// loader.
		ImageLoader.getInstance().requestItem(getItem(currentIndex), this);
	}

	/*
	 * ビデオ再生開始
	 */
	private void playVideo() {
		// Progress stays visible until onPrepared hides it. setVideoURI only begins preparation;
		// playback starts in onPrepared, and only while shouldPlay is set.
		videoView.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.VISIBLE);
		videoView.setVideoURI(getItem(currentIndex).getVideoUri());
	}
	
	/*
	 * ビデオ再生開始。動画URIが未取得ならアイテムを読み込む
	 */
	void startPlayback() {
		// Set before loading or preparing, because onPrepared arrives later and checks this flag.
		// onPause clears it, so a preparation that finishes after pausing does not start the
		// video.
		shouldPlay = true;
		// A null video URI means the item data has not been fetched yet. Fetch it first;
		// onItemLoaded then plays it.
		if (getItem(currentIndex).getVideoUri() == null) {
			loadItem();
		} else {
			playVideo();
		}
	}

	/**
	 * @see app.broadcast.ScreenUnlockReceiver.ScreenUnlockListener#onScreenUnlock()
	 */
	@Override
	public void onScreenUnlock() {
		// Deferred start: onResume registers for this callback when the resume tracker reports
		// pending work.
		startPlayback();
	}

	/**
	 * @see com.velviro.gadget.mypt.loader.ItemLoadListener#onItemLoaded(com.velviro.gadget.mypt.loader.ImageLoader, com.velviro.gadget.mypt.model.item.Item,
				int)
	 */
	@Override
	public void onItemLoaded(ImageLoader instance, Item item, int type) {
		// The item and type arguments are not used; the item at currentIndex is played.
		playVideo();
	}

	/**
	 * 戻るボタン押下
	 */
	@Override
	public void onBackPressed() {
		// Completion, a tap and the back key all end here. The guard keeps the result from being
		// set and finish from running more than once.
		if (!isFinishing()) {
			// Returns the index reached so the caller can show that item.
			setResult(RESULT_OK, new Intent().putExtra("EXTRA_ITEM_INDEX", currentIndex));
			finish();
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Called when the end of a media source is reached during playback.
	 * 次の再生対象アイテムへ進み、開始インデックスまで一巡したら終了する。
	 *
	 * @param mp the MediaPlayer that reached the end of the file
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Steps forward cyclically, skipping unplayable items, until it finds a playable one or
		// comes back to startIndex. Example: 5 items, startIndex 3, currentIndex 4, items 0 to 2
		// unplayable: i goes 0, 1, 2, 3 and the show ends. The group must hold at least one item;
		// % by a zero count throws ArithmeticException.
		int i = currentIndex;
		do {
			++i;
			i %= itemGroup.getItemCount();
		} while (i != startIndex && getItem(i).isUnplayable());

		// Back at the first item shown, so every playable item has played once and the show closes
		// as if back were pressed.
		if (i == startIndex) {
			onBackPressed();
		} else {
			currentIndex = i;
			loadItem();
		}
	}

	/**
	 * Called when the activity is starting. This is where most initialization should go: calling setContentView(int) to inflate the activity's UI, using
	 * findViewById(int) to programmatically interact with widgets in the UI, calling managedQuery(Uri, String[], String, String[], String) to retrieve
	 * cursors for data being displayed, etc.
	 * You can call finish() from within this function, in which case onDestroy() will be immediately called without any of the rest of the activity
	 * lifecycle (onStart(), onResume(), onPause(), etc) executing.
	 * <br><b>Derived classes must call through to the super class's implementation of this method. If they do not, an exception will be thrown.</b>
	 *
	 * @param savedInstanceState we have previously been shut down, then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
	 *                           <b><i>Otherwise it is null.</i></b>
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the display on while videos play.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.item_nms_slide_show);

		// Group type 13 is used when the extra is absent.
		itemGroup = ItemRepository.getItemGroup(getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", 13), getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID"));
		videoView = (VideoView) findViewById(R.id.video);
		progressView = findViewById(R.id.progress);

		// startIndex comes only from the intent and is never restored, so a recreated activity
		// still ends its lap at the originally requested item.
		startIndex = getIntent().getIntExtra("EXTRA_ITEM_INDEX", 0);
		currentIndex = startIndex;
		setListeners();

		// The event is tracked only on first creation, not on recreation.
		if (savedInstanceState == null) {
			Analytics.trackEvent(16);
		} else {
			// Only the playing position is restored; startPlayback in onResume resumes from it.
			currentIndex = savedInstanceState.getInt("STATE_KEY_ITEM_INDEX");
		}
	}

	/**
	 * Create a Dialog with the specified id.
	 * This function will be called the first time your dialog is to be shown, to create it.
	 * If you use the AlertDialog.Builder class to construct your dialog, don't call show() on the dialog. showDialog(int) takes care of that for
	 * you.
	 *
	 * @param id Requests the dialog id to be created.
	 * @return Return the Dialog that was created, or null for an unknown id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 310:
				return DialogHelper.createDialog(id, this, new ItemNmsDialogListener(this));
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
	 * Called to indicate that an error occurred while playing media.
	 *
	 * @param mediaPlayer the MediaPlayer the error pertains to
	 * @param what        the type of error that has occurred
	 * @param extra       the extra code specific to the error. Typically implementation dependant.
	 * @return True if the method handled the error, false if it didn't. Returning false will cause the OnCompletionListener to be called.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
	    // Returning true marks the error as handled, so onCompletion is not called and the show
	    // does not advance. The video is stopped if it is playing; otherwise its URI is cleared.
	    if (videoView.isPlaying()) {
	        videoView.stopPlayback();
	    } else {
		videoView.setVideoURI(null);
	    }

		DialogHelper.showDialog(310, this);
		return true;
	}

	/**
	 * Called as part of the activity lifecycle when an activity is going into the background, but has not (yet) been killed. The counterpart to onResume().
	 * When activity B is launched in front of activity A, this callback will be invoked on A. B will not be created until A's onPause() returns, so be
	 * sure to not do anything lengthy here.
	 * This callback is mostly used for saving any persistent state the activity is editing, to present a "edit in place" model to the user and making sure
	 * nothing is lost if there are not enough resources to start the new activity without first killing this one. This is also a good place to do things
	 * like stop animations and other things that consume a noticeable mount of CPU in order to make the switch to the next activity as fast as possible.
	 * In situations where the system needs more memory it may kill paused processes to reclaim resources. Because of this, you should be sure that all of
	 * your state is saved by the time you return from this function.
	 * Derived classes must call through to the super class's implementation of this method. If they do not, an exception will be thrown.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The cast selects the ContentListener overload of removeListener.
		ImageLoader.getInstance().removeListener(this);
		// Undoes the registration that onResume makes when resume work is pending.
		ScreenUnlockReceiver.removeListener(this);
		// Cleared before touching the video, so an onPrepared arriving afterwards does not start
		// playback.
		shouldPlay = false;
	    // A playing video is suspended; otherwise the URI is cleared. onResume calls
	    // startPlayback, which sets the URI again.
	    if (videoView.isPlaying()) {
	        videoView.suspend();
	    } else {
		videoView.setVideoURI(null);
	    }
	}

	/**
	 * Called to indicate that the media file has been buffered, which means it is ready to start playback.
	 * It's a way for you to listen for when it is OK to call start().
	 * If using MediaController s with your MediaPlayer you should call setEnabled(boolean) here.
	 *
	 * @param mediaPlayer the MediaPlayer that is ready for playback
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Preparation can finish after onPause; only start while playback is still wanted.
		if (shouldPlay) {
			videoView.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.INVISIBLE);

			videoView.start();
		}
	}

	/**
	 * Called after onRestoreInstanceState(Bundle), onRestart(), or onPause(), for your activity to start interacting with the user. This is a good place to
	 * begin animations, open exclusive-access devices (such as the camera), etc.
	 * Derived classes must call through to the super class's implementation of this method. If they do not, an exception will be thrown.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// While the tracker reports pending work, startPlayback waits for onScreenUnlock.
		if (!ScreenUnlockReceiver.isKeyguardLocked()) {
			startPlayback();
		} else {
			ScreenUnlockReceiver.addListener((ScreenUnlockListener) this);
		}
	}

	/**
	 * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle)
	 * (the Bundle populated by this method will be passed to both). This method is called before an activity may be killed so that when it comes back some
	 * time in the future it can restore its state. For example, if activity B is launched in front of activity A, and at some point activity A is killed
	 * to reclaim resources, activity A will have a chance to save the current state of its user interface via this method so that when the user returns
	 * to activity A, the state of the user interface can be restored via onCreate(Bundle) or onRestoreInstanceState(Bundle).
	 * <br>Note that savedInstanceState will be null if there is no previous saved state (in particular during the initial invocation of this activity),
	 * so these state changes should be encapsulated accordingly.
	 * <br><b>Derived classes must call through to the super class's implementation of this method. If they do not, an exception will be thrown.</b>
	 *
	 * @param outState Bundle in which to place your saved state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only currentIndex is saved; onCreate reads it back under the same key.
		outState.putInt("STATE_KEY_ITEM_INDEX", currentIndex);
	}

	/**
	 * スライドショービュー
	 *
	 * @param view View タッチされたビュー
	 */
	public void onSlideShowClick(View view) {
		// A tap anywhere on the show closes it.
		onBackPressed();
	}
}
