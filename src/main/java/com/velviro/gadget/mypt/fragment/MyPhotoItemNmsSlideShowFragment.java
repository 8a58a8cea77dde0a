/*
 * Plays only the video items of an album one after another, wrapping from the last item back to
 * the first. If an item has no URL, it is fetched with VideoUrlTask, stored in the DataCache store
 * and on the item, and then set on the VideoView. Playback begins in onPrepared, but only while
 * mShouldStartVideo is true. Completion or a failed URL lookup moves on to the next video, and
 * arriving back at the start index ends the show through onBackPressed. That method reports the
 * current index to the target fragment and pops the back stack. On resume, playback waits for the
 * screen to unlock; on pause, the screen flag is cleared, the lookup is cancelled and the video is
 * stopped.
 */
package com.velviro.gadget.mypt.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;

import app.nis.request.VideoUrlTask;

import app.broadcast.ScreenUnlockReceiver;

import app.model.ApiResult;

import album.model.AlbumList;
import album.model.PhotoItem;

/**
 * スライドショーフラグメント
 */
public class MyPhotoItemNmsSlideShowFragment extends Fragment implements OnBackPressedListener,
        ScreenUnlockReceiver.ScreenUnlockListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** 表示対象とするグループ種別を指定するための引数キー、int型である。 */
    public static final String ARGUMENT_ITEM_GROUP_TYPE = "ARGUMENT_ITEM_GROUP_TYPE";
    /** 表示対象とするグループIDを指定するための引数キー、String型である。 */
    public static final String ARGUMENT_ITEM_GROUP_ID = "ARGUMENT_ITEM_GROUP_ID";
    /** 開始位置とするアイテムインデックス値を指定するための引数キー、int型である。 */
    public static final String ARGUMENT_ITEM_INDEX = "ARGUMENT_ITEM_INDEX";

    /**
     * Saves mCurrentIndex across recreation.
     */
    static final String STATE_KEY_ITEM_INDEX = "STATE_KEY_ITEM_INDEX";

    private AlbumList album;
    /**
     * The loop ends when advancing reaches this index again. It is never changed by saved state.
     */
    private int mStartIndex;
    private int mCurrentIndex;
    private View mProgressView;
    private VideoView mVideoView;
    /**
     * Set true on resume or unlock and false on pause, so a prepare that finishes after pause does
     * not start playback.
     */
    private boolean mShouldStartVideo;
    /**
     * Kept so that onPause can cancel the lookup in flight.
     */
    private VideoUrlTask getVideoUrlLogic;

    private PhotoItem getItem(int index) {
        return album.getItem(index);
    }

    private void getVideoUrl() {
        mVideoView.setVisibility(View.GONE);
        mProgressView.setVisibility(View.VISIBLE);
        // The item is captured for the callback, so the URL is written into the item object that
        // was requested.
        final PhotoItem item = getItem(mCurrentIndex);
        getVideoUrlLogic = new VideoUrlTask(getItem(mCurrentIndex));
        getVideoUrlLogic.setListener(new VideoUrlTask.VideoUrlListener() {
            @Override
            public void onResult(ApiResult.ResultCode resultCode, String videoUrl) {
                if (ApiResult.ResultCode.SUCCESS.equals(resultCode)) {
                    // The URL is stored both in the cache store and on the item. With a non-null
                    // URL, onResumeScreenUnlock skips the lookup the next time.
                    DataCache.getCacheStore().updateItemVideoUrl(item.getItemId(), videoUrl);

                    item.setUrl(videoUrl);
                    startVideo();
                } else {
                    // A failed lookup silently skips to the next video without showing an error.
                    loadNextItem();
                }
            }
        });
        getVideoUrlLogic.execute();
    }

    /**
     * Advances past items whose isVideo() is false, wrapping with modulo. It stops at the first
     * other item, or when it is back at mStartIndex. Example: count 5, start 3, current 4 gives 0,
     * 1, 2, then 3 if none of those are videos. A count of zero makes the modulo throw.
     */
    private void loadNextItem() {
        int itemIndex = mCurrentIndex;
        do {
            // 次のアイテムへ
            itemIndex++;
            // スライドショーのループ動作（最後の次は先頭へ）
            itemIndex = itemIndex % album.getCount();
        } while (itemIndex != mStartIndex && !getItem(itemIndex).isVideo());

        // 一周して開始位置に戻った場合は終了する
        if (itemIndex == mStartIndex) {
            // This only leaves the screen while resumed; otherwise the method returns with
            // mCurrentIndex unchanged.
            onBackPressed();
            return;
        }

        mCurrentIndex = itemIndex;
        getVideoUrl();
    }

    public static MyPhotoItemNmsSlideShowFragment newInstance(Fragment targetFragment,
        int itemGroupType, String itemGroupId, int itemIndex, int requestCode) {
        // 引数の設定
        Bundle args = new Bundle(3);
        args.putInt(ARGUMENT_ITEM_GROUP_TYPE, itemGroupType);
        args.putString(ARGUMENT_ITEM_GROUP_ID, itemGroupId);
        args.putInt(ARGUMENT_ITEM_INDEX, itemIndex);

        // フラグメントへ引数を渡す
        MyPhotoItemNmsSlideShowFragment fragment = new MyPhotoItemNmsSlideShowFragment();
        // The target must implement OnNmsSlideShowListener, because onBackPressed casts it to that
        // type.
        fragment.setTargetFragment(targetFragment, requestCode);
        fragment.setArguments(args);

        return fragment;
    }

    private void startVideo() {
        mVideoView.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.VISIBLE);
        // Preparation is asynchronous. The progress view stays visible until onPrepared hides it.
        mVideoView.setVideoURI(Uri.parse(getItem(mCurrentIndex).getUrl()));
    }

    @Override
    public boolean onBackPressed() {
        // Returning false when not resumed leaves the back press to the caller.
        boolean result = isResumed();

        if (result) {
            // 表示アイテムインデックスを返す
            OnNmsSlideShowListener nmsListener = ((OnNmsSlideShowListener) getTargetFragment());
            if (nmsListener != null) {
                // Passes the index of the item being shown, so the caller can return to that
                // position.
                nmsListener.onNmsSlideShow(getTargetRequestCode(), mCurrentIndex);
            }

            // 前画面に戻る
            getParentFragmentManager().popBackStack();
        }

        return result;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        loadNextItem();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 表示するアルバムの初期処理
        int itemGroupType = getArguments().getInt(
                ARGUMENT_ITEM_GROUP_TYPE, AlbumList.ViewType.Album.ordinal());
        // If no type argument is given, the Album view type is used.
        album = AlbumList.of(AlbumList.ViewType.fromOrdinal(itemGroupType),
                getArguments().getString(ARGUMENT_ITEM_GROUP_ID));
        // 表示開始位置を設定する
        mCurrentIndex = mStartIndex = getArguments().getInt(ARGUMENT_ITEM_INDEX, 0);

        // The saved index replaces only mCurrentIndex. For example, with start 2 and saved 4,
        // playback resumes at 4 and the loop still ends on reaching 2.
        if (savedInstanceState != null) {
            // 画面復帰のとき、復帰アイテム位置へ移動する
            mCurrentIndex = savedInstanceState.getInt(STATE_KEY_ITEM_INDEX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup messageGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_nms_slide_show, messageGroup, false);
        // ビューのクリックは、スライドショー終了にする
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere ends the slideshow.
                onBackPressed();
            }
        });

        mProgressView = view.findViewById(R.id.progress);
        mVideoView = (VideoView) view.findViewById(R.id.video);
        // This fragment handles the prepared, completion and error callbacks itself.
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);

        return view;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The video is stopped if it is playing; otherwise the URI is cleared.
        if (mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
        } else {
            mVideoView.setVideoURI(null);
        }

        // The error dialog targets this fragment with request code 0. The slideshow does not
        // advance after an error.
        MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(
                MessageDialogFragmentInfo.BaseInfo.ERROR_PLAY_MOVIE_FAILED),
                MyPhotoItemNmsSlideShowFragment.this, 0)
                .show(getParentFragmentManager(), null);

        // Returning true tells VideoView that the error was handled, so it does not show its own
        // dialog.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // FLAG_KEEP_SCREEN_ONをクリア
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (getVideoUrlLogic != null) {
            // Cancels any URL lookup still pending.
            getVideoUrlLogic.cancel();
        }

        // Unregisters the unlock listener in case onResume was waiting for an unlock.
        ScreenUnlockReceiver.removeListener(this);

        // Cleared before stopping, so a later onPrepared cannot start playback.
        mShouldStartVideo = false;
        if (mVideoView.isPlaying()) {
            mVideoView.suspend();
        } else {
            mVideoView.setVideoURI(null);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mShouldStartVideo) {
            mVideoView.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.INVISIBLE);
            mVideoView.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // アクションバー非表示
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // FLAG_KEEP_SCREEN_ONをセット
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 画面ロック中はロック解除を待ってから再生する
        if (!ScreenUnlockReceiver.isKeyguardLocked()) {
            onResumeScreenUnlock();
        } else {
            ScreenUnlockReceiver.addListener(this);
        }
    }

    /**
     * Reached from onResume or from onScreenUnlock. It allows playback, then either fetches the
     * URL or starts the video directly.
     */
    void onResumeScreenUnlock() {
        mShouldStartVideo = true;

        PhotoItem item = getItem(mCurrentIndex);
        // URL未取得の場合は取得してから再生する
        if (item.getUrl() == null) {
            getVideoUrl();
        } else {
            startVideo();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the playing index so that onCreate can restore it.
        outState.putInt(STATE_KEY_ITEM_INDEX, mCurrentIndex);
    }

    @Override
    public void onScreenUnlock() {
        // スリープからアンロック解除されたとき
        onResumeScreenUnlock();
    }

    /**
     * Implemented by the target fragment to receive the index the slideshow ended on.
     */
    public interface OnNmsSlideShowListener {
        void onNmsSlideShow(int requestCode, int itemIndex);
    }
}
