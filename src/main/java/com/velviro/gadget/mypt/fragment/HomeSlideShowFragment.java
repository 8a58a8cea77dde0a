/*
 * Drives the home screen slide show: it finds which album to show, loads its items in blocks of
 * 1200 and their images one at a time, and feeds them in shuffled order to a SlideShowView through
 * the inner adapter. start() takes the group from the cache or asks the dispatcher for the album
 * id. Each dispatcher callback then either makes the next request or calls setupIndexer, which
 * rebuilds the shuffle and rewinds the view. The adapter holds a current and a next image so the
 * next slide is fetched while one is shown. Errors raise at most one dialog at a time, and the
 * parent fragment hears at most one onStart or onStop per cycle.
 */
package com.velviro.gadget.mypt.fragment;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.HomeActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.view.SlideShowView;

import app.broadcast.ConnectivityReceiver;

import api.nis.RequestDispatcher;

import app.util2.LayoutUtil;
import app.util2.ShuffledIndex;

import app.model2.MediaItem;
import app.model2.MediaObject;

/**
 * @desc   ホーム画面スライドショーフラグメント
 */
public class HomeSlideShowFragment extends Fragment implements
        ConnectivityReceiver.NetworkStateListener,
        MessageDialogFragment.OnDialogResultListener,
        RequestDispatcher.HomeSlideShowAlbumIdListener,
        RequestDispatcher.ItemGroupInfoListener,
        RequestDispatcher.ItemsListener,
        RequestDispatcher.ItemImageListener {
    /**
     * Request code checked in onDialogResult; a result of 0 for it clears the cached stores.
     */
    private static final int REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN = 1;
    /**
     * Bundle key that carries mIsDialogShown across recreation so a dialog is not shown twice.
     */
    private static final String STATE_IS_DIALOG_SHOWN = "STATE_IS_DIALOG_SHOWN";

    private HomeSlideShowViewAdapter mAdapter;
    private SlideShowView mSlideShowView;
    private MediaObject mGroup;
    /**
     * Maps slide positions to item positions. It is null until setupIndexer runs, and
     * getItemGroupInfo clears it, which makes the adapter report one empty slide.
     */
    private ShuffledIndex mIndexer;
    /**
     * Result of the latest dispatcher callback; onNetworkStateChanged retries only when it is -2.
     */
    private int mErrorCode;
    /**
     * mStarted limits error dialogs to a running show. mIsFirst lets only one of onStart or onStop
     * reach the parent per cycle. mIsDialogShown blocks a second dialog.
     */
    private boolean mStarted, mIsFirst, mIsDialogShown;

    /**
     * Must be implemented by the parent fragment, because invokeOnStart and invokeOnStop cast
     * getParentFragment() to it.
     */
    public interface Listener {
        void onStart(HomeSlideShowFragment fragment);
        void onStop(HomeSlideShowFragment fragment);
    }

    private void getHomeSlideShowAlbumId() {
        // The stored home slide show setting is sent as the key; the answer arrives in
        // onGetHomeSlideShowAlbumIdEnd.
        String userKey = DataCache.getAppSettings().getHomeSlideShowAlbumId();
        RequestDispatcher.getInstance().getHomeSlideShowAlbumId(userKey, this);
    }

    private void getImageAsync(MediaItem item) {
        int imageType = LayoutUtil.getLocalImageType(item, true);
        RequestDispatcher.getInstance().getItemImage(item, imageType, this);
    }

    /**
     * Returns the cached item for a slide position, mapped through the indexer. While that item is
     * not loaded it returns null and requests the 1200-item block that holds it.
     */
    private MediaItem getItem(int index) {
        MediaItem item;
        if (mGroup != null && mIndexer != null) {
            int i = mIndexer.getIndexAt(index);
            item = DataCache.loadItemAt(mGroup, i);
            if (item != null) {
                // Past the middle of a block the next block is prefetched. For index 1900, 1900 %
                // 1200 is 700, which is above 600, and next is (1900 + 600) / 1200 * 1200 = 2400.
                i = index % 1200;
                if (i > 600) {
                    // 次のブロックを先読みする
                    int next = (index + 600) / 1200 * 1200;
                    // Nothing is prefetched when next is at or beyond the last slide.
                    if (next < mIndexer.getSize() - 1) {
                        i = mIndexer.getIndexAt(next);
                        // The block is requested by its mapped item position, which getItems
                        // rounds down to a multiple of 1200.
                        if (!DataCache.hasItemAt(mGroup, i))
                            getItems(mGroup, i);
                    }
                }
            } else
                getItems(mGroup, i);
        } else
            item = null;
        return item;
    }

    private void getItemGroupInfo() {
        // Clearing the indexer makes the adapter show nothing until the group info callback builds
        // a new one.
        mIndexer = null;
        RequestDispatcher.getInstance().getItemGroupInfo(null, mGroup, this);
    }

    private void getItems(MediaObject group, int index) {
        // The block start is the index rounded down to a multiple of 1200, so 1750 requests items
        // 1200 to 2399.
        RequestDispatcher.getInstance().getItems(group, index / 1200 * 1200, 1200, this);
    }

    /**
     * スライドショーに表示するアイテムグループを取得する。
     * @return スライドショーに表示するアイテムグループ
     */
    private MediaObject getSlideShowItemGroup () {
        // When no login is needed, the kept group is reused only if it matches the configured
        // album and its cached list is either not deleted or has a nonzero width value. Any other
        // case returns null, and start() then asks for the album id again.
        if (!FragmentUtil.shouldLogin()) {
            if (mGroup == null)
                return null;

            String userId = DataCache.getAppSettings().getHomeSlideShowAlbumId();
            if (!mGroup.getKey().equals(userId))
                return null;

            // Groups flagged other than 65539 come from the named list cache, and groups flagged
            // 65539 come from the all-items cache.
            if (mGroup.getFlags() != 65539) {
                MediaObject managedItemGroup = DataCache.getNamedList(userId);
                if (managedItemGroup != null && (!managedItemGroup.isDeleted() ||
                        managedItemGroup.getWidthValue() != 0))
                    return managedItemGroup;
                return null;
            }

            // If the all-items list is deleted and empty, control falls through to the local
            // album.
            MediaObject managedItemGroup = DataCache.getAllItems();
            if (!managedItemGroup.isDeleted() || managedItemGroup.getWidthValue() != 0)
                return managedItemGroup;
        }

        /* ローカルのアルバムを取得する */
        MediaObject group = DataCache.getLocalAllItems();
        group.refresh();
        return group;
    }

    private void invokeOnStart() {
        // mIsFirst is shared with invokeOnStop, so whichever runs first clears it. The other stays
        // silent until start() or a reconnect sets it again.
        if (mIsFirst) {
            mIsFirst = false;
            ((Listener) getParentFragment()).onStart(HomeSlideShowFragment.this);
        }
    }

    private void invokeOnStop() {
        if (mIsFirst) {
            mIsFirst = false;
            ((Listener) getParentFragment()).onStop(HomeSlideShowFragment.this);
        }
    }

    public static HomeSlideShowFragment newInstance() {
        return new HomeSlideShowFragment();
    }

    /**
     * Touches mSlideShowView, so it needs onCreateView to have run first. The shuffle covers
     * getWidthValue() positions with a block size of 1200.
     */
    private void setupIndexer() {
        mIndexer = new ShuffledIndex(mGroup.getWidthValue(), 1200);
        mIndexer.shuffle();
        // The adapter is reset before the rewind so no image from the old order shows at position
        // 0.
        mAdapter.reset();
        mSlideShowView.setCurrentIndex(0);
        mAdapter.notifyChanged();
    }

    private void showErrorDialog(int errCode) {
        // mIsDialogShown stays true until onDialogResult, so later errors are dropped while a
        // dialog is open.
        if (mIsDialogShown)
            return;

        MessageDialogFragmentInfo msgDialogInfo;
        switch (errCode) {
            // These codes hand off to the activity's relogin dialog and return without setting
            // mIsDialogShown.
            case 16:
            case 108:
                ((HomeActivity) getActivity()).showReloginDialog();
                return;

            case -9:
                msgDialogInfo = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_MAINTENANCE_MODE);
                break;

            case -2:
                msgDialogInfo = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OFFLINE);
                break;

            default:
                // Any other code shows the network error when there is no group or the group has
                // the service flag, and the local error otherwise.
                msgDialogInfo = new MessageDialogFragmentInfo(
                        (mGroup == null || mGroup.hasServiceFlag()) ? MessageDialogFragmentInfo.BaseInfo.ERROR_NETWORK :
                                MessageDialogFragmentInfo.BaseInfo.ERROR_LOCAL);
                break;
        }
        MessageDialogFragment.newInstance(msgDialogInfo, HomeSlideShowFragment.this, 0)
                .show(getParentFragmentManager(),null);
        mIsDialogShown = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // アダプターを初期化
        mAdapter = new HomeSlideShowViewAdapter();

        // フィールドを初期化
        mErrorCode = 0;

        // ダイアログが表示されていたかどうかを取得
        mIsDialogShown = (savedInstanceState == null) ? false :
                savedInstanceState.getBoolean(STATE_IS_DIALOG_SHOWN);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // ネットワーク変更通知リスナーを追加する。
        ConnectivityReceiver.addListener(this);

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_home_slide_show, container, false);

        // SlideShowViewにImageアダプターを設定する
        mSlideShowView = (SlideShowView)rootView.findViewById(R.id.slideshow);
        mSlideShowView.setSlideShowType(3);
        mSlideShowView.setRepeatType(true);
        mSlideShowView.setAdapter(mAdapter);
        // The adapter is both the image source and the listener, so onImageChanged reaches
        // invokeOnStart.
        mSlideShowView.setSlideShowViewListener(mAdapter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // SlideShowViewのアダプターをクリアする。
        mSlideShowView.setAdapter(null);
        mSlideShowView.setSlideShowViewListener(null);

        // ネットワーク変更通知リスナーを削除する。
        ConnectivityReceiver.removeListener(this);
    }

    @Override
    public void onDialogResult(MessageDialogFragment sender, int whatCode, int resultCode,
            Bundle userArgs) {
        // ダイアログの表示フラグを更新する。
        mIsDialogShown = false;

        switch (whatCode) {
            case REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN:
                if (resultCode == 0)
                    DataCache.clearStores();
                break;

            default:
                break;
        }
    }

    @Override
    public void onGetHomeSlideShowAlbumIdEnd (RequestDispatcher sender, String userId,
            int result, final String albumId) {
        mErrorCode = result;
        // Each dispatcher callback handles failure the same way: it records the code, shows a
        // dialog only while started, and reports stop to the parent.
        if (result != 0) {
            if (mStarted)
                showErrorDialog(result);
            invokeOnStop();
            return;
        }

        MediaObject group;
        // The literal "AllItemList" selects the all-items cache; any other id is looked up as a
        // named list.
        if ("AllItemList".equals(albumId))
            group = DataCache.getAllItems();
        else
            group = DataCache.getNamedList(albumId);
        mGroup = group;
        // A live group flagged 65539 needs its info fetched first, and a deleted one with width 0
        // or less falls back to the local album. In every other case the indexer is built at once.
        if (mGroup.getFlags() == 65539) {
            if (!mGroup.isDeleted()) {
                getItemGroupInfo();
                return;
            }
            if (mGroup.getWidthValue() <= 0) {
                mGroup = DataCache.getLocalAllItems();
                getItemGroupInfo();
                return;
            }
        }
        setupIndexer();
    }

    @Override
    public void onGetItemGroupInfoEnd (RequestDispatcher sender, MediaObject resolver,
            final MediaObject group, int result) {
        mErrorCode = result;
        if (result != 0) {
            if (mStarted)
                showErrorDialog(result);
            invokeOnStop();
            return;
        }

        // A group flagged 65539 switches to the all-items cache, and if that is empty, to the
        // local album with another info request. A group flagged 131073 with width 0 ends the
        // cycle with onStop. mGroup is replaced only in the first branch.
        if (group.getFlags() == 65539) {
            mGroup = DataCache.getAllItems();
            if (mGroup.getWidthValue() == 0) {
                mGroup = DataCache.getLocalAllItems();
                getItemGroupInfo();
                return;
            }
        } else if (group.getFlags() == 131073 &&
                group.getWidthValue() == 0) {
            invokeOnStop();
            return;
        }
        setupIndexer();
    }

    @Override
    public void onGetItemImageEnd(RequestDispatcher sender,
                                  MediaItem item, int columns, int result, BitmapDrawable image) {
        mErrorCode = result;
        // -3 clears the cache but still passes the image on to the adapter; any other nonzero code
        // stops.
        if (result == -3) {
            DataCache.clearCache();
        } else if (result != 0) {
            if (mStarted)
                showErrorDialog(result);
            invokeOnStop();
            return;
        }

        mAdapter.onGetItemImageEnd(item, image);
    }

    @Override
    public void onGetItemsEnd (RequestDispatcher sender, MediaObject group, int columns, int index,
            int result) {
        mErrorCode = result;
        if (result != 0) {
            if (mStarted)
                showErrorDialog(result);
            invokeOnStop();
            return;
        }

        // New items may resolve slides that returned null before, so observers are told to ask
        // again.
        mAdapter.onGetItemsEnd();
    }

    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        // Only a reconnect after an offline error (-2) retries. It re-arms mIsFirst and resumes
        // from the stage that failed: the album id, the group info, or just a redraw.
        if (isConnected && mErrorCode == -2) {
            mIsFirst = true;

            if (mGroup == null)
                getHomeSlideShowAlbumId();
            else if (!mGroup.isDeleted())
                getItemGroupInfo();
            else
                mAdapter.notifyChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_IS_DIALOG_SHOWN, mIsDialogShown);
    }

    public void pause() {
        mStarted = false;
        // mStarted is cleared so callbacks that arrive while paused raise no dialogs.
        mSlideShowView.stop();
    }

    public void start() {
        // Re-arming mIsFirst lets this cycle report at most one onStart or onStop.
        mIsFirst = true;
        mStarted = true;

        MediaObject prevGroup = mGroup;
        mGroup = getSlideShowItemGroup();
        // A null group triggers the album id request. A live group has its info refreshed while
        // the cached copy is shown.
        if (mGroup == null)
            getHomeSlideShowAlbumId();
        else if (!mGroup.isDeleted())
            getItemGroupInfo();

        /* インデクサーを設定する */
        if (mGroup != null && mIndexer == null) {
            setupIndexer();
        }

        /* アイテムがない場合、停止イベントを発行する */
        if (mGroup != null && mGroup.isDeleted() && mGroup.getWidthValue() == 0) {
            invokeOnStop();
        } else {
            // True is passed only when the group equals the one held before this call, for example
            // after pause().
            mSlideShowView.start(prevGroup != null && prevGroup.equals(mGroup));
        }

    }

    /**
     * ホーム画面画像ビューアダプター
     */
    private class HomeSlideShowViewAdapter implements
            SlideShowView.ImageAdapter, SlideShowView.OnSlideShowListener {
        /**
         * Holds the shown slide and the prefetched next slide as index, item and drawable. An
         * index of -1 means the slot is empty.
         */
        private BitmapDrawable mCurrentDrawable, mNextDrawable;
        private int mCurrentIndex, mNextIndex;
        private MediaItem mCurrentItem, mNextItem;
        private final DataSetObservable mObservable = new DataSetObservable();

        public HomeSlideShowViewAdapter() {
            reset();
        }

        /**
         * The next position wraps to 0 after the last and reshuffles there. With 5 images and
         * current 4, next is 0 and a new order starts.
         */
        private void readNextImage() {
            int nextIndex = mCurrentIndex + 1 < getImageCount() ? mCurrentIndex + 1 : 0;
            if (nextIndex != mNextIndex) {
                if (nextIndex == 0)
                    mIndexer.shuffle();
                mNextIndex = nextIndex;
                mNextItem = null;
                setNextDrawable(null);
            }
            // Items and images are requested lazily; a null item means its block is still loading.
            if (mNextItem == null) {
                mNextItem = getItem(nextIndex);
                setNextDrawable(null);
            }
            if (mNextDrawable == null && mNextItem != null)
                getImageAsync(mNextItem);
        }

        private void setCurrentDrawable(BitmapDrawable drawable) {
            mCurrentDrawable = drawable;
        }

        private void setNextDrawable(BitmapDrawable drawable) {
            mNextDrawable = drawable;
        }

        @Override
        public BitmapDrawable getImage (int index) {
            BitmapDrawable drawable;
            if (mGroup == null || mIndexer == null)
                drawable = null;
            else {
                // A request for the prefetched next index promotes it to current; any other jump
                // discards the buffer.
                if (index != mCurrentIndex) {
                    if (index == mNextIndex) {
                        mCurrentIndex = mNextIndex;
                        mCurrentItem = mNextItem;
                        setCurrentDrawable(mNextDrawable);
                    } else {
                        mCurrentIndex = index;
                        mCurrentItem = null;
                        setCurrentDrawable(null);
                    }
                }

                drawable = mCurrentDrawable;
                boolean readNext;
                // The next slide is prefetched only once the current one has a drawable or an
                // item. With no item yet, it waits until onGetItemsEnd notifies.
                if (drawable != null)
                    readNext = true;
                else if (mCurrentItem != null || (mCurrentItem = getItem(index)) != null) {
                    readNext = true;
                    getImageAsync(mCurrentItem);
                } else
                    readNext = false;
                if (readNext)
                    readNextImage();
            }
            return drawable;
        }

        @Override
        public int getImageCount() {
            // Reports one slide while nothing is loaded, so the view has a position to show;
            // getImage returns null for it.
            return mGroup == null || mIndexer == null ? 1 : mIndexer.getSize();
        }

        public void notifyChanged() {
            mObservable.notifyChanged();
        }

        public void onGetItemImageEnd(MediaItem item, BitmapDrawable image) {
            // An image that matches neither buffer, or whose slot is already filled, is dropped
            // without a notify, such as a late reply for a skipped slide.
            if (item.equals(mCurrentItem) && mCurrentDrawable == null)
                setCurrentDrawable(image);
            else if (item.equals(mNextItem) && mNextDrawable == null)
                setNextDrawable(image);
            else
                return;

            mObservable.notifyChanged();
        }

        public void onGetItemsEnd() {
            mObservable.notifyChanged();
        }

        @Override
        public void onImageChanged(SlideShowView view) {
            // The first image change of a cycle tells the parent the show has started.
            invokeOnStart();
        }

        @Override
        public void onSlideShowEnd(SlideShowView view) {
        }

        @Override
        public void registObserver (DataSetObserver observer) {
            mObservable.registerObserver(observer);
        }

        public void reset() {
            // -1 never equals a real position, so the next getImage treats any index as new.
            mCurrentIndex = -1;
            mNextIndex = -1;
            mCurrentItem = null;
            mNextItem = null;
            setCurrentDrawable(null);
            setNextDrawable(null);
        }

        @Override
        public boolean skipImage(int index) {
            // No slide is ever skipped.
            return false;
        }

        @Override
        public void unregistObserver(DataSetObserver observer) {
            mObservable.unregisterObserver(observer);
        }

    }

}
