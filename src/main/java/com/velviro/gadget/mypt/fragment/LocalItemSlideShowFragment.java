/*
 * Shows the items of one cached media group as a full-screen slide show that begins at a chosen
 * item and runs once around the group. The slide show view asks the inner adapter for images by
 * position. The adapter turns each position into a group index, reads items from DataCache and
 * starts page and image requests through RequestDispatcher. Its callbacks store the returned
 * drawables and notify the view to ask again. Error codes from those callbacks decide which
 * message dialog appears. On back, a tap or the end of the show, the fragment reports the group
 * index it reached to its target fragment and pops itself off the back stack.
 */
package com.velviro.gadget.mypt.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.view.SlideShowView;

import app.broadcast.ConnectivityReceiver;

import api.nis.RequestDispatcher;

import app.util2.LayoutUtil;

import app.model2.MediaItem;
import app.model2.MediaObject;

public class LocalItemSlideShowFragment extends Fragment implements OnBackPressedListener,
        MessageDialogFragment.OnDialogResultListener, RequestDispatcher.ItemsListener,
        RequestDispatcher.ItemImageListener, ConnectivityReceiver.NetworkStateListener,
        SlideShowView.OnSlideShowListener {

    /**
     * Request code for the relogin dialog, so that onDialogResult can tell a confirmed relogin
     * apart from the other dialogs, which use 0.
     */
    private static final int REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN = 1;

    public static final String ARGUMENT_ITEM_GROUP_TYPE = "ARGUMENT_ITEM_GROUP_TYPE";
    public static final String ARGUMENT_ITEM_GROUP_ID = "ARGUMENT_ITEM_GROUP_ID";
    public static final String ARGUMENT_ITEM_INDEX = "ARGUMENT_ITEM_INDEX";
    public static final String ARGUMENT_SLIDE_SHOW_TYPE = "ARGUMENT_SLIDE_SHOW_TYPE";

    /**
     * Saves mCurrentIndex, which is a slide show position counted from the start item and not a
     * group index.
     */
    static final String STATE_KEY_ITEM_INDEX = "STATE_KEY_ITEM_INDEX";

    private MediaObject mGroup;
    /**
     * The group index shown at slide show position 0; onCreateView and onBackPressed both offset
     * positions by it.
     */
    private int mStartIndex;
    private ItemSlideShowAdapter mAdapter;
    private SlideShowView mSlideShowView;
    /**
     * Result code of the last image request, set in onGetItemImageEnd and reset to 0 in onResume
     * and after a reconnect; the adapter's getErrorCode reduces it.
     */
    private int mErrorCode;
    /**
     * Position in the slide show view, restored from saved state and kept up to date by
     * onImageChanged; inside the adapter a field of the same name shadows it and holds a group
     * index instead.
     */
    private int mCurrentIndex = 0;

    /**
     * The target fragment must implement OnSlideShowListener, because onBackPressed casts it and
     * passes requestCode back to it.
     */
    public static LocalItemSlideShowFragment newInstance(Fragment targetFragment, int groupType,
                                                         String groupId, int startIndex,
                                                         int slideShowType, int requestCode) {
        // 引数を設定
        Bundle args = new Bundle(4);
        args.putInt(ARGUMENT_ITEM_GROUP_TYPE, groupType);
        args.putString(ARGUMENT_ITEM_GROUP_ID, groupId);
        args.putInt(ARGUMENT_ITEM_INDEX, startIndex);
        args.putInt(ARGUMENT_SLIDE_SHOW_TYPE, slideShowType);

        LocalItemSlideShowFragment fragment = new LocalItemSlideShowFragment();
        fragment.setTargetFragment(targetFragment, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only -2, -9, 16 and 108 produce a dialog; 0 and any other code, including the -3 passed from
     * getImage, show nothing.
     */
    private void showErrorDialog(int errorCode) {
        FragmentManager fragmentManager = getParentFragmentManager();
        DialogFragment dialogFragment = null;
        switch (errorCode) {
            case 0:
                // エラーなし
                break;

            case -2:
                dialogFragment = MessageDialogFragment.newInstance(
                        new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OFFLINE), this,
                        0);
                break;

            case -9:
                dialogFragment = MessageDialogFragment.newInstance(
                        new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_MAINTENANCE_MODE), this,
                        0);
                break;

            // These two codes use the relogin request code, so that confirming the dialog logs the
            // user out in onDialogResult.
            case 16:
            case 108:
                // ログイン画面へ
                dialogFragment = MessageDialogFragment.newInstance(
                        new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_AUTH_RELOGIN), this,
                        REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN);
                break;

            default:
                break;
        }

        if (dialogFragment != null) {
            dialogFragment.show(fragmentManager, null);
        }
    }

    /**
     * 画像を読み込む
     *
     * @param item メディアアイテム
     */
    void getImageAsync(MediaItem item) {
        // No image is requested while the adapter reports an offline, maintenance or cache-cleared
        // state.
        int errorCode = mAdapter.getErrorCode();
        if (errorCode == 0) {
            int imageType = LayoutUtil.getLocalImageType(item, true);
            RequestDispatcher.getInstance().getItemImage(item, imageType, this);
        }
    }

    /**
     * メディアアイテムを取得する
     *
     * @param index インデックス
     * @return メディアアイテム
     */
    MediaItem getItem(int index) {
        // Returns the cached item and, when needed, asks for a page of 1200 items; an index in the
        // first half of its page (e.g. 300, or exactly 600) needs nothing more.
        MediaItem item = DataCache.loadItemAt(mGroup, index);
        if (item != null) {
            if (index % 1200 <= 600) {
                // 前半
                return item;
            } else {
                // 後半
                index = (index + 600) / 1200 * 1200;
                // With a group width of 1000, page 1200 is past the end, so nothing is fetched;
                // the same holds if that page is already cached.
                if (index >= mGroup.getWidthValue() || DataCache.hasItemAt(mGroup, index)) {
                    // なし, データあり
                    return item;
                } else {
                    // あり, データなし
                    index = index + 600;
                }
            }
        }

        // Reached for a missing item (which fetches its own page) or for a prefetch; the returned
        // item may be null.
        getItems(index);
        return item;
    }

    /**
     * メディアアイテムリストを取得する
     *
     * @param index インデックス
     */
    void getItems(int index) {
        int errorCode = mAdapter.getErrorCode();
        if (errorCode == 0) {
            // Rounds down to the page start, e.g. 1800 becomes 1200, and asks for 1200 items from
            // there.
            RequestDispatcher.getInstance().getItems(mGroup, index / 1200 * 1200, 1200, this);
        }
    }

    /**
     * メディアアイテムの画像があるか
     *
     * @param item メディアアイテム
     * @return true：存在
     */
    boolean hasImage(MediaItem item) {
        // A null item counts as having no cached thumbnail; getImage uses this to decide whether
        // to show the offline or maintenance dialog.
        boolean result = false;
        if (item != null) {
            int imageType = LayoutUtil.getLocalImageType(item, true);
            result = DataCache.isThumbCached(item, imageType);
        }
        return result;
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;
        // Acts only while resumed and otherwise returns false.
        if (isResumed()) {
            Fragment targetFragment = getTargetFragment();
            if (targetFragment != null) {
                OnSlideShowListener listener = (OnSlideShowListener) targetFragment;
                // Turns the position back into a group index, e.g. start 8, position 5 and width
                // 10 give (8+5)%10 = 3.
                listener.onSlideShow(getTargetRequestCode(),
                        (mStartIndex + mCurrentIndex) % mGroup.getWidthValue());
            }

            getParentFragmentManager().popBackStack();
            result = true;
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Detaching and reattaching rebuilds the view for the new configuration while this
        // instance keeps mCurrentIndex, which onCreateView then restores; commitAllowingStateLoss
        // lets the commit go through even after state has been saved.
        super.onConfigurationChanged(newConfig);

        // 再作成
        getParentFragmentManager()
                .beginTransaction()
                .detach(this)
                .attach(this)
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int groupType = getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE, 65548);
        String groupId = getArguments().getString(ARGUMENT_ITEM_GROUP_ID);
        // The group must be in DataCache, since its width sets the slide count and all index
        // arithmetic.
        mGroup = DataCache.loadList(groupType, groupId);

        mStartIndex = getArguments().getInt(ARGUMENT_ITEM_INDEX, 0);

        if (savedInstanceState != null) {
            mCurrentIndex = savedInstanceState.getInt(STATE_KEY_ITEM_INDEX);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_item_slide_show, container, false);

        // 全画面を覆う領域をクリックすることでBackKeyによる閉じる処理と同等とする
        View clickView = root;
        // A tap anywhere on the screen closes the show the same way back does.
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mAdapter = new ItemSlideShowAdapter();
        mAdapter.setCount(mGroup.getWidthValue());
        // The end index is the group index just before the start, e.g. start 3 and width 10 give
        // 2, so that convertIndex(0) = (2+1+0)%10 = 3 is the start item; setCount must come first
        // because the modulo uses mCount.
        mAdapter.setEndIndex((mStartIndex - 1 + mGroup.getWidthValue()) % mGroup.getWidthValue());

        mSlideShowView = (SlideShowView) root;
        mSlideShowView.setSlideShowType(getArguments().getInt(ARGUMENT_SLIDE_SHOW_TYPE));
        mSlideShowView.setRepeatType(false);
        mSlideShowView.setAdapter(mAdapter);
        mSlideShowView.setSlideShowViewListener(this);
        // Resumes at the saved position after recreation or a configuration change.
        mSlideShowView.setCurrentIndex(mCurrentIndex);
        return root;
    }

    @Override
    public void onDialogResult(MessageDialogFragment dialog, int requestCode, int resultCode,
                               Bundle args) {
        // Only result code 0 is handled, and of the request codes only the relogin one triggers
        // logout.
        if (resultCode == 0) {
            FragmentActivity activity;
            switch (requestCode) {
                case 0:
                    break;

                case REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN:
                    activity = getActivity();
                    FragmentUtil.logout(activity);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onGetItemImageEnd(RequestDispatcher dispatcher, MediaItem item, int commandId,
                                  int resultCode, BitmapDrawable image) {
        mErrorCode = resultCode;
        if (resultCode == -3) {
            // A -3 result empties DataCache; getImage then reports the -3 state through
            // getErrorCode.
            DataCache.clearCache();
        }
        mAdapter.onGetItemImageEnd(item, image);
    }

    @Override
    public void onGetItemsEnd(RequestDispatcher dispatcher, MediaObject group, int index,
                              int count, int resultCode) {
        // Offline and maintenance results are dropped without notifying, 16 and 108 show the
        // relogin dialog, and any other result makes the view ask for images again.
        switch (resultCode) {
            case -2: {
                break;
            }

            case -9: {
                break;
            }

            case 16:
            case 108: {
                showErrorDialog(resultCode);
                break;
            }

            default: {
                mAdapter.onGetItemsEnd();
                break;
            }
        }
    }

    @Override
    public void onImageChanged(SlideShowView view) {
        mCurrentIndex = view.getCurrentIndex();
    }

    @Override
    public void onNetworkStateChanged(boolean isConnect) {
        if (isConnect) {
            // Only an offline failure is acted on: the dialog appears, the error is cleared and
            // the view re-requests images so the loads are retried.
            if (mErrorCode == -2) {
                showErrorDialog(mErrorCode);

                // エラー状態を初期化
                mErrorCode = 0;
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The keep-screen-on flag is cleared only while the fragment is still attached; the
        // listeners are removed and the show is cancelled either way.
        if (isDetached() == false) {
            // スクリーンロックを抑止解除
            Activity activity = getActivity();
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // リスナを削除
        RequestDispatcher.getInstance().removeListener(this);
        ConnectivityReceiver.removeListener(this);

        mSlideShowView.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        // Requires an AppCompatActivity that has a support action bar; the bar is hidden for full
        // screen, and the window stays lit until onPause.
        ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
        supportActionBar.hide();

        // スクリーンロックを抑止
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mErrorCode = 0;

        // リスナを追加
        ConnectivityReceiver.addListener(this);

        mSlideShowView.start(true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the slide show position, which onCreate reads back.
        outState.putInt(STATE_KEY_ITEM_INDEX, mCurrentIndex);
    }

    @Override
    public void onSlideShowEnd(SlideShowView view) {
        // Reaching the end of the show acts like back, so the target fragment still gets the final
        // index.
        onBackPressed();
    }

    /**
     * スライドショー画面のイメージのデータアダプタ
     */
    private class ItemSlideShowAdapter implements SlideShowView.ImageAdapter {
        /**
         * The slide show view registers here through registObserver; notifyChanged makes it call
         * getImage again.
         */
        private DataSetObservable mObservable = new DataSetObservable();

        /**
         * Group indices of the shown image and the prefetched one, or -1 when neither has been
         * chosen yet.
         */
        private int mCurrentIndex = -1;
        private int mNextIndex = -1;

        private int mCount;
        /**
         * mEndIndex is the group index of the last slide; mReadNextEndIndex is the start index,
         * where prefetching stops after a full round.
         */
        private int mEndIndex;
        private int mReadNextEndIndex;

        private BitmapDrawable mCurrentDrawable;
        private BitmapDrawable mNextDrawable;

        public ItemSlideShowAdapter() {
        }

        private int getErrorCode() {
            int errorCode;
            // Reduces mErrorCode to -3, -2, -9 or 0; any other code, such as 16, counts as 0 here.
            if (mErrorCode == -3) {
                // キャッシュクリア
                errorCode = -3;
            } else if (mErrorCode == -2) {
                // オフライン
                errorCode = -2;
            } else if (mErrorCode == -9) {
                // サーバ停止
                errorCode = -9;
            } else {
                // エラーなし
                errorCode = 0;
            }
            return errorCode;
        }

        /**
         * 次のイメージを読み出す
         */
        private void readNextImage() {
            // Moves forward from the current group index with wraparound, skipping indices whose
            // item is not cached, and stops at mEndIndex at the latest; each probe goes through
            // getItem, which may request pages.
            int index = mCurrentIndex;
            do {
                index++;
                index %= mCount;
            } while (index != mEndIndex && skipImageForConvertedIndex(index));

            // On the last slide the step lands on the start index, e.g. start 3, count 10 and
            // current 2 give 3, so nothing is prefetched.
            if (index != mReadNextEndIndex) {
                mNextIndex = index;
                // Clears the old prefetched image first, so that a drawable belonging to a
                // different index is never promoted.
                setNextDrawable(null);
                MediaItem item = getItem(index);
                if (item != null) {
                    getImageAsync(item);
                }
            }
        }

        private void setCurrentDrawable(BitmapDrawable drawable) {
            mCurrentDrawable = drawable;
        }

        private void setNextDrawable(BitmapDrawable drawable) {
            mNextDrawable = drawable;
        }

        private boolean skipImageForConvertedIndex(int index) {
            MediaItem item = getItem(index);
            return (item == null);
        }

        @Override
        public void registObserver(DataSetObserver observer) {
            mObservable.registerObserver(observer);
        }

        @Override
        public void unregistObserver(DataSetObserver observer) {
            mObservable.unregisterObserver(observer);
        }

        @Override
        public boolean skipImage(int index) {
            // The view is told to skip nothing; readNextImage does the skipping for prefetch only.
            return false;
        }

        public int convertIndex(int index) {
            // Maps a view position to a group index, e.g. end 2 and count 10 map position 9 to
            // (2+1+9)%10 = 2, the last slide.
            return (mEndIndex + 1 + index) % mCount;
        }

        @Override
        public int getImageCount() {
            return mCount;
        }

        @Override
        public BitmapDrawable getImage(int index) {
            BitmapDrawable drawable = null;
            MediaItem item = null;
            boolean readNext = false;
            int errorCode;

            int convertedIndex = convertIndex(index);
            // When the view advances to the prefetched index, the prefetched drawable becomes
            // current; any other jump drops the current drawable so that it is loaded afresh.
            if (convertedIndex != mCurrentIndex) {
                if (convertedIndex == mNextIndex) {
                    // 次の画像と一致
                    mCurrentIndex = mNextIndex;
                    setCurrentDrawable(mNextDrawable);
                } else {
                    // 不一致
                    mCurrentIndex = convertedIndex;
                    setCurrentDrawable(null);
                }
            }

            drawable = mCurrentDrawable;
            if (drawable != null) {
                // イメージあり
                readNext = true;
            } else {
                // イメージなし
                item = getItem(mCurrentIndex);
                // With no cached item, neither image nor prefetch is requested; getItem has
                // already asked for the page, and onGetItemsEnd will notify so that this runs
                // again.
                if (item != null) {
                    getImageAsync(item);
                    readNext = true;
                }
            }

            if (readNext) {
                // 次のイメージを読む
                readNextImage();
            }

            errorCode = getErrorCode();
            // A dialog is attempted only when nothing can be shown: offline or maintenance with no
            // cached thumbnail, or a cleared cache.
            if ((drawable == null) && ((((errorCode == -2)
                    || (errorCode == -9))
                    && (hasImage(item) == false))
                    || (errorCode == -3))) {
                showErrorDialog(errorCode);
            }

            // May return null; the view is notified again once the image request completes.
            return drawable;
        }

        public void notifyDataSetChanged() {
            mObservable.notifyChanged();
        }

        public void onGetItemImageEnd(MediaItem item, BitmapDrawable image) {
            // A result is kept only if it matches the current item or else the next one; results
            // for other items are dropped without notifying the view.
            if (item.equals(getItem(mCurrentIndex))) {
                // 現在の画像と一致
                setCurrentDrawable(image);
            } else if (item.equals(getItem(mNextIndex))) {
                // 次の画像と一致
                setNextDrawable(image);
            } else {
                return;
            }
            mObservable.notifyChanged();
        }

        public void onGetItemsEnd() {
            mObservable.notifyChanged();
        }

        public void setCount(int count) {
            mCount = count;
        }

        public void setEndIndex(int endIndex) {
            mEndIndex = endIndex;
            // Resets both cached slots, so the first getImage call loads from scratch; the modulo
            // requires setCount to have been called before.
            mReadNextEndIndex = (mEndIndex + 1) % mCount;
            mCurrentIndex = -1;
            mNextIndex = -1;
            setCurrentDrawable(null);
            setNextDrawable(null);
        }
    }

    public interface OnSlideShowListener {
        /**
         * Receives the group index reached, not the slide show position.
         */
        void onSlideShow(int requestCode, int index);
    }
}
