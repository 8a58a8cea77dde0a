/*
 * Shows the items of one album or grouped listing as swipeable pages in a ViewPager, and loads
 * each page's item data, images and video URLs on demand. onCreate builds the AlbumList from the
 * arguments, and onCreateView wires the pager and the inner ItemPagerAdapter. On the first
 * onResume, checkUpdate asks the server whether the requested item still exists. Only then, and
 * only once the keyguard is unlocked, onResumeScreenUnlock registers for connectivity changes and
 * refreshes the pages. List requests share mLastRequestedIndex as an in-flight guard, and mIndex
 * tracks the selected page that most callbacks check against before they touch a view.
 */
package com.velviro.gadget.mypt.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.NisAPIItemCountResponse;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialogFragment;
import com.velviro.gadget.mypt.view.ItemViewPager;
import com.velviro.gadget.mypt.view.MyPhotoItemPageView;

import album.model.AlbumList;
import album.model.AlbumGroup;
import album.model.PhotoItem;

import app.model.ApiResult;
import app.model.ImageSize;

import app.nis.request.AllItemsTask;
import app.nis.request.ApiTask;
import app.nis.request.AlbumItemsTask;
import app.nis.request.GetRootItemsTask;
import app.nis.request.GroupAlbumItemsTask;
import app.nis.request.ImageLoadTask;
import app.nis.request.VideoUrlTask;

import app.broadcast.ConnectivityReceiver;
import app.broadcast.ScreenUnlockReceiver;

import app.util2.ErrorDialogs;
import app.util2.LayoutUtil;

import java.util.ArrayList;

public class MyPhotoItemBaseFragment extends Fragment
        implements MessageDialogFragment.OnDialogResultListener, ScreenUnlockReceiver.ScreenUnlockListener, ConnectivityReceiver.NetworkStateListener,
        ViewPager.OnPageChangeListener, ItemViewPager.CanScrollCallback, MyPhotoItemPageView.PageViewListener {

    /**
     * Argument keys for the item a caller opens: its position within the album and its id, which
     * checkUpdate compares against the server's answer.
     */
    public static final String ARGUMENT_ITEM_ID = "ARGUMENT_ITEM_ID";
    public static final String ARGUMENT_ITEM_INDEX = "ARGUMENT_ITEM_INDEX";

    /**
     * Argument keys that select the AlbumList. The type is stored as an AlbumList.ViewType
     * ordinal, and the id is also sent as the group key for single-group view types.
     */
    public static final String ARGUMENT_ITEM_GROUP_TYPE = "ARGUMENT_ITEM_GROUP_TYPE";
    public static final String ARGUMENT_ITEM_GROUP_ID = "ARGUMENT_ITEM_GROUP_ID";

    public static final String ARGUMENT_PARENT_ITEM_GROUP_TYPE = "ARGUMENT_PARENT_ITEM_GROUP_TYPE";
    public static final String ARGUMENT_PARENT_ITEM_GROUP_ID = "ARGUMENT_PARENT_ITEM_GROUP_ID";

    /**
     * Fragment tags used to find or dismiss dialogs in the parent FragmentManager. The offline and
     * video-error tags keep showErrorDialog from stacking a second copy of those dialogs.
     */
    private static final String TAG_PROGRESS = "TAG_PROGRESS";
    private static final String TAG_VIDEO_URL_ERROR_DIALOG = "TAG_VIDEO_URL_ERROR_DIALOG";
    private static final String TAG_OFFLINE_ERROR_DIALOG = "TAG_OFFLINE_ERROR_DIALOG";

    /**
     * Gap between pages, converted to pixels in onCreateView.
     */
    private static final int PAGE_MARGIN_IN_DIP = 30;

    /**
     * Bundle keys for onSaveInstanceState, so a recreated fragment returns to the same page and
     * item.
     */
    private static final String STATE_KEY_ITEM_INDEX = "STATE_KEY_ITEM_INDEX";
    private static final String STATE_KEY_ITEM_ID = "STATE_KEY_ITEM_ID";

    protected ItemViewPager mPager;
    protected ItemPagerAdapter mAdapter;
    /**
     * Position of the selected page. It is updated by updatePage and compared with view positions
     * in the async callbacks, so late results only touch the page the user is looking at.
     */
    protected int mIndex;
    /**
     * Start of the 1200-item block being requested, or -1 when no list request is pending.
     * getItems and checkUpdate both return early while it is set, so at most one of them runs at a
     * time. Their callbacks and onPause reset it.
     */
    private int mLastRequestedIndex = -1;
    /**
     * Most recent video URL task, kept so that onPause and cancelGetVideoUrl can cancel it. Each
     * getVideoUrlAsync call replaces it.
     */
    protected VideoUrlTask getVideoUrlLogic;

    /**
     * False until checkUpdate has been started once. It is saved with the instance state, so a
     * recreated fragment does not repeat the existence check.
     */
    private boolean checkedItemIdFlg=false;
    private String itemId;
    /**
     * requestIndex of the last getItems result whose item did not exist. showErrorFileNotFound
     * resets it to -1.
     */
    private int notFoundIndex =-1;
    /**
     * Request code passed to the relogin dialog, so onDialogResult can tell that dialog's result
     * apart and log out.
     */
    private static final int REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN = 4;


    /**
     * Only receives events after onResumeScreenUnlock has registered this fragment. On
     * reconnection all live pages retry any loads that failed while offline.
     */
    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        if (isConnected) {
            updateAllViews();
        }
    }

    protected AlbumList album;

    /**
     * Positions are album positions, which are the same as pager positions. The result may be null
     * for an item not loaded yet, and callers treat that as a cue to request the block.
     */
    protected PhotoItem getItem(int i) {
        return album.getItem(i);
    }

    /**
     * setCurrentItem runs before this fragment is added as a page-change listener, so the initial
     * position produces no onPageSelected call. The adapter's instantiateItem calls updatePage for
     * that page instead. The margin is 30 dip in pixels, for example 60 px at density 2.0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_item, container, false);
        mPager = (ItemViewPager) root.findViewById(R.id.pager);
        mAdapter = new ItemPagerAdapter();
        mAdapter.setCount(album.getCount());
        mPager.setAdapter(mAdapter);
        mPager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, PAGE_MARGIN_IN_DIP, getResources().getDisplayMetrics()));
        mPager.setItemViewPagerCallback(this);
        mPager.setCurrentItem(mIndex);
        mPager.addOnPageChangeListener(this);
        return root;
    }

    /**
     * Lets the pager leave a horizontal drag to the page view while the page can still pan in that
     * direction, for example when the image is zoomed. The cast assumes every page child is a
     * MyPhotoItemPageView, which instantiateItem guarantees.
     */
    @Override
    public boolean canScroll(ItemViewPager difViewPager, View v, int dx) {
        MyPhotoItemPageView itemView = (MyPhotoItemPageView) v;
        return itemView.canPanHorizontally(dx);
    }

    /**
     * The group type argument is an ordinal and defaults to Album when absent. Saved state takes
     * priority over the arguments so rotation keeps the page. The fallback values passed to getInt
     * and getString are the field defaults, which are 0 and null at this point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        album = AlbumList.of(AlbumList.ViewType.fromOrdinal(getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE, AlbumList.ViewType.Album.ordinal())),
                getArguments().getString(ARGUMENT_ITEM_GROUP_ID) );
        if (savedInstanceState != null) {
            mIndex = savedInstanceState.getInt(STATE_KEY_ITEM_INDEX, mIndex);
            itemId = savedInstanceState.getString(STATE_KEY_ITEM_ID, itemId);
            checkedItemIdFlg= savedInstanceState.getBoolean("STATE_KEY_CHECKED_ITEM_ID");
        } else {
            mIndex = getArguments().getInt(ARGUMENT_ITEM_INDEX, 0);
            itemId = getArguments().getString(ARGUMENT_ITEM_ID, null);
        }
    }


    /**
     * The first resume runs the server existence check, and checkUpdate's callback then continues
     * to onResumeScreenUnlock. Later resumes skip the check. They refresh straight away if the
     * device is unlocked, or otherwise wait for onScreenUnlock, so no loads start behind the lock
     * screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!checkedItemIdFlg){
            checkUpdate(mIndex);
            checkedItemIdFlg=true;
        }else {
            if (!ScreenUnlockReceiver.isKeyguardLocked()){
               onResumeScreenUnlock();
            }else {
                ScreenUnlockReceiver.addListener(this);
            }
        }
    }

    /**
     * Called once the screen is usable. It registers for network changes and refreshes every
     * instantiated page plus the current one.
     */
    void onResumeScreenUnlock(){
        ConnectivityReceiver.addListener(this);
        updateAllViews();
    }

    /**
     * Stops work tied to the visible screen. The pending video URL task and queued API tasks are
     * cancelled, the progress dialog is dropped without needing saved state, and
     * mLastRequestedIndex is cleared. Without that reset, a cancelled request would leave the
     * guard set and block every later getItems and checkUpdate. Both listeners are removed, so
     * nothing calls back while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!isDetached()) {
            if (getVideoUrlLogic != null) {
                getVideoUrlLogic.cancel();
            }
            ApiTask.cancelAll();
            Fragment fragment = getParentFragmentManager().findFragmentByTag(TAG_PROGRESS);
            if (fragment != null) {
                ((ProgressDialogFragment) fragment).dismissAllowingStateLoss();
            }
            mLastRequestedIndex = -1;
        }
        ConnectivityReceiver.removeListener(this);
        ScreenUnlockReceiver.removeListener(this);
        cancelCurrentView();
    }

    /**
     * Saves the checked flag under a literal key that onCreate reads back with the same literal.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY_ITEM_INDEX, mIndex);
        outState.putString(STATE_KEY_ITEM_ID, itemId);
        outState.putBoolean("STATE_KEY_CHECKED_ITEM_ID", checkedItemIdFlg);
    }

    @Override
    public void onTouchEvent(MyPhotoItemPageView itemView, MotionEvent event) {
    }

    @Override
    public void onDoubleTap(MyPhotoItemPageView itemView, MotionEvent event) {

    }

    /**
     * Pinch-zoom asks for the Print size. The request is made only when the network is up or that
     * size is already cached, so offline zooming does not queue a load that cannot succeed.
     */
    @Override
    public void onScale(MyPhotoItemPageView itemView) {
        if (ConnectivityReceiver.isConnected() || DataCache.isNisThumbCached(itemView.getItem(), PhotoItem.ImageSize.Print)) {
            getImageAsync(itemView.getItem(), PhotoItem.ImageSize.Print);
        }
    }

    @Override
    public void onPrepareVideo(MyPhotoItemPageView itemView) {

    }

    @Override
    public void onStartVideo(MyPhotoItemPageView itemView) {

    }

    @Override
    public void onStopVideo(MyPhotoItemPageView itemView) {

    }

    /**
     * Errors from pages other than the selected one are ignored. For the current page, the
     * progress dialog is removed, the playback-failure dialog (code -11) is shown, and playback or
     * the URL fetch is stopped.
     */
    @Override
    public void onVideoError(MyPhotoItemPageView itemView) {
        if (itemView == mAdapter.getView(mIndex)) {
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
            showErrorDialog(-11);
            stopVideo(itemView);
        }
    }

    /**
     * Maps a numeric code to a dialog. The offline code -2 and the video code -11 are shown under
     * fixed tags and skipped while one is already showing. All other codes are shown with a null
     * tag, so repeated calls can stack copies. Codes 16 and 108 use the relogin request code, so
     * dismissing that dialog logs out through onDialogResult. Unknown codes fall through to the
     * network error dialog.
     */
    private void showErrorDialog(int code) {
        if (code == -2) {
            if (getParentFragmentManager().findFragmentByTag(TAG_OFFLINE_ERROR_DIALOG) != null) {
                return;
            }
            AutoDismissMessageDialogFragmentInfo.BaseInfo base =
                    AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OFFLINE;
            AutoDismissMessageDialogFragmentInfo info =
                    new AutoDismissMessageDialogFragmentInfo(base);
            AutoDismissMessageDialogFragment dialog =
                    AutoDismissMessageDialogFragment.newInstance(info, this, 0);
            dialog.show(getParentFragmentManager(), TAG_OFFLINE_ERROR_DIALOG);
            return;
        }

        String dialogTag = null;
        DialogFragment dialog = null;
        switch (code) {
            case -12: {
                AutoDismissMessageDialogFragmentInfo.BaseInfo base = AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OVER_SPACE;
                AutoDismissMessageDialogFragmentInfo info = new AutoDismissMessageDialogFragmentInfo(base);
                dialog = AutoDismissMessageDialogFragment.newInstance(info, this, 0);
                break;
            }
            case -11: {
                if (getParentFragmentManager().findFragmentByTag(TAG_VIDEO_URL_ERROR_DIALOG) != null) {
                    return;
                }
                MessageDialogFragmentInfo.BaseInfo base =
                        MessageDialogFragmentInfo.BaseInfo.ERROR_PLAY_MOVIE_FAILED;
                MessageDialogFragmentInfo info =
                        new MessageDialogFragmentInfo(base);
                dialog = MessageDialogFragment.newInstance(info, this, 0);
                dialogTag = TAG_VIDEO_URL_ERROR_DIALOG;
                break;
            }
            case 16:
            case 108: {
                MessageDialogFragmentInfo.BaseInfo base =
                        MessageDialogFragmentInfo.BaseInfo.ERROR_AUTH_RELOGIN;
                MessageDialogFragmentInfo info =
                        new MessageDialogFragmentInfo(base);
                dialog = MessageDialogFragment.newInstance(info, this, REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN);
                break;
            }
            case -9: {
                MessageDialogFragmentInfo.BaseInfo base =
                        MessageDialogFragmentInfo.BaseInfo.ERROR_MAINTENANCE_MODE;
                MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(base);
                dialog = MessageDialogFragment.newInstance(info, this, 0);
                break;
            }
            case 216:
            case -8: {
                MessageDialogFragmentInfo.BaseInfo base =
                        MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ALBUM_COUNT;
                MessageDialogFragmentInfo info =
                        new MessageDialogFragmentInfo(base);
                dialog = MessageDialogFragment.newInstance(info, this, 0);
                break;
            }
            case 312: {
                AutoDismissMessageDialogFragmentInfo.BaseInfo base =
                        AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_ALBUM_NOT_FOUND;
                AutoDismissMessageDialogFragmentInfo info =
                        new AutoDismissMessageDialogFragmentInfo(base);
                dialog = AutoDismissMessageDialogFragment.newInstance(info, this, 0);
                break;
            }
            // Both codes share one dialog, with the variant chosen by the cached user info's
            // isGold flag at display time.
            case 366:
            case -10: {
                MessageDialogFragmentInfo.BaseInfo base;
                if (DataCache.getUserInfo().isGold()) {
                    base = MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_IN_ALBUM_FOR_GOLD;
                } else {
                    base = MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_IN_ALBUM;
                }
                MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(base);
                dialog = MessageDialogFragment.newInstance(info, this, 0);
                break;
            }
            default: {
                AutoDismissMessageDialogFragmentInfo.BaseInfo base =
                        AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_NETWORK;
                AutoDismissMessageDialogFragmentInfo info =
                        new AutoDismissMessageDialogFragmentInfo(base);
                dialog = AutoDismissMessageDialogFragment.newInstance(info, this, 0);
                break;
            }
        }
        dialog.show(getParentFragmentManager(), dialogTag);
    }

    /**
     * Only the relogin dialog has a follow-up, which is a logout. Results from the other dialogs,
     * which were created with request code 0, are ignored.
     */
    @Override
    public void onDialogResult(MessageDialogFragment dialog, int requestCode, int resultCode, Bundle data) {
        switch (requestCode) {
            case REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN: {
                FragmentUtil.logout(getActivity());
                break;
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * User swipes reach this method, and reload is true here. In updatePage, reload is only passed
     * on to onPageUpdated, so subclasses can react to a real page change.
     */
    @Override
    public void onPageSelected(int position) {
        updatePage(position, true);
    }

    /**
     * Dragging pauses the current page and reaching idle resumes it. The settling phase between
     * them is ignored, so the page resumes once after the pager has landed.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                resumeCurrentView();
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                pauseCurrentView();
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                break;
        }
    }

    /**
     * Refreshes every instantiated page from cache or network, then the current one. The current
     * page then also gets the larger display size, which the adapter's per-page refresh does not
     * request.
     */
    void updateAllViews() {
        mAdapter.updateAllViews();
        updateCurrentView(false);
    }

    void updateCurrentView(boolean reload) {
        updateView(mIndex, reload);
    }

    /**
     * When the page changes, image loads for the old page are cancelled before mIndex moves.
     * cancelCurrentView looks up the view by mIndex, so reversing these steps would cancel for the
     * new page instead. The title is built from a one-based position and the album count, for
     * example index 4 in a 20-item album passes 5 and 20.
     */
    void updatePage(int index, boolean reload) {
        if (mIndex != index) {
            cancelCurrentView();
        }

        mIndex = index;
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(
                getString(R.string.integer_slash_integer, mIndex + 1, album.getCount()));
        updateCurrentView(false);
        onPageUpdated(index, reload);
    }

    /**
     * Hook for subclasses, called after each page update. It is empty here.
     */
    protected void onPageUpdated(int index, boolean reload) {
    }

    void pauseCurrentView() {
        MyPhotoItemPageView itemView = mAdapter.getView(mIndex);
        if (itemView != null) {
            itemView.getItem();
        }
    }

    /**
     * Cancels only when the current page has an item, since a page without one has no image load
     * to stop.
     */
    void cancelCurrentView() {
        MyPhotoItemPageView itemView = mAdapter.getView(mIndex);
        if (itemView != null && itemView.getItem() != null) {
            cancelImageAsync();
        }
    }

    void resumeCurrentView() {
        MyPhotoItemPageView itemView = mAdapter.getView(mIndex);
        if (itemView != null) {
            itemView.getItem();
        }
    }

    /**
     * Brings one page up to its display size. If the position has no live view, the method does
     * nothing. reload re-reads the item from the album. A view still without an item triggers a
     * block request instead. Pages already showing the original or Print image are left alone, so
     * a zoomed image is never replaced by a smaller one. Otherwise the size comes from LayoutUtil
     * for the item.
     */
    void updateView(int index, boolean reload) {
        MyPhotoItemPageView view = mAdapter.getView(index);
        if (view == null) {
            return;
        }
        if (reload) {
            view.setItem(getItem(index));
        }
        PhotoItem thisItem = view.getItem();
        if (thisItem == null) {
            getItems(index);
            return;
        }
        if (view.isOriginalImage() || view.isPrint()) {
            return;
        }
        getImageAsync(thisItem, PhotoItem.ImageSize.fromValue(LayoutUtil.getAlbumViewSize(thisItem, true).getValue()));
    }

    BitmapDrawable getImage(PhotoItem item) {
        return DataCache.getNisItemBitmap(item);
    }

    /**
     * Fetches up to 2000 items starting at requestIndex, while the guard records the 1200-aligned
     * block. For example, requestIndex 2500 stores 2400. The task type follows the album's view
     * type. List views first resolve which group holds the index and the index inside it.
     * Single-group views send the group id argument. All other types use the all-items task, with
     * a mode for two of them.
     */
    void getItems(int requestIndex) {
        if (mLastRequestedIndex != -1) {
            return;
        }
        // items are requested in blocks of 1200
        mLastRequestedIndex = (requestIndex / 1200) * 1200;
        ApiTask task = null;
        switch (album.getType()) {
            case Album:
            case SharedAlbum: {
                task = new AlbumItemsTask(album.getKey(), album.getGrouping(), album.getSortOrder(),
                        ImageSize.getDefault(), requestIndex, 2000, album,
                        false, false);
                break;
            }
            case UnfindAlbumItems: {
                task = new GetRootItemsTask(album.getGrouping(), album.getSortOrder(),
                        ImageSize.getDefault(), requestIndex, 2000, album,
                        false, false);
                break;
            }
            case ShotDateList:
            case ShotYearDateList:
            case ShotYearMonthDateList:
            case NonshotDateList:
            case NonshotYearDateList:
            case NonshotYearMonthDateList:
            case CameraList:
            case RatingList:
            case TagList:
            {
                AlbumGroup.ItemPosition position = ((AlbumGroup) album).findItemAt(requestIndex);
                String viewType = AlbumList.ViewType.groupNameOf(album.getType());
                task = new GroupAlbumItemsTask(viewType, position.getAlbumKey(), album.getGrouping(), album.getSortOrder(),
                        ImageSize.getDefault(), position.getIndex(), 2000, album,
                        false, false);
                break;
            }
            case ShotDate:
            case NonshotDate:
            case Camera:
            case Rating:
            case Tag:
            {
                String viewType = AlbumList.ViewType.groupNameOf(album.getType());
                task = new GroupAlbumItemsTask(viewType, getArguments().getString(ARGUMENT_ITEM_GROUP_ID), album.getGrouping(), album.getSortOrder(),
                        ImageSize.getDefault(), requestIndex, 2000, album,
                        false, false);
                break;
            }
            default: {
                AllItemsTask.ListMode mode = null;
                if (album.getType() == AlbumList.ViewType.SnapBridge) {
                    mode = AllItemsTask.ListMode.SnapBridge;
                } else if (album.getType() == AlbumList.ViewType.LatestUpload) {
                    mode = AllItemsTask.ListMode.LatestUpload;
                } else {
                    mode = null;
                }
                task = new AllItemsTask(album.getGrouping(), album.getSortOrder(),
                        ImageSize.getDefault(), requestIndex, 2000, mode, album, false, false);
                break;
            }
        }
        // The callback clears the guard before anything else, so the next request can start even
        // when this one failed. Session, offline and maintenance errors produce a dialog only when
        // the visible page still has no image and the current index lies inside the requested
        // block. For example, requestIndex 2500 covers indices 2400 to 3599. A successful response
        // refreshes all pages and reloads the current one. When the server reports the item
        // missing, the not-found dialog appears only if the user is still on that exact index.
        task.setCallback(new ApiTask.Callback() {
            @Override
            public void onResult(ApiResult.ResultCode code, String errorCode, NisAPIResponse response) {
                int requestedBlock = (requestIndex / 1200) * 1200;
                mLastRequestedIndex = -1;
                if (mAdapter.hasNoImage(mPager.getCurrentItem())) {
                    if (mIndex >= requestedBlock && mIndex < requestedBlock + 1200
                            && (ApiResult.ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN.equals(code)
                            || ApiResult.ResultCode.ERROR_OFFLINE.equals(code)
                            || ApiResult.ResultCode.ERROR_MAINTENANCE.equals(code))) {
                        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
                        ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), code);
                        return;
                    }
                }
                // Results other than a success carrying an NisAPIItemCountResponse stop here,
                // before the response is cast.
                if (!ApiResult.ResultCode.SUCCESS.equals(code) || !(response instanceof NisAPIItemCountResponse)) {
                    return;
                }
                NisAPIItemCountResponse itemCountResponse=(NisAPIItemCountResponse) response;
                if (itemCountResponse.checkExistItem()) {
                    updateAllViews();
                    updatePage(mIndex, true);
                } else {
                    notFoundIndex = requestIndex;
                    if ( mIndex == notFoundIndex) {
                        showErrorFileNotFound();
                    }
                }
            }
        });
        ApiTask.enqueue(task);
    }

    /**
     * Only streamed items play. Without a URL, the URL is fetched first and the fetch callback
     * prepares the video itself. If the video is already active, nothing happens. When offline,
     * the progress dialog is replaced with the offline dialog rather than starting playback.
     */
    void prepareVideo(MyPhotoItemPageView view) {
        if (view != null && view.getItem() != null) {
            if (!view.getItem().isStreamed()){
                return;
            }
            PhotoItem item = view.getItem();
            if (item.getUrl() == null) {
                getVideoUrlAsync(item);
                return;
            }else if (!view.isVideoActive()) {
                if(!ConnectivityReceiver.isConnected()){
                    FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
                    showErrorDialog(-2);
                }else{
                    view.prepareNormalVideo();
                }
            }
        }

    }

    /**
     * A streamed item with no URL can only be waiting on the URL fetch, so that task is cancelled.
     * Otherwise playback is stopped on the view.
     */
    void stopVideo(MyPhotoItemPageView view) {
        if (view != null && view.getItem() != null) {
            if (!view.getItem().isStreamed()){
                return;
            }
            if (view.getItem().getUrl() == null) {
                cancelGetVideoUrl();
            }
            else {
                view.stopVideo();
            }
        }
    }

    /**
     * The result is applied only if the selected page still shows the same item, so a late answer
     * for a page the user has left is dropped. On success the URL is stored on the item and in the
     * cache store before the video is prepared, so later calls skip the fetch.
     */
    void getVideoUrlAsync(final PhotoItem item) {
        getVideoUrlLogic = new VideoUrlTask(item);
        getVideoUrlLogic.setListener(new VideoUrlTask.VideoUrlListener() {
            @Override
            public void onResult(ApiResult.ResultCode code, String url) {
                MyPhotoItemPageView view = mAdapter.getView(mIndex);
                if (view != null && item.equals(view.getItem())) {
                    if (ApiResult.ResultCode.SUCCESS == code) {
                        item.setUrl(url);
                        DataCache.getCacheStore().updateItemVideoUrl(item.getItemId(), url);
                        view.prepareNormalVideo();
                    } else {
                        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
                        ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), code);
                    }
                }
            }
        });
        getVideoUrlLogic.execute();
    }

    /**
     * The callback finds the view by item rather than by position, because pages are recycled
     * while the load runs. If that item is no longer on any live page, the result is dropped.
     * Offline and maintenance errors only hide the spinner, except that failed Medium or Large
     * loads for the visible page, with nothing shown yet, also show an error dialog. Other
     * failures just hide the spinner.
     */
    void getImageAsync(final PhotoItem item, final PhotoItem.ImageSize imageUrlType) {
        ImageLoadTask task = new ImageLoadTask(item, imageUrlType);
        task.setCallback(new ImageLoadTask.BitmapListener() {
            @Override
            public void onResult(ApiResult.ResultCode code, Bitmap bitmap) {
                MyPhotoItemPageView view = mAdapter.getView(item);
                if (view == null) {
                    return;
                }

                if (ApiResult.ResultCode.ERROR_OFFLINE.equals(code) || ApiResult.ResultCode.ERROR_MAINTENANCE.equals(code)) {
                    view.hideProgress();
                    if (PhotoItem.ImageSize.Medium.equals(imageUrlType)
                            || PhotoItem.ImageSize.Large.equals(imageUrlType)) {
                        if (item.equals(mAdapter.getItem(mPager.getCurrentItem()))) {
                            if (mAdapter.hasNoImage(mPager.getCurrentItem())) {
                                FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
                                ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), code);
                            }
                        }
                    }
                    return;
                }

                if (!ApiResult.ResultCode.SUCCESS.equals(code)) {
                    view.hideProgress();
                    return;
                }
                // Each successful bitmap is cached before it is applied, so getImage can serve it
                // later without a network call.
                BitmapDrawable image = new BitmapDrawable(getResources(), bitmap);
                DataCache.cacheNisItemBitmap(item, image);
                // A Thumbnail is applied only to a page that shows nothing yet. A null from
                // setImage starts another Thumbnail load for the same item.
                if (imageUrlType.equals(PhotoItem.ImageSize.Thumbnail)) {
                    if (!view.hasDisplayType()
                            && view.setImage(image, imageUrlType) == null) {
                        getImageAsync(item, PhotoItem.ImageSize.Thumbnail);
                    }
                } else if (imageUrlType.equals(PhotoItem.ImageSize.Print)) {
                    // Sizes other than Thumbnail are applied only to the current page, and never
                    // replace a Print image already shown. A null from setImage requests the same
                    // size again.
                    if (view == mAdapter.getView(mIndex) && !view.isPrint()
                            && view.setImage(image, imageUrlType) == null) {
                        getImageAsync(item, PhotoItem.ImageSize.Print);
                    }
                } else {
                    if (view == mAdapter.getView(mIndex) && !view.isPrint()
                            && view.setImage(image, imageUrlType) == null) {
                        getImageAsync(item, imageUrlType);
                    }
                }
                // A larger image also serves as a fallback for a page that still shows nothing,
                // for example a page that is not current. A separate BitmapDrawable wraps the same
                // bitmap for this call.
                if (!imageUrlType.equals(PhotoItem.ImageSize.Thumbnail) && !view.hasDisplayType()
                        && view.setImage(new BitmapDrawable(getResources(), bitmap), imageUrlType) == null) {
                    getImageAsync(item, PhotoItem.ImageSize.Thumbnail);
                }
            }

            @Override
            public void onResult(ApiResult.ResultCode code, String errorCode, NisAPIResponse response) {

            }
        });
        ImageLoadTask.enqueue(task);
    }

    void cancelGetVideoUrl() {
        if (getVideoUrlLogic != null) {
            getVideoUrlLogic.cancel();
        }
    }

    /**
     * Uses the task class's cancelAll rather than cancelling a single task, so every queued image
     * load goes with it.
     */
    void cancelImageAsync() {
        ImageLoadTask.cancelAll();
    }

    /**
     * Reads the pager directly rather than mIndex. During instantiateItem, mIndex may not yet
     * reflect the pager's position.
     */
    int getCurrentIndex() {
        return mPager.getCurrentItem();
    }

    /**
     * Confirms with the server that the item at requestIndex still exists before the pages load.
     * It shares the guard with getItems and uses the short task constructors. The list view types
     * create their group task with the trailing true flag, as does the single-group case below.
     */
    void checkUpdate(final int requestIndex) {
        if (mLastRequestedIndex != -1) {
            return;
        }
        mLastRequestedIndex = (requestIndex / 1200) * 1200;
        ApiTask task = null;
        switch (album.getType()) {
            case Album:
            case SharedAlbum: {
                task = new AlbumItemsTask(album.getKey(), album.getGrouping(), album.getSortOrder(),
                        requestIndex, album);
                break;
            }
            case UnfindAlbumItems: {
                task = new GetRootItemsTask(album.getGrouping(), album.getSortOrder(),
                        requestIndex, album);
                break;
            }
            case ShotDateList:
            case ShotYearDateList:
            case ShotYearMonthDateList:
            case NonshotDateList:
            case NonshotYearDateList:
            case NonshotYearMonthDateList:
            case CameraList:
            case RatingList:
            case TagList:
            {
                // list views resolve the group and the index inside it from the overall index
                AlbumGroup groupedAlbum = (AlbumGroup) album;
                String viewType = AlbumList.ViewType.groupNameOf(album.getType());
                AlbumGroup.ItemPosition position = groupedAlbum.findItemAt(requestIndex);
                task = new GroupAlbumItemsTask(viewType, position.getAlbumKey(), album.getGrouping(), album.getSortOrder(),
                        position.getIndex(), album, true);
                break;
            }
            case ShotDate:
            case NonshotDate:
            case Camera:
            case Rating:
            case Tag: {
                String viewType = AlbumList.ViewType.groupNameOf(album.getType());
                task = new GroupAlbumItemsTask(viewType, getArguments().getString(ARGUMENT_ITEM_GROUP_ID), album.getGrouping(), album.getSortOrder(),
                        requestIndex, album, true);
                break;
            }
            default: {
                AllItemsTask.ListMode mode;
                if (album.getType() == AlbumList.ViewType.SnapBridge) {
                    mode = AllItemsTask.ListMode.SnapBridge;
                } else if (album.getType() == AlbumList.ViewType.LatestUpload) {
                    mode = AllItemsTask.ListMode.LatestUpload;
                } else {
                    mode = null;
                }
                task = new AllItemsTask(album.getGrouping(), album.getSortOrder(),
                        mode, requestIndex, album);
                break;
            }
        }
        // The progress dialog is dismissed and the guard cleared first, whatever the outcome. Only
        // a success carrying the errorCode in the first case casts the response. The item counts
        // as present when the count is non-zero, checkExistItem holds, and a requested itemId, if
        // any, matches the returned id. Any other errorCode is shown by name, and non-success
        // codes are shown by type.
        task.setCallback(new ApiTask.Callback() {
            @Override
            public void onResult(ApiResult.ResultCode code, String errorCode, NisAPIResponse response) {

                FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
                mLastRequestedIndex = -1;
                if(code.equals(ApiResult.ResultCode.SUCCESS)){
                    switch (errorCode){
                        case "NSSCS00001":
                            NisAPIItemCountResponse itemCountResponse=(NisAPIItemCountResponse) response;
                            boolean existItem=true;
                            if((itemCountResponse.getItemCount()==0)||!itemCountResponse.checkExistItem()
                                    ||(itemId!=null && !itemId.equals(itemCountResponse.getItemId()))){
                                existItem=false;
                            }
                            if(existItem) {
                                if(!ScreenUnlockReceiver.isKeyguardLocked()) {
                                    onResumeScreenUnlock();
                                }else{
                                    ScreenUnlockReceiver.addListener(MyPhotoItemBaseFragment.this);
                                }
                            }else{
                                showErrorFileNotFound();
                            }
                            break;
                        default:
                            ErrorDialogs.showApiErrorDialogByName(MyPhotoItemBaseFragment.this, errorCode, 0, true);
                            break;
                    }
                }
                else{
                    ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), code);
                }
            }
        });
        ApiTask.enqueue(task);
    }

    /**
     * Clears notFoundIndex before showing the dialog, so the same missing index does not raise it
     * again. The dialog uses no tag, so it cannot be found or dismissed by tag.
     */
    private void showErrorFileNotFound() {
        notFoundIndex=-1;
        AutoDismissMessageDialogFragmentInfo.BaseInfo base =
                AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_FILE_NOT_FOUND;
        AutoDismissMessageDialogFragmentInfo info =
                new AutoDismissMessageDialogFragmentInfo(base);
        AutoDismissMessageDialogFragment dialog =
                AutoDismissMessageDialogFragment.newInstance(info, this, 0);
        dialog.show(getParentFragmentManager(), null);
    }

    /**
     * Registered by onResume or checkUpdate while the keyguard was locked. This carries out the
     * refresh that was deferred.
     */
    @Override
    public void onScreenUnlock() {
            onResumeScreenUnlock();
    }


    /**
     * Pager adapter that keeps live page views by position and pools removed views for reuse. Page
     * content is filled through the fragment's item and image loading methods.
     */
    class ItemPagerAdapter extends PagerAdapter {
        private LayoutInflater mInflater;
        /**
         * Only pages the pager has instantiated appear here. getView(int) returns null for any
         * other position, which callers treat as "nothing to update".
         */
        private SparseArray<MyPhotoItemPageView> mViews;
        private int mCount;
        private ArrayList<MyPhotoItemPageView> mRemovedViews;

        public ItemPagerAdapter() {
            mViews = new SparseArray<MyPhotoItemPageView>();
            mInflater = getActivity().getLayoutInflater();
            mRemovedViews = new ArrayList<MyPhotoItemPageView>();
        }

        /**
         * Reports at least one page, so the pager still has a page while the album count is zero.
         */
        @Override
        public int getCount() {
            return Math.max(1, mCount);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Reuses pooled views when any exist. The loop empties the pool and keeps the last view it
         * removes, and only new inflations get the listener. Each view starts with no item, so
         * updateView loads the one for this position. If this is the pager's current position,
         * updatePage also sets the title and the larger image.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MyPhotoItemPageView view = null;
            if (mRemovedViews.isEmpty()) {
                view = (MyPhotoItemPageView) mInflater.inflate(R.layout.my_photo_item_page, container, false);
                view.setItemPageViewListener(MyPhotoItemBaseFragment.this);
            } else {
                while (mRemovedViews.size() > 0) {
                    view = mRemovedViews.remove(mRemovedViews.size() - 1);
                }
            }
            mViews.put(position, view);
            container.addView(view);
            view.setItem(null);
            updateView(position, view);
            if (position == getCurrentIndex()) {
                updatePage(position, false);
            }
            return view;
        }

        /**
         * Image loads are cancelled only when the leaving page is past the thumbnail stage.
         * Clearing the item before pooling keeps a reused view from showing the old picture.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            MyPhotoItemPageView view = (MyPhotoItemPageView) object;
            if (view.getItem() != null) {
                if (!view.isThumbnail()) {
                    cancelImageAsync();
                }
                view.setItem(null);
            }
            container.removeView(view);
            mViews.remove(position);
            mRemovedViews.add(view);
        }

        /**
         * notifyDataSetChanged makes the pager re-query getCount after the count changes.
         */
        public void setCount(int count) {
            mCount = count;
            notifyDataSetChanged();
        }

        public MyPhotoItemPageView getView(int position) {
            return mViews.get(position);
        }

        /**
         * Returns null for a position with no live view, as well as for a live view that has no
         * item yet.
         */
        public PhotoItem getItem(int position) {
            return mViews.indexOfKey(position) >= 0 ? mViews.get(position).getItem() : null;
        }

        /**
         * Linear scan over the live pages, comparing with item.equals, so item must not be null.
         * The first page holding an equal item wins.
         */
        public MyPhotoItemPageView getView(PhotoItem item) {
            for (int key = 0; key < mViews.size(); key++) {
                if (item.equals(mViews.valueAt(key).getItem())) {
                    return mViews.valueAt(key);
                }
            }
            return null;
        }

        /**
         * False when the position has no live view, so error dialogs tied to this check only
         * appear for a page that exists but shows nothing.
         */
        public boolean hasNoImage(int position) {
            MyPhotoItemPageView view = getView(position);
            return view != null && !view.hasDisplayType();
        }

        /**
         * A page without an item takes one from album. If setItem gives null, a list request
         * starts and no image is loaded. The cached small thumbnail is tried first, and a miss
         * loads the Thumbnail size.
         */
        private void updateView(int position, MyPhotoItemPageView view) {
            PhotoItem thisItem = view.getItem();
            if (thisItem == null) {
                thisItem = MyPhotoItemBaseFragment.this.getItem(position);
                if (view.setItem(thisItem) == null) {
                    getItems(position);
                    return;
                }
            }
            if (!view.hasDisplayType()) {
                BitmapDrawable image = getImage(thisItem);
                if (view.setImage(image, PhotoItem.ImageSize.Thumbnail) == null) {
                    getImageAsync(thisItem, PhotoItem.ImageSize.Thumbnail);
                }
            }
        }

        /**
         * Walks by key and value rather than by position, since only instantiated positions are
         * stored.
         */
        public void updateAllViews() {
            for (int i = 0; i < mViews.size(); i++) {
                updateView(mViews.keyAt(i), mViews.valueAt(i));
            }
        }

        /**
         * GONE removes the page from layout rather than just hiding it. A null view is ignored.
         */
        public void setVisiblity(MyPhotoItemPageView view, boolean visible) {
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Same scan as getView(PhotoItem), but it returns the pager position, or -1 when no live
         * page holds the item.
         */
        public int indexOf(PhotoItem item) {
            for (int key = 0; key < mViews.size(); key++) {
                if (item.equals(mViews.valueAt(key).getItem())) {
                    return mViews.keyAt(key);
                }
            }
            return -1;
        }
    }
}
