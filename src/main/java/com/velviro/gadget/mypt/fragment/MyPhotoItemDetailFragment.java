/*
 * Shows the items of one album or group as a swipeable pager of full-screen pages, loading item
 * lists from the network API in blocks and images page by page, with a thumbnail first and larger
 * sizes for the current page. The inner pager adapter owns the page views, keyed by position, and
 * calls back into the fragment to load items, change pages and refresh the info panel. mIndex
 * names the current page, and most work is done only for the view at that index. Menu actions
 * start rotation, download, delete, add-to-album, share, compare and slide-show flows, and most of
 * them end in a callback that closes the progress dialog tagged TAG_PROGRESS and then shows a
 * toast or an error, or reloads through update(). Resume refreshes the views, after first checking
 * the current item with the server on a fresh start, and pause cancels pending tasks and removes
 * listeners.
 */
package com.velviro.gadget.mypt.fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.MyPhotoCompareItemActivity;
import com.velviro.gadget.mypt.activity.ShareActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.NisAPIItemCountResponse;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.dto.nis.ResGetRootLibrary;
import com.velviro.gadget.mypt.dto.nis.ResUpdateRotation;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialog;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.RenameAlbumDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.SelectAlbumDialogFragment;
import com.velviro.gadget.mypt.view.ItemViewPager;
import com.velviro.gadget.mypt.view.MyPhotoItemPageView;

import app.nis.request.AllItemsTask;
import app.nis.request.AlbumItemsTask;
import app.nis.request.ApiTask;
import app.nis.request.DeleteItemsTask;
import app.nis.request.GetRootItemsTask;
import app.nis.request.GetRootLibraryTask;
import app.nis.request.GroupAlbumItemsTask;
import app.nis.request.GroupAlbumTask;
import app.nis.request.ImageLoadTask;
import app.nis.request.ItemInfoTask;
import app.nis.request.UpdateRotationTask;
import app.nis.request.VideoUrlTask;

import app.broadcast.ConnectivityReceiver;
import app.broadcast.ScreenUnlockReceiver;

import api.nis.RequestDispatcher;

import api.request.BaseListItem;

import app.model.ApiConstants;
import app.model.ApiResult.ResultCode;
import album.model.AlbumList.ItemKind;
import app.model.SortBy;
import app.model.SortOrder;
import app.model.ImageSize;

import app.model2.MediaObject;

import app.util2.CacheStore;
import app.util2.ErrorDialogs;
import app.util2.GalleryViewHelper;
import app.util2.LayoutUtil;
import app.util2.SortHelper;
import app.util2.UploadServiceHelper;

import album.model.AlbumGroup;
import album.model.AlbumList;
import album.model.PhotoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Besides the fragment lifecycle it receives results from dialogs, receivers, the pager, page
 * views, slide shows and the request dispatcher. Dialog and list results come back with the
 * request code that opened them, and a switch on that code routes each one to its flow.
 */
public class MyPhotoItemDetailFragment extends AbstractItemDetailFragment implements OnBackPressedListener, MessageDialogFragment.OnDialogResultListener, ScreenUnlockReceiver.ScreenUnlockListener, ConnectivityReceiver.NetworkStateListener, ViewPager.OnPageChangeListener, ItemViewPager.CanScrollCallback, MyPhotoItemPageView.PageViewListener, ListDialogFragment.OnItemClickListener, MyPhotoItemSlideShowFragment.OnSlideShowListener, MyPhotoItemNmsSlideShowFragment.OnNmsSlideShowListener, MyPhotoItemBookViewSlideShowFragment.OnBookViewSlideShowListener, RequestDispatcher.AlbumAddListener, RequestDispatcher.DeleteItemsListener, RenameAlbumDialogFragment.OnRenameAlbumListener, RequestDispatcher.AddItemGroupListener, SelectAlbumDialogFragment.OnItemClickListener {

    /**
     * Created in onCreateView. Nearly every method uses it to find the live page view at a
     * position or the one holding a given item.
     */
    private ItemPagerAdapter mAdapter;
    /**
     * Written by checkPermissionWriteExternalStorage and onRequestPermissionsResult. The download
     * action reads it right after the check, so a tap made before any grant ends without a size
     * dialog, and the user has to tap again once the grant is recorded.
     */
    private boolean isPermissionStorageGranted = false;
    /**
     * True when the compare screen returns a different index. onPageSelected consumes it once, so
     * the page change caused by that return does not force a reload even while the application
     * edit flag is set.
     */
    private boolean isChangedIndexInCompareMode;
    /**
     * -1 when unset. Otherwise it holds the load index whose block answered with no item, so
     * updatePage on that index shows the not-found dialog instead of the page. showErrorAndUpdate
     * clears it again.
     */
    private int notFoundIndex = -1;
    /**
     * Child fragment with the item details. It is added hidden in onCreateView when not restored,
     * and most paths refresh it only while it is visible.
     */
    private MyPhotoItemInfoFragment mItemInfoFragment;
    /**
     * Set when a normal slide show starts, and onBackPressed gives it the first chance at the back
     * key.
     */
    private MyPhotoItemSlideShowFragment mItemSlideShowFragment;
    /**
     * Set when the book-view slide show starts, and it is asked about the back key after the
     * normal slide show.
     */
    private MyPhotoItemBookViewSlideShowFragment mItemBookViewSlideShowFragment;
    // 動画再生用の情報提供リクエスト
    private VideoUrlTask getVideoUrlLogic;

    // 比較画面への遷移フラグ
    private boolean transitionedCompare;

    // スライドショー実行フラグ
    private boolean transitionedSlideShow;

    /**
     * 回転角度をNISの回転情報に変換
     * @param rotate
     * @return 90->1 180->3 270->2 それ以外->0
     */
    private int convertRotation(int rotate) {
        switch(rotate){
            case 90:
                return 1;
            case 180:
                return 3;
            case 270:
                return 2;
            default:
        }
        // Any other angle, including 0, gives 0, and saveRotationIfNeeded treats 0 as nothing to
        // save.
        return 0;
    }

    /**
     * Always true for this screen, and the value is passed as the last argument of every API error
     * dialog call here.
     */
    @Override
    public boolean isNetwork() { return true; }

    /**
     * Reads the drawable cached for the item, which getImageAsync stores on each successful load.
     */
    BitmapDrawable getImage(PhotoItem item) {
        return DataCache.getNisItemBitmap(item);
    }

    /**
     * Kept so onPause can cancel a storage delete that is still running.
     */
    private DeleteItemsTask deleteItemsLogic;

    /**
     * 画像を非同期で取得し、ページビューに設定します <br>
     *
     * @param imageSize 画像サイズ
     */
    void getImageAsync(final PhotoItem item, final PhotoItem.ImageSize imageSize) {
        // One task per call. The page is looked up again by item when the result arrives, so a
        // result for a page that has scrolled away is dropped.
        final ImageLoadTask loadTask = new ImageLoadTask(item, imageSize);
        loadTask.setCallback(new ImageLoadTask.BitmapListener(){
            @Override
            public void onResult(ResultCode resultCode, Bitmap originalBitmap) {
                // The progress dialog is closed on every result, success or not, before any view
                // is checked.
                FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
                // Looking the view up by item rather than by position means a view reused for
                // another item returns null here, and the result is ignored.
                MyPhotoItemPageView pageView = mAdapter.getView(item);
                if (pageView == null) return;

                // A null bitmap means the load failed. The spinner is hidden and an error shows
                // only in two cases: an offline sphere item, or a medium or large load for the
                // current page while that page still displays nothing.
                if (originalBitmap == null) {
                    pageView.hideProgress();
                    if(item.isSphere() && ResultCode.ERROR_OFFLINE.equals(resultCode)){
                        ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), resultCode);
                    }

                    // 画像を必要とするのにnullの場合、エラーとしたい
                    if ((PhotoItem.ImageSize.Medium.equals(imageSize)
                            || PhotoItem.ImageSize.Large.equals(imageSize))
                            && item.equals(mAdapter.getItem(getCurrentIndex()))
                            && mAdapter.hasNoImage(getCurrentIndex())) {
                        ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), resultCode);
                    }
                    return;
                }

                // Each successful bitmap is wrapped and cached against its item before being
                // shown, whichever size was loaded.
                final BitmapDrawable smallImageBitmapDrawable = new BitmapDrawable(getResources(), originalBitmap);
                DataCache.cacheNisItemBitmap(item, smallImageBitmapDrawable);

                // A thumbnail is applied only while the page has nothing displayed, so a late
                // thumbnail never replaces a larger image already on screen.
                if (imageSize.equals(PhotoItem.ImageSize.Thumbnail)) {
                    if (!pageView.hasDisplayType()) {
                        // When setImage returns null, the same thumbnail size is requested again.
                        if (pageView.setImage(smallImageBitmapDrawable, imageSize) == null) {
                            getImageAsync(item, PhotoItem.ImageSize.Thumbnail);
                        }
                    }
                } else if (imageSize.equals(PhotoItem.ImageSize.Print)) {
                    // Print-size results are applied only to the current page, and only when it is
                    // not already showing the print image.
                    if (pageView == mAdapter.getView(mIndex)) {
                        if (!pageView.isPrint()) {
                            if (pageView.setImage(smallImageBitmapDrawable, imageSize) == null) {
                                getImageAsync(item, PhotoItem.ImageSize.Print);
                            }
                        }
                    }
                } else {
                    // Other sizes follow the same rule as print. After a null setImage the retry
                    // uses the album-view size for the item rather than the size just loaded.
                    if (pageView == mAdapter.getView(mIndex)) {
                        if (!pageView.isPrint()) {
                            if (pageView.setImage(smallImageBitmapDrawable, imageSize) == null) {
                                getImageAsync(item, LayoutUtil.getAlbumViewSize(item, true));
                            }
                        }
                    }
                }
                // VR写真の場合
                if(item.isSphere() && !item.isVideo()){
                    setBrowserKick(pageView);
                }
            }

            // The JSON form of the result is not used by this loader.
            @Override
            public void onResult(ResultCode resultCode, String json, NisAPIResponse response) {

            }
        });
        // Queued rather than run directly, and cancelImageAsync cancels every queued load at once,
        // not only this one.
        ImageLoadTask.enqueue(loadTask);
    }

    /**
     * Cancels the image loads of all pages through the task class.
     */
    void cancelImageAsync() {
        ImageLoadTask.cancelAll();
    }

    /**
     * The pager's own position, which runs ahead of mIndex until updatePage has run for the new
     * page.
     */
    int getCurrentIndex() {
        return mPager.getCurrentItem();
    }

    // 次のページまでロードされていれば進む
    @Override
    public boolean canScroll(ItemViewPager pager, View v, int nextPage) {
        // The pager does not take the drag while the zoomed image can still pan that way.
        return ((MyPhotoItemPageView)v).canPanHorizontally(nextPage);
    }

    /**
     * Only the latest URL request is kept, and cancelGetVideoUrl and onPause cancel it.
     */
    void getVideoUrlAsync(final PhotoItem item){
        getVideoUrlLogic = new VideoUrlTask(item);
        getVideoUrlLogic.setListener(new VideoUrlTask.VideoUrlListener() {
            @Override
            public void onResult(ResultCode resultCode, String url) {
                // The result is applied to the page at mIndex, and only if that page still holds
                // the requested item.
                final MyPhotoItemPageView pageView = mAdapter.getView(mIndex);
                // The pending mark is cleared first, so the view leaves its waiting state
                // whichever branch follows.
                pageView.clearVideoUrlPending();

                // API戻り値で取得したURLに再生対象を更新
                if(item.equals(pageView.getItem())){

                    if (ResultCode.SUCCESS.equals(resultCode)) {
                        // The URL is stored in the cache store and on the item, so the next
                        // prepareVideo sees a non-null URL and skips the request.
                        DataCache.getCacheStore().updateItemVideoUrl(item.getItemId(), url);

                        pageView.getItem().setUrl(url);

                        // VR動画フラグもあればVR動画として再生する
                        if (pageView.getItem().isSphere()){
                            setBrowserKick(pageView);
                        }
                        else {
                            pageView.prepareNormalVideo();
                        }
                    }
                    else{
                        // On failure the video is stopped, the progress dialog closed, and an
                        // error dialog chosen by the result code.
                        pageView.stopVideo();
                        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
                        ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), resultCode);
                    }
                }
            }
        });
        VideoUrlTask.enqueue(getVideoUrlLogic);
    }

    /**
     * Does nothing when no URL request was ever made; otherwise it cancels the latest one.
     */
    void cancelGetVideoUrl(){
        if (getVideoUrlLogic != null) {
            getVideoUrlLogic.cancel();
        }
    }

    void getItems(int loadIndex) {

        if (mLastRequestedIndex == -1) { // リクエスト中でなければ取得する
            // Rounds the index down to a block of 1200 and records it as the request in flight:
            // loadIndex 2500 stores 2400. While the mark is not -1, this method and checkUpdate do
            // nothing.
            mLastRequestedIndex = loadIndex / 1200 * 1200;
            ApiTask apiTask;
            // The request kind depends on the album type: plain or shared albums, group lists,
            // single groups, items outside albums, and an all-items query for any other type.
            switch (album.getType()) {

                case Album:
                case SharedAlbum:
                    apiTask = new AlbumItemsTask(album.getKey(), album.getGrouping(), album.getSortOrder(), ImageSize.getDefault(), loadIndex, 2000, album, false, false);
                    break;
                case ShotYearDateList:
                case ShotYearMonthDateList:
                case ShotDateList:
                case NonshotYearDateList:
                case NonshotYearMonthDateList:
                case NonshotDateList:
                case CameraList:
                case RatingList:
                case TagList:
                    // A group list spans several sub-albums. The flat loadIndex is mapped to a
                    // sub-album key and an index inside it, and the sub-album's own default sort
                    // replaces the group's.
                    AlbumGroup group = (AlbumGroup) album;
                    AlbumGroup.ItemPosition position = group.findItemAt(loadIndex);
                    AlbumList subGroup = group.findAlbumByKey(position.getAlbumKey());
                    String targetKind = AlbumList.ViewType.groupNameOf(subGroup.getType());
                    SortBy sortBy = SortHelper.getDefaultSortKey(subGroup.getType());// ソート項目をそのアルバムのものに変更
                    SortOrder sortOrder = SortHelper.getDefaultSortOrder(subGroup.getType());
                    apiTask = new GroupAlbumItemsTask(targetKind, position.getAlbumKey(), sortBy, sortOrder, ImageSize.getDefault(), position.getIndex(), 2000, album, loadIndex);
                    break;

                case ShotDate:
                case NonshotDate:
                case Camera:
                case Rating:
                case Tag:
                    targetKind = AlbumList.ViewType.groupNameOf(album.getType());
                    // Single groups take their id from the fragment arguments rather than from the
                    // album object.
                    String itemId = getArguments().getString("ARGUMENT_ITEM_GROUP_ID");
                    apiTask = new GroupAlbumItemsTask(targetKind, itemId, album.getGrouping(), album.getSortOrder(), ImageSize.getDefault(), loadIndex, 2000, album, false, false);
                    break;
                case UnfindAlbumItems:
                    apiTask = new GetRootItemsTask(album.getGrouping(), album.getSortOrder(), ImageSize.getDefault(), loadIndex, 2000, album, false, false);
                    break;

                default:
                    // mode stays null for every default type except the two named here.
                    AllItemsTask.ListMode mode = null;
                    if(album.getType() == AlbumList.ViewType.SnapBridge) mode = AllItemsTask.ListMode.SnapBridge;
                    else if(album.getType() == AlbumList.ViewType.LatestUpload) mode = AllItemsTask.ListMode.LatestUpload;
                    apiTask = new AllItemsTask(album.getGrouping(), album.getSortOrder(), ImageSize.getDefault(), loadIndex, 2000, mode, album, false, false);
            }

            // The callback clears the in-flight mark before anything else, so a new request can be
            // made even after a failure.
            apiTask.setCallback(new ApiTask.Callback(){
                @Override
                public void onResult(ResultCode resultCode, String resultCodeText, NisAPIResponse response) {
                    // ProgressDialogFragmentを消す
                    FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
                    mLastRequestedIndex = -1;

                    // 一件も取得できなかったのでエラーなんではないか
                    if (mAdapter.hasNoImage(getCurrentIndex())) {
                        if (mIndex >= mLastRequestedIndex && mIndex < mLastRequestedIndex + 1200) {

                            // A session token error shows its dialog and ends the callback, so no
                            // text code parsing or info refresh follows.
                            if (ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN.equals(resultCode)) {
                                ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), resultCode);
                                return;
                            }

                            if (ResultCode.ERROR_OFFLINE.equals(resultCode) || ResultCode.ERROR_MAINTENANCE.equals(resultCode)) {
                                ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), resultCode);
                            }
                        }
                    }

                    // A failure without an answer (ERROR_NETWORK, ERROR_FATAL) has no code to read.
                    if (resultCodeText != null && !ResultCode.ERROR_OFFLINE.equals(resultCode) && !ResultCode.ERROR_MAINTENANCE.equals(resultCode)) {
                        switch(resultCodeText){
                            case "NSSCS00001": // 正常終了
                                // A success answer is read as an item count response. If it holds
                                // an item, all views are refreshed and the current page updated;
                                // otherwise loadIndex is recorded as not found, and the dialog
                                // shows at once only when that index is the current page.
                                NisAPIItemCountResponse nisres = (NisAPIItemCountResponse) response;
                                if(nisres.checkExistItem()) {
                                    updateAllViews();
                                    updatePage(mIndex);
                                }
                                else{
                                    // If the user later pages to this index, updatePage sees
                                    // notFoundIndex and shows the dialog then.
                                    notFoundIndex = loadIndex;
                                    if(mIndex == notFoundIndex) showErrorAndUpdate();
                                }
                                break;
                            default:
                                ErrorDialogs.showApiErrorDialogByName(MyPhotoItemDetailFragment.this, resultCodeText, 0, isNetwork());
                                break;
                        }
                    }

                    // The info panel follows the current item whenever it is visible, whatever the
                    // result.
                    if (!mItemInfoFragment.isHidden()) {
                        updateItemInfo();
                    }
                }
            });
            ApiTask.enqueue(apiTask);
        }
    }

    // 表示中のアイテムがまだ存在するか確認する
    void checkUpdate(int loadIndex) {

        // Shares the in-flight mark with getItems, so a call made while either request is pending
        // is skipped without notice.
        if (mLastRequestedIndex == -1) { // リクエスト中でなければ確認する
            mLastRequestedIndex = loadIndex / 1200 * 1200;
            ApiTask apiTask;
            // Same type dispatch as getItems, but through the short constructors, which take no
            // image size and no fixed 2000 argument.
            switch (album.getType()) {

                case Album:
                case SharedAlbum:
                    apiTask = new AlbumItemsTask(album.getKey(), album.getGrouping(), album.getSortOrder(),loadIndex, album);
                    break;
                case ShotYearDateList:
                case ShotYearMonthDateList:
                case ShotDateList:
                case NonshotYearDateList:
                case NonshotYearMonthDateList:
                case NonshotDateList:
                case CameraList:
                case RatingList:
                case TagList:
                    AlbumGroup group = (AlbumGroup) album;
                    AlbumGroup.ItemPosition position = group.findItemAt(loadIndex);
                    AlbumList subGroup = group.findAlbumByKey(position.getAlbumKey());
                    String targetKind = AlbumList.ViewType.groupNameOf(subGroup.getType());
                    SortBy sortBy = SortHelper.getDefaultSortKey(subGroup.getType());// ソート項目をそのアルバムのものに変更
                    SortOrder sortOrder = SortHelper.getDefaultSortOrder(subGroup.getType());
                    apiTask = new GroupAlbumItemsTask(targetKind, position.getAlbumKey(), sortBy, sortOrder, position.getIndex(), album, true);
                    break;

                case ShotDate:
                case NonshotDate:
                case Camera:
                case Rating:
                case Tag:
                    targetKind = AlbumList.ViewType.groupNameOf(album.getType());
                    String itemId = getArguments().getString("ARGUMENT_ITEM_GROUP_ID");
                    apiTask = new GroupAlbumItemsTask(targetKind, itemId, album.getGrouping(), album.getSortOrder(), loadIndex, album, true);
                    break;
                case UnfindAlbumItems:
                    apiTask = new GetRootItemsTask(album.getGrouping(), album.getSortOrder(), loadIndex, album);
                    break;

                default:
                    AllItemsTask.ListMode mode = null;
                    if(album.getType() == AlbumList.ViewType.SnapBridge) mode = AllItemsTask.ListMode.SnapBridge;
                    else if(album.getType() == AlbumList.ViewType.LatestUpload) mode = AllItemsTask.ListMode.LatestUpload;
                    apiTask = new AllItemsTask(album.getGrouping(), album.getSortOrder(), mode, loadIndex, album);
            }

            apiTask.setCallback(new ApiTask.Callback(){
                @Override
                public void onResult(ResultCode resultCode, String resultCodeText, NisAPIResponse response) {
                    // ProgressDialogFragmentを消す
                    FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
                    mLastRequestedIndex = -1;

                    // A non-success code goes straight to a dialog chosen by type. On success the
                    // text code is parsed.
                    if (resultCode.equals(ResultCode.SUCCESS)) {
                        switch (resultCodeText) {
                            case "NSSCS00001": // 正常終了
                                // The item counts as gone when the count is 0, when the response
                                // holds no item, or when a selected item id is set and differs
                                // from the id returned. For example, if the selected item has been
                                // deleted and another item now answers at this index, the
                                // not-found dialog shows and a reload follows.
                                NisAPIItemCountResponse countResponse = (NisAPIItemCountResponse) response;
                                // アイテムが全削除されたときにcount=0でレスポンスが取得できる
                                if(countResponse.getItemCount() == 0
                                    || !countResponse.checkExistItem()
                                    || !(selectedItemId == null || selectedItemId.equals(countResponse.getItemId()))
                                ) {
                                    showErrorAndUpdate();
                                }else{
                                    // スクリーンアンロックされてない場合はロックを解除するまで処理しない
                                    if (!ScreenUnlockReceiver.isKeyguardLocked()) {
                                        onResumeScreenUnlock();
                                    } else {
                                        // Through the listener, onScreenUnlock finishes the resume
                                        // work once the keyguard is gone.
                                        ScreenUnlockReceiver.addListener(MyPhotoItemDetailFragment.this);
                                    }
                                }
                                break;
                            default:
                                ErrorDialogs.showApiErrorDialogByName(MyPhotoItemDetailFragment.this, resultCodeText, 0, true);
                                break;
                        }
                    } else {
                        ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), resultCode);
                    }
                }
            });
            ApiTask.enqueue(apiTask);
        }
    }

    /**
     * Reads the album model, which can return null for positions whose block is not loaded.
     * mAdapter.getItem reads the live page views instead.
     */
    PhotoItem getItem(int index) {
        return album.getItem(index);
    }

    void updatePage(int newIndex) {
        // Leaving a different page stops its plain video and cancels all image loads before the
        // index changes.
        if (mIndex != newIndex) {
            cancelCurrentView();
        }
        // A page recorded as not found is not shown: the dialog and the reload take its place, and
        // mIndex keeps its old value.
        if (notFoundIndex == newIndex) {
            showErrorAndUpdate();
        } else {
            mIndex = newIndex;
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.integer_slash_integer, mIndex + 1, mAdapter.getCount()));
            // The title shows the one-based position and the page count, and the options menu is
            // rebuilt for the new item.
            getActivity().supportInvalidateOptionsMenu();
            // Not forced, so a page that already holds an item keeps it.
            updateCurrentView(false);
        }
    }

    /**
     * force replaces the page's item with the album model's item for that index, which is how a
     * rotation's new orientation reaches the view.
     */
    void updateView(int index, boolean force) {
        MyPhotoItemPageView pageView = mAdapter.getView(index);
        if (pageView == null) return;

        if (force) pageView.setItem(getItem(index));

        PhotoItem item = pageView.getItem();
        // A page with no item means its block is not loaded, so a load is requested for that
        // index.
        if (item == null) {
            getItems(index);
        } else {
            // A larger image is fetched unless the page already shows the original or the print
            // image.
            if(!pageView.isOriginalImage() && !pageView.isPrint()) {
                getImageAsync(item, LayoutUtil.getAlbumViewSize(item, true));
            }

            // Videos also get their URL or their player prepared.
            if (item.isVideo()) {
                prepareVideo(pageView);
            }
        }

    }

    /**
     * Refreshes every live page from the model, then gives the current page its larger image and
     * video.
     */
    void updateAllViews() {
        mAdapter.updateAllViews();
        updateCurrentView(false);
    }

    void updateCurrentView(boolean force) {
        updateView(mIndex, force);
    }

    /**
     * Stops a plain video on the current page and cancels all image loads. Sphere videos are not
     * stopped here.
     */
    void cancelCurrentView() {
        MyPhotoItemPageView pageView = mAdapter.getView(mIndex);
        if (pageView == null) return;

        PhotoItem item = pageView.getItem();
        if (item == null) return;

        if (item.isVideo() && !item.isSphere()) {
            stopVideo(pageView);
        }

        cancelImageAsync();
    }

    /**
     * Like cancelCurrentView, but image loads keep running. Used while the pager is dragged or
     * settling.
     */
    void pauseCurrentView() {
        MyPhotoItemPageView pageView = mAdapter.getView(mIndex);
        if (pageView == null) return;

        PhotoItem item = pageView.getItem();
        if (item == null) return;

        if (item.isVideo() && !item.isSphere()) {
            stopVideo(pageView);
        }
    }

    /**
     * Prepares the current page's video again once the pager is idle.
     */
    void resumeCurrentView() {
        MyPhotoItemPageView pageView = mAdapter.getView(mIndex);
        if (pageView == null) return;

        PhotoItem item = pageView.getItem();
        if (item == null) return;

        if (item.isVideo()) {
            prepareVideo(pageView);
        }
    }

    /**
     * Three cases. Without a URL, the page is marked pending and a URL is requested. With a URL
     * but no active player, an offline device gets an error, a sphere video gets the browser
     * hookup, and a plain video gets the in-page player. With an active player, nothing happens.
     */
    void prepareVideo(MyPhotoItemPageView pageView) {
        if (pageView == null) return;
        if (pageView.getItem() == null) return;
        if (!pageView.getItem().isVideo()) return;

        PhotoItem item = pageView.getItem();

        if (item.getUrl() == null) { // 準備未完了なら作成
            pageView.gettingVideoUrl();
            getVideoUrlAsync(item);
        } else if (!pageView.isVideoActive()) {
            if (!ConnectivityReceiver.isConnected()) {
                FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
                // The offline case uses the API error dialog with a fixed code rather than the
                // result-code dialog.
                ErrorDialogs.showApiErrorDialog(this, -2, 0, isNetwork());
            } else if(item.isSphere()){
                // VR動画の場合
                setBrowserKick(pageView);
            }
            else {
                pageView.prepareNormalVideo();
            }
        }
    }

    /**
     * A video still waiting for its URL has nothing playing, so the URL request is cancelled
     * instead.
     */
    void stopVideo(MyPhotoItemPageView pageView) {
        if (pageView == null) return;
        if (pageView.getItem() == null) return;
        if (!pageView.getItem().isVideo()) return;

        if (pageView.getItem().getUrl() == null) { // まだURL待ちなので、リクエストをキャンセル
            cancelGetVideoUrl();
        } else {
            // 準備完了済みなので、すべて処理
            pageView.stopVideo();
        }
    }

    /**
     * Only request code 31 is handled, the one used to start the compare screen. The returned
     * index becomes current without animation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 31:
                if (data != null) {
                    int changedIndex = data.getExtras().getInt("ItemIndex");
                    // Remembered so that the onPageSelected caused by setCurrentItem skips the
                    // forced reload.
                    isChangedIndexInCompareMode = (mIndex != changedIndex);
                    mIndex = changedIndex;
                    mPager.setCurrentItem(mIndex, false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBookViewSlideShow(int resultType, int currentPageIndex) {
        switch (resultType) {
            case 29:
                mSlideShowLastIndex = currentPageIndex;
                break;
            default:
                break;
        }
    }

    @Override
    public void onSlideShow(int resultCode, int resultIndex) {
        switch(resultCode) {
            case 27:
                mSlideShowLastIndex = resultIndex;
                break;
            default:
                break;
        }
    }

    @Override
    public void onNmsSlideShow(int resultCode, int resultIndex) {
        switch(resultCode) {
            case 28:
                mSlideShowLastIndex = resultIndex;
                break;
            default:
                break;
        }
    }

    @Override
    public void dismissActionBarFinished() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item, container, false);
        mItemBlock = (LinearLayout) view.findViewById(R.id.item_block);
        mItemInfo = (FrameLayout) view.findViewById(R.id.item_info);
        mPager = (ItemViewPager) view.findViewById(R.id.pager);
        // The adapter takes the current album and rotation at creation, and setCount later
        // refreshes its album from the fragment.
        mAdapter = new ItemPagerAdapter(getActivity().getLayoutInflater(), album, mRotation);
        mHandler = new Handler();
        // After recreation the child manager has already restored the info fragment, so it is
        // looked up first, and a new one is created and added hidden only when it is absent.
        mItemInfoFragment = (MyPhotoItemInfoFragment) getChildFragmentManager().findFragmentById(R.id.item_info);

        if (mItemInfoFragment == null) {
            mItemInfoFragment = MyPhotoItemInfoFragment.newInstance(album.getType().ordinal(), album.getKey());
            getChildFragmentManager().beginTransaction().add(R.id.item_info, mItemInfoFragment).hide(mItemInfoFragment).commit();
        }

        // The count is set before the adapter is attached, so the pager starts with the right
        // number of pages.
        mAdapter.setCount(album.getCount());
        mPager.setAdapter(mAdapter);
        // A 30 dp margin between pages, converted to pixels for the current display.
        mPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources()
                .getDisplayMetrics()));
        mPager.setItemViewPagerCallback(this);
        mPager.setCurrentItem(mIndex);
        // The listener is added after setCurrentItem, so the starting position does not reach
        // onPageSelected; instantiateItem updates the first page instead.
        mPager.addOnPageChangeListener(this);

        // 更新フラグが立っていればアップデートをかける
        if (MyptApplication.isFlag() && mItemInfoFragment.isResumed()) {
            // Reload clears the pager count and fetches the album again, showing a progress
            // dialog.
            update();
        }

        setLayoutParams();
        return view;
    }

    /**
     * Runs at most once per action mode. canUpdateRotation is cleared on entry and set again only
     * when a new rotation mode is created.
     */
    private void saveRotationIfNeeded() {
        if (canUpdateRotation == false) return;
        canUpdateRotation = false;
        // mRotation 270 gives 2. A preview turned back to 0 gives 0, and nothing is sent.
        int deltaRotate = convertRotation(mRotation);
        // The id is taken now because the callback can run after the user has paged elsewhere; the
        // view is then found again by this id.
        final String itemId = mAdapter.getItem(mIndex).getItemId();
        // A non-zero mRequestedRotation means a rotation request is already out, so a second one
        // is not sent until its callback resets it.
        if (deltaRotate != 0 && mRequestedRotation == 0) {
            ProgressDialogFragment.newInstance(this, 1).show(getParentFragmentManager(), "TAG_PROGRESS");

            ApiTask task = new UpdateRotationTask(itemId, deltaRotate);
            task.setCallback(new ApiTask.Callback() {
                @Override
                public void onResult(ResultCode resultCode, String resultCodeText, NisAPIResponse response) {
                    FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
                    // Both rotation values are reset and the view turned back to 0 whatever the
                    // result, so the preview rotation never stays after the request.
                    mRequestedRotation = 0;
                    mRotation = 0;

                    // indexOf gives -1 when the page has been recycled. The view lookup then
                    // returns null, and the cache update below is skipped.
                    int index = mAdapter.indexOf(itemId);
                    View view = mAdapter.getView(index);
                    if (view != null) {
                        view.setRotation(0);
                    }

                    if (ResultCode.SUCCESS.equals(resultCode)) {

                        switch (resultCodeText) {

                            case "NSSCS00001": // 正常終了
                                cancelImageAsync();
                                // 通信完了後にキャッシュを更新する
                                if(index != -1) {
                                    // The new orientation is read from the first status entry of
                                    // the response and stored both in the cache store and on the
                                    // model item.
                                    String rotationValue = ((ResUpdateRotation)response).getUpdateRotation().getItemStatusList().get(0).getValue();
                                    DataCache.getCacheStore().updateItemOrient(getItem(index).getItemId(), rotationValue);
                                    mAdapter.album.getItem(index).setOrientation(Integer.parseInt(rotationValue));
                                    // Forced, so the current page re-reads its item with the new
                                    // orientation.
                                    updateView(mIndex, true);
                                    showToast(getString(R.string.completed));
                                }
                                break;
                            case "NSERO01203": // ファイル・ディレクトリが存在しません。
                                AutoDismissMessageDialogFragmentInfo info = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_FILE_NOT_FOUND);
                                AutoDismissMessageDialogFragment.newInstance(info, MyPhotoItemDetailFragment.this, 0).show(getParentFragmentManager(), null);
                                break;
                            default:
                                ErrorDialogs.showApiErrorDialogByName(MyPhotoItemDetailFragment.this, resultCodeText, 0, isNetwork());
                        }
                    } else {
                        ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), resultCode);
                    }
                }
            });
            ApiTask.enqueue(task);

            // Set after the task is queued, and the callback resets it to 0.
            mRequestedRotation = deltaRotate;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        mItemInfoFragment.setDirection(getResources().getString(R.string.item_info_direction));
        // A resume that does not follow compare or a slide show, with no saved checked flag, first
        // verifies the current item with the server. Other resumes go straight to refreshing
        // views, waiting for unlock if the keyguard is up.
        if (!(transitionedCompare == true || transitionedSlideShow == true || checkedItemIdFlg == true)) {
            checkUpdate(mIndex);
            // Saved in onSaveInstanceState, so a recreated fragment does not check again.
            checkedItemIdFlg = true;
        }
        else {
            // スクリーンアンロックされてない場合はロックを解除するまで処理しない
            if (!ScreenUnlockReceiver.isKeyguardLocked()) {
                onResumeScreenUnlock();
            } else {
                ScreenUnlockReceiver.addListener(this);
            }
        }
    }

    /**
     * Shared resume work: listen for connectivity, show the action bar with its hide timer, and
     * refresh all pages.
     */
    void onResumeScreenUnlock() {
        ConnectivityReceiver.addListener(this);
        showActionBar();
        updateAllViews();
    }

    @Override
    public void onScreenUnlock() {
        onResumeScreenUnlock();
    }

    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        // A reconnect refreshes all pages so that failed loads run again. A disconnect does
        // nothing.
        if (isConnected) {
            updateAllViews();
        }
    }

    @Override
    public boolean onBackPressed() {
        // The slide show fragments get the key first, then the info panel. True means one of them
        // consumed it.
        return (mItemSlideShowFragment != null && mItemSlideShowFragment.onBackPressed())
                || (mItemBookViewSlideShowFragment != null && mItemBookViewSlideShowFragment.onBackPressed())
                || mItemInfoFragment != null && mItemInfoFragment.onBackPressed();
    }

    /**
     * Restored in onCreate from saved state, and false on a fresh start.
     */
    private boolean checkedItemIdFlg; // ItemIdの確認済みフラグ

    /**
     * Both onPageSelected and onDestroyActionMode can call saveRotationIfNeeded for the same mode.
     * Clearing this flag on the first call makes the second call return at once, so the rotation
     * is sent only once.
     */
    private boolean canUpdateRotation = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before onResume, so a recreated screen skips the server check.
        checkedItemIdFlg = savedInstanceState != null ? savedInstanceState.getBoolean("STATE_KEY_CHECKED_ITEM_ID") : false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens a contextual bar with left and right rotate buttons. Each tap turns only the current
     * page's view, and the server save happens when the mode ends.
     */
    private void startActionMode() {

        mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.item_cab, menu);
                mode.setTitle(getString(R.string.rotation));
                // The tag carries the cancel flag, which onPause sets before finishing the mode.
                mode.setTag(new ActionModeInfo());
                canUpdateRotation = true;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mActionMode = null;
                // A cancelled mode, as from onPause, drops the preview rotation; a normal close
                // saves it.
                if (((ActionModeInfo)mode.getTag()).isCanceled()) {
                    mRotation = 0;
                    if (mAdapter.getView(mIndex) != null)
                        mAdapter.getView(mIndex).setRotation(0);
                } else {
                    saveRotationIfNeeded();
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_rotate_left:
                        // A left turn wraps: 0 becomes -90, then 270.
                        mRotation -= 90;
                        if (mRotation < 0)
                            mRotation += 360;
                        break;
                    case R.id.action_rotate_right:
                        // A right turn wraps: 270 + 90 = 360, which becomes 0.
                        mRotation = (mRotation + 90) % 360;
                        break;
                    default:
                        return false;
                }
                mAdapter.getView(mIndex).setRotation(mRotation);
                return true;
            }
        });

    }

    @Override
    public void onDialogResult(MessageDialogFragment source, int requestCode, int result, Bundle args) {
        // Code 2 logs out. Code 16 is the delete confirmation, and result 0 deletes the item from
        // storage as well.
        switch (requestCode) {
            case 2:
                FragmentUtil.logout(getActivity());
                break;
            case 16:
                if (result == 0) {
                    shouldRemoveFromStorage = true;
                    deleteItems(shouldRemoveFromStorage);
                }
                break;
        }
    }

    @Override
    public void onItemClick(ListDialogFragment source, int requestCode, int index, Bundle args) {
        // Codes 7 to 10 are the download size lists chosen by resolution, 15 is the delete choice
        // inside albums, and 30 is the slide show kind.
        switch (requestCode) {
            case 7:
            case 8:
            case 9:
            case 10:

                // Downloads need public storage. When it is not ready, a message shows and nothing
                // is queued.
                if (CacheStore.isPublicStorageReady() == false) {
                    MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_SD_NOT_MOUNTED), this, 0)
                            .show(getParentFragmentManager(), null);
                    break;
                }

                UploadServiceHelper.ItemUploadRequest info = new UploadServiceHelper.ItemUploadRequest();
                info.setItemIds(new String[]{getItem(mIndex).getItemId()});
                // 先頭以外の選択肢は、画像サイズに応じて省かれた選択肢の分だけずらす
                if(index != 0) index += requestCode - 7;
                // With code 9 and list index 1, the index becomes 3, so DOWNLOAD_SIZES[3] is used.
                // Index 0 always reads the first entry.
                info.setImageType(ApiConstants.DOWNLOAD_SIZES[index]);
                info.setGroupInfo(album.getType().ordinal(), album.getKey(), album.getName());
                // The parent group type and id fall back to the root type and "1" when the
                // arguments lack them.
                info.setParentGroup(getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", AlbumList.ViewType.Root.ordinal()), getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID", "1"));
                UploadServiceHelper.startItemUpload(info);
                break;

            case 15:
                // The first option only removes the item from the album. Any other option asks for
                // delete confirmation under code 16.
                if (index < 1) {
                    shouldRemoveFromStorage = false;
                    deleteItems(shouldRemoveFromStorage);
                } else {
                    MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.CONFIRM_DELETE_ITEM), this, 16)
                            .show(getParentFragmentManager(), null);
                }
                break;
            case 30:
                // The list index picks the slide show kind, and 3 means book view.
                startSlideShow(index);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(int requestCode, boolean addNewAlbum, int type, String itemId, String title, boolean isEdit) {
        // Code 11 comes from the add-to-album picker. Choosing a new album first asks for a name
        // under code 14; otherwise the item is added to the chosen list at once.
        switch (requestCode) {
            case 11:
                if (addNewAlbum == true) {
                    DialogFragment fragment = RenameAlbumDialogFragment.newInstance(this, 14);
                    fragment.show(getParentFragmentManager(), null);
                } else {
                    addItemsToAlbum(DataCache.loadList(type, itemId));
                }
                break;
            default:
                break;
        }
    }

    /** RenameAlbumDialogFragment.OnRenameAlbumListener ***************************** */

    @Override
    public void onRenameAlbum(RenameAlbumDialogFragment source, int requestCode, int result, String currentName, String albumName, Bundle args) {
        // Code 14 creates the album, and onAddItemGroupEnd then adds the current item to it.
        switch (requestCode) {
            case 14:
                addAlbum(albumName);
                break;
            default:
                break;
        }
    }

    /**
     * The album is created through the dispatcher, with this fragment as listener, while the
     * progress dialog shows.
     */
    private void addAlbum(String albumName) {
        ProgressDialogFragment.newInstance(this, 0).show(getParentFragmentManager(), "TAG_PROGRESS");
        RequestDispatcher.getInstance().addItemGroup(DataCache.getAddAlbumList(), albumName, false, this);
    }

    @Override
    public void onAddItemGroupEnd(RequestDispatcher dispatcher, MediaObject list, String groupTitle, boolean isEdit, int result, String itemId) {

        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");

        // Result 0 means the album exists. It is then looked up by the returned id and the item
        // added to it.
        if (result == 0) {
            addItemsToAlbum(DataCache.getNamedList(itemId));
        } else {
            ErrorDialogs.showApiErrorDialog(this, result, 0, isNetwork());
        }
    }

    private void addItemsToAlbum(MediaObject list) {
        // ProgressDialogFragmentを出す
        ProgressDialogFragment.newInstance(this, 0).show(getParentFragmentManager(), "TAG_PROGRESS");

        // Only the current item is added, by its id read from the album model.
        String[] itemIds = {getItem(mIndex).getItemId()};
        RequestDispatcher.getInstance().addItemsToAlbum(list, null, itemIds, this);
    }

    @Override
    public void onAddItemsToAlbumEnd(RequestDispatcher dispatcher, MediaObject list, String result, String[] successIds, int resultCode) {
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");

        // A non-zero code shows the error. On success the screen reloads when the target is the
        // album being viewed, and when viewing items outside albums the cached group of those
        // items is invalidated instead.
        if (resultCode != 0) {
            ErrorDialogs.showApiErrorDialog(this, resultCode, 0, isNetwork());
        }
        else {
            showToast(getString(R.string.added));

            if (album.getKey().equals(list.getKey())) {
                update();
            } else if (album.getType() == AlbumList.ViewType.UnfindAlbumItems) {
                DataCache.getCacheStore().invalidateGroupAlbumByMode(AlbumList.ItemKind.UnfindAlbumItems.getValue(), 0);
            }
        }
    }

    private void startPostedPhotosShare(String[] itemIds, AlbumList.ViewType viewType, String albumId) {
        // Opens the share screen for the given ids, then fetches the root library in a separate
        // request so its album can be marked valid in the cache.
        Intent intent = new Intent(getActivity(), ShareActivity.class);
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", 65539);
        intent.putExtra("EXTRA_ITEM_GROUP_ID", "AllItemList");
        intent.putExtra("EXTRA_ITEM_ID_LIST", itemIds);
        intent.putExtra("EXTRA_POSTED_PHOTOS", "true");
        startActivity(intent);
        // As with the new-album share, viewing items outside albums invalidates their cached
        // group.
        if (album.getType() == AlbumList.ViewType.UnfindAlbumItems) {
            DataCache.getCacheStore().invalidateGroupAlbumByMode(AlbumList.ItemKind.UnfindAlbumItems.getValue(), 0);
        }

        // ルートライブラリのアルバムIDを保存する
        ApiTask task = new GetRootLibraryTask(1);
        task.setCallback(new ApiTask.Callback() {
            @Override
            public void onResult(ResultCode resultCode, String resultCodeText, NisAPIResponse response) {
                // The response is cast before the result is checked, and it is read only in the
                // success branch.
                ResGetRootLibrary library = (ResGetRootLibrary) response;
                switch (resultCode) {
                    case SUCCESS:
                        if (!resultCodeText.equals("NSSCS00001")) {
                            ErrorDialogs.showApiErrorDialogByName(MyPhotoItemDetailFragment.this, resultCodeText, 0, true);
                            break;
                        }
                        // The root album, the first root library entry, is marked valid.
                        DataCache.getCacheStore().validateAlbum(library.getGetRootLibrary().getRootLibraryList().get(0).getAlbum().getAlbumId());
                        break;
                    default:
                        ErrorDialogs.showApiErrorDialogByName(MyPhotoItemDetailFragment.this, "", 0, true);
                        break;
                }
            }
        });
        // Run with execute rather than through the shared queue.
        task.execute();
    }

    private void update() {
        // With a zero count the adapter reports its single placeholder page, and then the album is
        // fetched again.
        mAdapter.setCount(0);
        updateAlbumInfo();
    }

    private void updateAlbumInfo() {
        ApiTask apiTask;

        // The progress dialog shown here is closed in updateAlbumEnd.
        ProgressDialogFragment.newInstance(this, 1).show(getParentFragmentManager(), "TAG_PROGRESS");

        // The depth of the album type, used only by the group list query.
        int typeCode = AlbumList.ViewType.depthOf(album.getType());
        // Item tasks get a small first window of 0 and 3. Group lists use a group-album query with
        // 1500 and the type depth.
        switch (album.getType()) {
            case Album:
            case SharedAlbum:
                apiTask = new AlbumItemsTask(album.getKey(), album.getGrouping(), album.getSortOrder(), "", 0, 3, album, true, false);
                break;
            case UnfindAlbumItems:
                apiTask = new GetRootItemsTask(album.getGrouping(), album.getSortOrder(), "", 0, 3, album, true, false);
                break;
            case ShotYearDateList:
            case ShotYearMonthDateList:
            case ShotDateList:
            case NonshotYearDateList:
            case NonshotYearMonthDateList:
            case NonshotDateList:
            case CameraList:
            case RatingList:
            case TagList:
                AlbumGroup group = (AlbumGroup) album;
                String targetKind = AlbumList.ViewType.groupNameOf(group.getType());
                SortBy sortby = group.getGrouping();
                SortOrder sortOrder = group.getSortOrder();
                apiTask = new GroupAlbumTask(targetKind, sortby, sortOrder, 0, "", 0, 1500, typeCode);
                break;
            case ShotDate:
            case NonshotDate:
            case Camera:
            case Rating:
            case Tag:
                targetKind = AlbumList.ViewType.groupNameOf(album.getType());
                String itemId = getArguments().getString("ARGUMENT_ITEM_GROUP_ID");
                apiTask = new GroupAlbumItemsTask(targetKind, itemId, album.getGrouping(), album.getSortOrder(), "", 0, 3, album, true, false);
                break;
            default:
                AllItemsTask.ListMode mode = null;
                if(album.getType() == AlbumList.ViewType.SnapBridge) mode = AllItemsTask.ListMode.SnapBridge;
                else if(album.getType() == AlbumList.ViewType.LatestUpload) mode = AllItemsTask.ListMode.LatestUpload;
                apiTask = new AllItemsTask(album.getGrouping(), album.getSortOrder(), "", 0, 3, mode, album, true, false);
        }

        apiTask.setCallback(new ApiTask.Callback() {
            @Override
            public void onResult(ResultCode resultCode, String resultCodeText, NisAPIResponse response) {
                // All result handling is in updateAlbumEnd.
                updateAlbumEnd(resultCodeText, resultCode);
            }
        });
        ApiTask.enqueue(apiTask);
    }

    private void updateAlbumEnd(String resultCodeText, ResultCode resultCode) {
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");

        // A session token error shows its dialog and, not being a success, goes no further.
        if (ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN.equals(resultCode)) {
            ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), resultCode);
        }

        if (ResultCode.SUCCESS.equals(resultCode)) {
            switch (resultCodeText) {
                case "NSSCS00001":
                    // A successful reload clears the application edit flag, so slide show and
                    // compare come back to the menu.
                    MyptApplication.setFlag(false);
                    // The old index is kept because the album object is replaced below.
                    int _index = mIndex;
                    if (GalleryViewHelper.isListType(album.getType())) {
                        // リスト表示のアルバムはキャッシュを破棄する
                        DataCache.getCacheStore().invalidateAlbum(album.getKey());
                    }
                    // The album becomes a new model built from its type and key, and its view type
                    // is written back to the cache store.
                    this.album = AlbumList.of(album.getType(), album.getKey());
                    // ViewTypeを更新
                    DataCache.getCacheStore().updateAlbumType(album.getKey(), AlbumList.ViewType.depthOf(album.getType()));

                    // With items left, the pager is reattached and the index clamped to the last
                    // item: index 10 with 5 items becomes 4.
                    if (album.getCount() > 0) {
                        mAdapter.setCount(album.getCount());
                        mPager.setAdapter(mAdapter);
                        if (_index >= album.getCount()) {
                            _index = album.getCount() - 1;
                        }
                        mPager.setCurrentItem(_index);
                        updatePage(_index);

                        if (!mItemInfoFragment.isHidden()) {
                            updateItemInfo();
                        }
                    } else {
                        // An empty album closes the screen. For any type other than all items, all
                        // items are fetched first with default sort, and the screen closes only if
                        // that call succeeds.
                        if(album.getType() != AlbumList.ViewType.AllItems) {
                            ProgressDialogFragment.newInstance(this, 1).show(getParentFragmentManager(), "TAG_PROGRESS");
                            SortBy sortBy = SortHelper.getDefaultSortKey(AlbumList.ViewType.AllItems);
                            SortOrder sortOrder = SortHelper.getDefaultSortOrder(AlbumList.ViewType.AllItems);
                            ApiTask task = new AllItemsTask(sortBy, sortOrder, ImageSize.getDefault(), null);
                            task.setCallback(new ApiTask.Callback() {
                                @Override
                                public void onResult(ResultCode resultCode, String resultCodeText, NisAPIResponse response) {
                                    FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");

                                    if(ResultCode.SUCCESS.equals(resultCode)){
                                        getActivity().finish();
                                    }
                                    else{
                                        ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), resultCode);
                                    }
                                }
                            });
                            ApiTask.enqueue(task);
                        }
                        else{
                            getActivity().finish();
                        }
                    }
                    break;
                default:
                    ErrorDialogs.showApiErrorDialogByName(this, resultCodeText, 0, isNetwork());
                    break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Shared albums get their own menu resource.
        inflater.inflate(AlbumList.ViewType.SharedAlbum.equals(album.getType()) ? R.menu.share_item : R.menu.myphoto_item, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Visibility follows the current item. Item actions hide while it is not loaded, rotation
        // needs a plain photo and download an image-like item. Slide show and compare hide while
        // the edit flag is set, and compare also needs more than one item.
        menu.findItem(R.id.action_detail_info).setVisible(mItemInfoFragment == null || mItemInfoFragment.isHidden());

        PhotoItem item = getItem(mIndex);

        if (!AlbumList.ViewType.SharedAlbum.equals(album.getType())) {
            menu.findItem(R.id.action_add_to_album).setVisible(item != null);
            menu.findItem(R.id.action_share_new_album).setVisible(item != null);
            menu.findItem(R.id.action_share_post_album).setVisible(item != null);
            // Remove-from-album shows only for plain albums.
            menu.findItem(R.id.action_remove_from_album).setVisible(AlbumList.ViewType.Album.equals(album.getType()));
        }
        menu.findItem(R.id.action_download).setVisible(item != null && item.isImageLike());
        menu.findItem(R.id.action_rotation).setVisible(item != null && item.isPlainPhoto());
        if (AlbumList.ViewType.SharedAlbum.equals(album.getType())) {
            menu.findItem(R.id.action_delete).setVisible(false);
        } else {
            menu.findItem(R.id.action_delete).setVisible(item != null);
        }
        menu.findItem(R.id.action_slideshow).setVisible(item != null && !MyptApplication.isFlag());
        MenuItem itemCompare = menu.findItem(R.id.action_compare);
        // The compare entry may be absent from the inflated menu, so it is checked for null.
        if (itemCompare != null) {
            itemCompare.setVisible(album.getCount() > 1 && !MyptApplication.isFlag());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // While attached, any rotation mode is finished as cancelled, pending tasks and image
        // loads are cancelled, dispatcher callbacks dropped, and a leftover progress dialog
        // closed. The rotation and in-flight request marks are reset so the next resume can send
        // requests again.
        if (!isDetached()) {
            if (mActionMode != null) {
                ((ActionModeInfo) mActionMode.getTag()).setCanceled(true);
                // Marked cancelled before finish, so onDestroyActionMode discards the preview
                // rotation instead of saving it.
                mActionMode.finish();
            }

            if (getVideoUrlLogic != null) {
                getVideoUrlLogic.cancel();
            }

            ApiTask.cancelAll(); // 終了する際に処理中のタスクをキャンセル
            ItemInfoTask.cancelAll(); // 終了する際に処理中のタスクをキャンセル

            if (deleteItemsLogic != null) {
                deleteItemsLogic.cancel();
            }

            cancelImageAsync();
            RequestDispatcher.getInstance().removeListener(this);

            // もし消し忘れがあれば消す
            Fragment progress = getParentFragmentManager().findFragmentByTag("TAG_PROGRESS");
            // dismissAllowingStateLoss skips the saved-state check that a plain dismiss makes.
            if (progress != null) ((ProgressDialogFragment)progress).dismissAllowingStateLoss();

            mRequestedRotation = 0;
            // 処理中のリクエストのステータスをリセットしておく
            mLastRequestedIndex = -1;
        }

        ((AppCompatActivity)getActivity()).getSupportActionBar().removeOnMenuVisibilityListener(mOnMenuVisibilityListener);
        // The pending action bar hide is removed along with the menu visibility listener.
        mHandler.removeCallbacks(mDismisser);

        // The connectivity and unlock listeners added on resume are removed here, so no callbacks
        // arrive while the screen is paused.
        ConnectivityReceiver.removeListener(this);
        ScreenUnlockReceiver.removeListener(this);

        // Stops the current plain video and image loads last.
        cancelCurrentView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the index, the checked flag read in onCreate, and any upload info.
        outState.putInt("STATE_KEY_ITEM_INDEX", mIndex);
        outState.putBoolean("STATE_KEY_CHECKED_ITEM_ID", checkedItemIdFlg);
        if (mUploadInfo != null) {
            outState.putParcelable("STATE_KEY_UPLOAD_INFO", mUploadInfo);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isHandled = false;

        if (item.getItemId() == R.id.action_detail_info) {
            // Info fills the panel for the current item, shows it, and restarts the action bar
            // hide with delay 4000.
            updateItemInfo();
            mItemInfoFragment.showItemInfo(200);
            mHandler.removeCallbacks(mDismisser);
            dismissActionBar(4000);
            return true;
        } else if (item.getItemId() == R.id.action_slideshow) {
            // The chosen slide show kind comes back in the list onItemClick under code 30.
            DialogFragment dialog = ListDialogFragment.newInstance(new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.SLIDESHOW), this, 30);
            dialog.show(getParentFragmentManager(), null);
            return true;
        } else if (item.getItemId() == R.id.action_add_to_album) {
            // The picker's choice comes back in the album onItemClick under code 11.
            DialogFragment fragment = SelectAlbumDialogFragment.newInstance(this, 11, "add_to_album_from_photos_list_mode", getArguments().getString("ARGUMENT_ITEM_GROUP_ID"));
            fragment.show(getParentFragmentManager(), null);
            return true;
        } else if (item.getItemId() == R.id.action_share_new_album) {
            Intent intent = new Intent(getActivity(), ShareActivity.class);

            intent.putExtra("EXTRA_ITEM_GROUP_TYPE", 65548);
            intent.putExtra("EXTRA_ITEM_GROUP_ID", ItemKind.AllItemList.getValue());
            // Opens the share screen with only the current item.
            intent.putExtra("EXTRA_ITEM_ID_LIST", new String[] { getItem(mIndex).getItemId() });
            startActivity(intent);
            if (AlbumList.ViewType.UnfindAlbumItems.equals(album.getType())) {
                DataCache.getCacheStore().invalidateGroupAlbumByMode(AlbumList.ItemKind.UnfindAlbumItems.getValue(), 0);
            }
            return true;

        } else if (item.getItemId() == R.id.action_share_post_album) {
            startPostedPhotosShare(new String[]{ getItem(mIndex).getItemId() }, album.getType(), album.getKey());
            return true;

        } else if (item.getItemId() == R.id.action_download) {

            // The check records a grant at once only if all needed permissions are already held.
            // Otherwise it starts a request and this tap ends here.
            checkPermissionWriteExternalStorage();
            if(isPermissionStorageGranted == false) return true;

            // A size dialog already open under TAG_KEEP_ACTION_MODE blocks a second one.
            if (getParentFragmentManager().findFragmentByTag("TAG_KEEP_ACTION_MODE") != null)
                return true;

            mHandler.removeCallbacks(mDismisser);
            dismissActionBar(4000);

            if (UploadServiceHelper.hasCapacity()) {

                final PhotoItem photoItem = mAdapter.getItem(mIndex);
                // The larger side picks the size list and its request code. 800x600 gives 800, so
                // the list for up to 1024 under code 8; anything over 1024 uses code 7.
                int resolution = Math.max(photoItem.getResW(), photoItem.getResH());
                ListDialogFragmentInfo opt;
                int req_code;
                if(resolution <= 320){
                    opt = new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.DOWNLOAD_SIZE4);
                    req_code = 10;
                }
                else if(resolution <= 640){
                    opt = new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.DOWNLOAD_SIZE3);
                    req_code = 9;
                }
                else if(resolution <= 1024){
                    opt = new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.DOWNLOAD_SIZE2);
                    req_code = 8;
                }
                else{
                    opt = new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.DOWNLOAD_SIZE1);
                    req_code = 7;
                }
                DialogFragment dialog = ListDialogFragment.newInstance(opt, this, req_code);
                dialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                return true;

            } else {
                // With no upload capacity left, a limit message shows instead of the size list.
                DialogFragment dialog = MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_RESERVE_COUNT), this, 0);
                dialog.show(getParentFragmentManager(), null);
            }

        } else if (item.getItemId() == R.id.action_rotation) {
            mHandler.removeCallbacks(mDismisser);
            // Rotation starts from 0 each time, and the action mode handles the taps.
            mRotation = 0;
            startActionMode();
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            // Albums offer remove or delete. Other views ask to confirm the delete directly under
            // code 16.
            if (album.isAlbum()) {
                DialogFragment dialog = ListDialogFragment.newInstance(new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.DELETE_ITEMS_IN_ALBUM), this, 15);
                dialog.show(getParentFragmentManager(), null);
            } else {
                DialogFragment dialog = MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.CONFIRM_DELETE_ITEM), this, 16);
                dialog.show(getParentFragmentManager(), null);
            }

            return true;
        } else if (item.getItemId() == R.id.action_remove_from_album) {
            // Removes the current item from the album without deleting it.
            deleteItems(false);
            return true;
        } else if (item.getItemId() == R.id.action_compare) {

            Intent intent = new Intent(getActivity(), MyPhotoCompareItemActivity.class);
            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"));
            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));
            intent.putExtra("EXTRA_ITEM_GROUP_TYPE", getArguments().getInt("ARGUMENT_ITEM_GROUP_TYPE"));
            intent.putExtra("EXTRA_ITEM_GROUP_ID", getArguments().getString("ARGUMENT_ITEM_GROUP_ID"));
            intent.putExtra("EXTRA_ITEM_INDEX", mIndex);
            // Item ids are sent only for pages that are live in the adapter.
            if(mAdapter.getItem(mIndex) != null) intent.putExtra("EXTRA_ITEM_ID", mAdapter.getItem(mIndex).getItemId());

            // 次に表示するIndex
            int nextIndex = mIndex + 1 < album.getCount() ? mIndex + 1 : mIndex - 1;
            // The next item is the following one, or the previous one on the last page: index 4 of
            // 5 gives 3.
            if(mAdapter.getItem(nextIndex) != null) intent.putExtra("EXTRA_NEXT_ITEM_ID", mAdapter.getItem(nextIndex).getItemId());

            // Makes the next onResume skip the item check.
            transitionedCompare = true;

            startActivityForResult(intent, 31);

            return isHandled;
        } else {
            // Any other id goes to the base class.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Set on the dialog path before deleteItems, and read in onDeleteItemsEnd to pick the toast
     * text.
     */
    private boolean shouldRemoveFromStorage;

    private void deleteItems(boolean alsoDeleteFromStorage) {
        // With storage deletion, a delete task runs and the caches are rebuilt in its callback.
        // Otherwise the dispatcher removes the item from the album and onDeleteItemsEnd finishes
        // the work.
        ProgressDialogFragment.newInstance(this, 1).show(getParentFragmentManager(), "TAG_PROGRESS");

        // ストレージから削除する場合とアルバムから外す場合で処理を分ける
        if(alsoDeleteFromStorage) {
            ArrayList<String> ids = new ArrayList<String>();
            // Only the current page's item, read from its live view.
            ids.add(mAdapter.getItem(mIndex).getItemId());
            deleteItemsLogic = new DeleteItemsTask(ids);
            deleteItemsLogic.setCallback(new ApiTask.Callback() {
                @Override
                public void onResult(ResultCode resultCode, String resultCodeText, NisAPIResponse response) {
                    FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");

                    if(ResultCode.SUCCESS.equals(resultCode)) {
                        switch(resultCodeText){
                            case "NSSCS00001":
                                showToast(getString(R.string.deleted));
                                // ライブラリ配下の各アルバムのキャッシュを壊す
                                DataCache.getCacheStore().invalidateAllRecords();
                                // グループ表示の場合はグループのキャッシュも壊す
                                switch(album.getType()){
                                    case ShotDateList:
                                    case ShotYearDateList:
                                    case ShotYearMonthDateList:
                                    case NonshotDateList:
                                    case NonshotYearDateList:
                                    case NonshotYearMonthDateList:
                                    case CameraList:
                                    case RatingList:
                                    case TagList:
                                    case ShotDate:
                                    case NonshotDate:
                                    case Camera:
                                    case Rating:
                                    case Tag:
                                        DataCache.getCacheStore().invalidateGroupAlbumByMode(album.getKey(), AlbumList.ViewType.depthOf(album.getType()));
                                        break;
                                }

                                // The root list is refreshed and saved. For an album opened from a
                                // folder, the folder's list is too.
                                MediaObject list = DataCache.getRootList();
                                list.refresh();
                                DataCache.saveList(list);
                                if (album.getType() == AlbumList.ViewType.Album
                                && getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE") == AlbumList.ViewType.Folder.ordinal()){
                                    list = DataCache.loadList(65547, getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));
                                    list.refresh();
                                    DataCache.saveList(list);
                                }

                                // Last the pager reloads, and an album left empty then closes the
                                // screen through updateAlbumEnd.
                                update();
                                break;
                            default:
                                ErrorDialogs.showApiErrorDialogByName(MyPhotoItemDetailFragment.this, resultCodeText, 0, isNetwork());
                                break;
                        }
                    }
                    else{
                        ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), resultCode);
                    }
                }
            });
            deleteItemsLogic.execute();
        }
        else{
            // The group is given by the fixed type 65548 and the album key.
            BaseListItem groupInfo = BaseListItem.createForType(65548, album.getKey());
            String[] itemIds = {mAdapter.getItem(mIndex).getItemId()};
            RequestDispatcher.getInstance().deleteItems(groupInfo, itemIds, alsoDeleteFromStorage, this);
        }
    }

    @Override
    public void onDeleteItemsEnd(RequestDispatcher dispatcher, MediaObject list, String[] ids, boolean deleteInCloud, int result) {
        // Result 0 shows a toast, invalidates all cached records, refreshes the root list and a
        // parent folder list, then reloads. Any other result shows an API error.
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
        if (result == 0) {
            // アルバムから削除
            showToast(getString(shouldRemoveFromStorage ? R.string.deleted : R.string.removed));
            // ライブラリ配下の各アルバムのキャッシュを壊す
            DataCache.getCacheStore().invalidateAllRecords();
            MediaObject newList = DataCache.getRootList();
            newList.refresh();
            DataCache.saveList(newList);
            if (album.getType() == AlbumList.ViewType.Album
                    && getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE") == AlbumList.ViewType.Folder.ordinal()) {
                newList = DataCache.loadList(65547, getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));
                newList.refresh();
                DataCache.saveList(newList);
            }

            update();
        } else {
            ErrorDialogs.showApiErrorDialog(this, result, 0, isNetwork());
        }

    }

    public void showToast(String text) {
        // The previous toast is cancelled, so quick actions do not queue messages.
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
        mToast.show();
    }

    @Override
    public void onStartVideo(MyPhotoItemPageView pageView) {

    }

    @Override
    public void onStopVideo(MyPhotoItemPageView pageView) {

    }

    /**
     * Replaces the page's tap action for sphere items. The spinner is hidden, the sphere play
     * button shown, and a tap opens the item's sphere photo or movie URI in a custom tab.
     */
    public void setBrowserKick(MyPhotoItemPageView view) {
        Log.d("setBrowserKick", "ブラウザキック準備完了");

        view.hideProgress();

        view.showSpherePlayButton();

        Uri uri;

        // VR動画フラグあるかないか
        if (view.getItem().isVideo()){
            uri = view.getItem().getSphereMovieUri();
        } else {
            // VR写真　
            uri = view.getItem().getSpherePhotoUri();
        }

        // The URI is taken now, and the installed browser is checked only when the page is tapped.
        view.setSubstituteOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chromeがインストールされているかチェック
                PackageManager packageManager = getContext().getPackageManager();
                // Walks all installed applications, looking for the browser package by name and
                // enabled state.
                List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
                boolean isFind = false;
                for(ApplicationInfo packageInfo : packages){
                    try {
                        PackageInfo pkgInfo = packageManager.getPackageInfo(packageInfo.packageName, PackageManager.GET_META_DATA);
                        if(packageInfo.packageName.equals("com.android.chrome") && packageInfo.enabled == true){

                            // バージョンをチェック
                            int period = pkgInfo.versionName.indexOf(".");
                            // The major version is the text before the first dot: "46.0.1" gives
                            // 46, which passes the check of 45.
                            String version = pkgInfo.versionName.substring(0, period);

                            if(Integer.parseInt(version) >= 45){
                                isFind = true;
                                // chrome v45以降ある
                                launchCustomTabs(uri);
                                break;
                            }
                        }
                    } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
                        // A failed lookup or launch for one package is printed and the loop goes
                        // on.
                        e.printStackTrace();
                    }
                }

                // ストアからインストールのダイアログを出す
                if(isFind == false) {
                    MessageDialog dialog = MessageDialog.newInstance(null, getString(R.string.error_not_exists_chrome), getString(R.string.ok), null, false);
                    dialog.setListener(new MessageDialog.DialogListener() {
                        @Override
                        public void onResult(int result){
                            // Result 0 from the dialog opens the store details page for the
                            // browser in a new task.
                            if(result == 0){
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.android.chrome"));
                                marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(marketIntent);
                            }
                        }
                    });
                    dialog.show(getActivity().getSupportFragmentManager(), null);
                }
            }
        });
    }

    private void launchCustomTabs(Uri uri){
        // Builds a custom tab with the translucent toolbar color, a back arrow as the close button
        // and slide animations both ways, and pins it to the browser package checked before
        // launch.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(null);

        // Set toolbar colors
        builder.setToolbarColor(ContextCompat.getColor(getContext(), R.color.translucent_black3));

        // Set back button icon.
        int backButtonResourceId = R.drawable.ic_arrow_back_white_24dp;
        Bitmap backButtonIcon = BitmapFactory.decodeResource(getResources(), backButtonResourceId);
        builder.setCloseButtonIcon(backButtonIcon);

        builder.setStartAnimations(getContext(), R.anim.slide_in_right, R.anim.slide_out_left);
        builder.setExitAnimations(getContext(), R.anim.slide_in_left, R.anim.slide_out_right);

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.intent.setPackage("com.android.chrome");
        customTabsIntent.launchUrl(getActivity(), uri);
    }

    @Override
    public void onVideoError(MyPhotoItemPageView pageView) {
        // Ignored unless it comes from the current page. Otherwise it closes progress, shows the
        // error for code -11 and stops the video.
        if(pageView != mAdapter.getView(mIndex)) return;
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
        ErrorDialogs.showApiErrorDialog(this, -11, 0, isNetwork());
        stopVideo(pageView);
    }

    @Override
    public void onPrepareVideo(MyPhotoItemPageView pageView) {
        // Hides the action bar at once when the current page's video is ready.
        if(pageView == mAdapter.getView(mIndex)) dismissActionBar(0);
    }

    private void showErrorAndUpdate() {
        // Cleared first, so updatePage can show that index again after the reload.
        notFoundIndex = -1;
        AutoDismissMessageDialogFragmentInfo info = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_FILE_NOT_FOUND);
        AutoDismissMessageDialogFragment.newInstance(info, this, 0).show(getParentFragmentManager(), null);
        // ダイアログが消えた後にリストを更新する
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs after the dialog's own delay. It refreshes the root list and, for an album
                // opened from a folder, the folder list, then reloads.
                MediaObject list = DataCache.getRootList();
                list.refresh();
                DataCache.saveList(list);
                if (album.getType() == AlbumList.ViewType.Album
                        && getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE") == AlbumList.ViewType.Folder.ordinal()){
                    list = DataCache.loadList(65547, getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));
                    list.refresh();
                    DataCache.saveList(list);
                }
                // A screen left meanwhile has no fragment manager to show the reload's progress in.
                if (isAdded()) update();
            }
        }, info.getDelayMillis());
    }

    /**
     * Pages are views kept in a sparse array by position, and destroyed views are pooled for
     * reuse. The page count is at least 1, so the pager always has a page while the album is empty
     * or reloading.
     */
    private class ItemPagerAdapter extends PagerAdapter {

        private LayoutInflater mInflater;
        private int mCount;
        /**
         * Views the pager destroyed, which instantiateItem takes before inflating new ones.
         */
        private ArrayList<MyPhotoItemPageView> mRemovedViews;
        private SparseArray<MyPhotoItemPageView> mViews;
        /**
         * The adapter's own album reference, refreshed from the fragment in setCount and used to
         * fill pages that have no item.
         */
        private AlbumList album;
        /**
         * The starting rotation, applied to the current page when it is created.
         */
        private int mRotation;

        public ItemPagerAdapter(LayoutInflater inflater, AlbumList albums, int rotate) {
            mInflater = inflater;
            mViews = new SparseArray<MyPhotoItemPageView>();
            mRemovedViews = new ArrayList<MyPhotoItemPageView>();
            this.album = albums;
            this.mRotation = rotate;
        }

        /**
         * Cancels every image load, not only the given photo's.
         */
        public void cancelGetThumbnailImage(PhotoItem photo) {
            cancelImageAsync();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            MyPhotoItemPageView item = (MyPhotoItemPageView) object;

            // A page with an item cancels loads unless it shows only a thumbnail, then forgets its
            // item, so a reused view starts empty.
            if (item.getItem() != null) {
                if (!item.isThumbnail())
                    cancelImageAsync();
                item.setItem(null);
            }

            container.removeView(item);
            // Removed from the live map, so position lookups return null for pages off screen.
            mViews.remove(position);
            mRemovedViews.add(item);
        }

        public void dismissActionBar(int delay) {
            MyPhotoItemDetailFragment.this.dismissActionBar(delay);
        }

        @Override
        public int getCount() {
            // An mCount of 0 reports one page.
            return Math.max(1, mCount);
        }

        public PhotoItem getItem(int index) {
            // Only live pages answer. A position outside the pager's window gives null even when
            // the album has the item.
            return mViews.indexOfKey(index) >= 0 ? mViews.get(index).getItem() : null;
        }

        public void getItems(int index) {
            MyPhotoItemDetailFragment.this.getItems(index);
        }

        public MyPhotoItemPageView.PageViewListener getListener() {
            return MyPhotoItemDetailFragment.this;
        }

        public void getThumbnailImageAsync(PhotoItem photo) {
            getImageAsync(photo, PhotoItem.ImageSize.Thumbnail);
        }

        public int getCurrentIndex() {
            return MyPhotoItemDetailFragment.this.getCurrentIndex();
        }

        public MyPhotoItemPageView getView(int index) {
            return mViews.get(index);
        }

        public MyPhotoItemPageView getView(PhotoItem item) {
            // A linear scan of live pages by item equality, which returns null once the item is
            // off screen.
            for (int i = 0; i < mViews.size(); i++) {
                if (item.equals(mViews.valueAt(i).getItem())) {
                    return mViews.valueAt(i);
                }
            }
            return null;
        }

        public boolean hasNoImage(int position) {
            MyPhotoItemPageView pageView = getView(position);
            // True only for a live page that displays nothing. A missing page gives false.
            return pageView != null && !pageView.hasDisplayType();
        }

        public int indexOf(String id) {
            // Returns the position of the live page holding that id, or -1.
            for (int i = 0; i < mViews.size(); i++) {
                // a page whose item is not loaded yet has none
                if (mViews.valueAt(i).getItem() != null && id.equals(mViews.valueAt(i).getItem().getItemId()))
                    return mViews.keyAt(i);
            }
            return -1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MyPhotoItemPageView view = null;
            // A new view is inflated only when the pool is empty. It gets the fragment as page
            // listener and a tap that toggles the action bar.
            if (mRemovedViews.isEmpty()) {
                view = (MyPhotoItemPageView) mInflater.inflate(R.layout.my_photo_item_page, container, false);
                view.setItemPageViewListener(this.getListener());
                // タップでアクションバーの表示を切り替える
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isShowing()) {
                            showActionBar();
                        } else {
                            dismissActionBar(0);
                        }
                    }
                });

            } else {
                for (; !mRemovedViews.isEmpty();) {
                    view = mRemovedViews.remove(mRemovedViews.size() - 1);
                }
            }

            mViews.put(position, view);
            container.addView(view);

            // The item is cleared so that updateView fills it from the album for this position.
            view.setItem(null);
            updateView(position, view);

            // When the new page is the current one, it becomes the shown page: title, menu and
            // larger image, plus the starting rotation and the info panel if visible.
            if (position == getCurrentIndex()) {
                updatePage(position);
                view.setRotation(this.mRotation);
                if (!isInfoFragmentHidden()) {
                    updateItemInfo();
                }
            }


            return view;
        }

        public boolean isInfoFragmentHidden() {
            return mItemInfoFragment.isHidden();
        }

        public boolean isShowing() {
            return ((AppCompatActivity)getActivity()).getSupportActionBar().isShowing();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        public void setCount(int count) {
            // Also takes the fragment's album, because the fragment replaces its album model on
            // reload. notifyDataSetChanged then lets the pager rebuild its pages.
            album = MyPhotoItemDetailFragment.this.album;
            mCount = count;
            notifyDataSetChanged();
        }

        public void setVisiblity(MyPhotoItemPageView pageView, boolean show) {
            if (pageView != null)
                pageView.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        public void showActionBar() {
            MyPhotoItemDetailFragment.this.showActionBar();
        }

        public void updateAllViews() {
            // Runs the fill step for each live page at its own position.
            for (int i = 0; i < mViews.size(); i++) {
                updateView(mViews.keyAt(i), mViews.valueAt(i));
            }
        }
        private void updateView(int index, MyPhotoItemPageView view) {
            // A page without an item takes it from the album. If the album has none yet, that
            // block is requested. A photo that displays nothing gets the cached bitmap, and a
            // thumbnail load starts only when setImage returns null.
            PhotoItem item = view.getItem();
            if (item == null) {
                item = album.getItem(index);
                view.setItem(item);
            }

            if (item == null) {
                getItems(index);
            } else {
                if (!item.isVideo() && !view.hasDisplayType()) {
                    // とりあえずサムネイルだけ
                    if(view.setImage(DataCache.getNisItemBitmap(item), PhotoItem.ImageSize.Thumbnail) == null) {
                        getThumbnailImageAsync(item);
                    }
                }
            }
        }

        public void updateItemInfo() {
            MyPhotoItemDetailFragment.this.updateItemInfo();
        }

        public void updatePage(int index) {
            MyPhotoItemDetailFragment.this.updatePage(index);
        }

    }

    void showActionBar() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        mHandler.removeCallbacks(mDismisser);
        dismissActionBar(4000);
    }

    void startSlideShow(int index) {

        // Hides the info panel and the current page and stops its media. It then marks the
        // slide-show transition, so the next resume skips the item check.
        mItemInfoFragment.hideItemInfo(0);
        mAdapter.setVisiblity(mAdapter.getView(mIndex), false);
        cancelCurrentView();
        transitionedSlideShow = true;

        Fragment nextFragment;

        // 3はブックビュー、それ以外は通常のスライドショー
        if (index == 3) {
            this.mItemBookViewSlideShowFragment = MyPhotoItemBookViewSlideShowFragment.newInstance(this,
                    getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                    getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"),
                    album.getType().ordinal(),
                    album.getKey(),
                    mIndex,
                    29);
            nextFragment = this.mItemBookViewSlideShowFragment;
        } else {
            this.mItemSlideShowFragment = MyPhotoItemSlideShowFragment.newInstance(this, album.getType().ordinal(), album.getKey(), mIndex, index, 27);
            nextFragment = this.mItemSlideShowFragment;
        }

        // Replaces this fragment on the back stack, so the back key returns here. The slide show
        // reports its last page through codes 29 or 27.
        getParentFragmentManager().beginTransaction().replace(this.getId(), nextFragment).addToBackStack(null).commit();

    }

    @Override
    public void onTouchEvent(MyPhotoItemPageView pageView, MotionEvent event) {
    }

    @Override
    public void onScale(MyPhotoItemPageView pageView) {
        // Zooming asks for the print-size image when the device is online or that size is already
        // cached.
        if (ConnectivityReceiver.isConnected() || DataCache.isNisThumbCached(pageView.getItem(), PhotoItem.ImageSize.Print)) {
            getImageAsync(pageView.getItem(), PhotoItem.ImageSize.Print);
        }
    }

    @Override
    public void onDoubleTap(MyPhotoItemPageView pageView, MotionEvent event) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int index) {
        // Leaving a page during rotation saves its rotation first, while mIndex still names the
        // old page, then closes the mode.
        if (mActionMode != null) { // 回転を保存
            saveRotationIfNeeded();
            mRotation = 0;
            mActionMode.finish();
        }

        // The first selection after returning from compare is consumed here. Otherwise a set edit
        // flag reloads the whole album.
        if (isChangedIndexInCompareMode) {
            isChangedIndexInCompareMode = false;
        } else if (MyptApplication.isFlag()) {
            // 編集後は強制的にリロードする
            update();
        }

        // Unsaved info for the old page is saved before updatePage moves mIndex.
        saveItemInfoIfNeeded();
        updatePage(index);
        if (!mItemInfoFragment.isHidden()) {
            updateItemInfo();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging and settling pause a plain video on the current page. Idle resumes the video on
        // whichever page is current by then.
        switch (state) {
            case ViewPager.SCROLL_STATE_SETTLING: //動画の停止
                pauseCurrentView();
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                pauseCurrentView();
                dismissActionBar(0);
                break;
            case ViewPager.SCROLL_STATE_IDLE: //動画の再開
                resumeCurrentView();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The info panel direction string is reapplied after a configuration change.
        mItemInfoFragment.setDirection(getResources().getString(R.string.item_info_direction));
    }

    private void saveItemInfoIfNeeded() {
        MyPhotoItemPageView _pageView = mAdapter.getView(mIndex);
        // Saves only when a live page has an item and the panel is visible.
        if ((_pageView != null ? _pageView.getItem() : null) != null && !mItemInfoFragment.isHidden()) {
            mItemInfoFragment.saveItemInfoIfNeeded();
        }
    }

    void updateItemInfo() {
        MyPhotoItemPageView _pageView = mAdapter.getView(mIndex);
        PhotoItem _item = _pageView != null ? _pageView.getItem() : null;

        // The panel is cleared when the current page has no live item.
        if (_item == null) {
            mItemInfoFragment.clearItemInfo();
        } else {
            mItemInfoFragment.setItemInfo(_item);
        }

    }

    private void checkPermissionWriteExternalStorage() {

        // On API 33 and above both media read permissions are checked, below that storage write.
        // When one is missing, the request starts at once or follows an explanation dialog. The
        // grant flag is set true here only when all are already granted.
        boolean isPermissinRequired;

        //Build.VERSION_CODES#TIRAMISUは、APIlevelが33以上で取得
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            String[] MEDIA_FILES_READ_PERMISSION = {
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES
            };

            // 読み込み権限が許可されているか
            isPermissinRequired = false;
            for (String permission : MEDIA_FILES_READ_PERMISSION){
                int result = PermissionChecker.checkSelfPermission(getActivity(), permission);
                // Any single missing permission marks the request as needed.
                if(result != PackageManager.PERMISSION_GRANTED){
                    // 拒否されている場合、trueを返す
                    isPermissinRequired = true;
                }
            }
        }
        else {
            // WRITE_EXTERNAL_STORAGEの権限が付与されているかチェック。
            // -1:許可されていない
            isPermissinRequired = PermissionChecker.checkSelfPermission(
                    getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED;
        }

        if( isPermissinRequired ){
            boolean isClicked = false;
            // AndroidOSのバージョンが33以上の場合
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                String[] MEDIA_FILES_READ_PERMISSION = {
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_IMAGES
                };

                // The explanation shows if any of the permissions asks for one.
                for (String permission : MEDIA_FILES_READ_PERMISSION){
                    // 権限の取得を促すメッセージ表示の要否チェック
                    isClicked |= ActivityCompat.shouldShowRequestPermissionRationale(
                            this.getActivity(), permission);
                }
            }
            else{
                // 権限の取得を促すメッセージ表示の要否チェック
                isClicked = ActivityCompat.shouldShowRequestPermissionRationale(
                        this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // Without a rationale due the system request is made at once. Otherwise a message
            // dialog is shown first, isPermissionStorageGranted stays false, and the request
            // follows the dialog.
            if(!isClicked){
                requestStoragePermissions();
            } else {
                isPermissionStorageGranted = false;

                // The request follows once the dialog is closed.
                MessageDialog dialog;
                String title = null;
                String message = getString(R.string.request_permission_message_storage);

                dialog = MessageDialog.newInstance(title, message, getString(com.velviro.gadget.mypt.R.string.ok), null, false);
                dialog.setListener(new MessageDialog.DialogListener() {
                    @Override
                    public void onResult(int which) {
                        // Any dialog result leads to the request.
                        requestStoragePermissions();
                    }
                });
                dialog.show(getParentFragmentManager(), null);
            }
        } else {
            // 権限チェック成功
            isPermissionStorageGranted = true;
        }
    }

    private void requestStoragePermissions() {
        // OSバージョンによって要求する権限が異なる
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // API level 33以上はこちら
            requestPermissions(new String[] {
                    android.Manifest.permission.READ_MEDIA_VIDEO,
                    android.Manifest.permission.READ_MEDIA_IMAGES,
                    android.Manifest.permission.ACCESS_MEDIA_LOCATION
            }, 1);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // API level 29(10)以上
            requestPermissions(new String[] {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_MEDIA_LOCATION
        }, 1);
        } else {
            requestPermissions(new String[] {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Records the grant state for the next download tap, and other request codes are ignored.
        if (1 == requestCode) {
            // 選択結果を取得
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                /* 許可されていた場合の処理を記述 */
                //結果を変数に保管
                isPermissionStorageGranted = true;
                return;
            } else {
                /* 許可されなかった場合の処理 */
                //結果を変数に保管
                isPermissionStorageGranted = false;
                return;
            }
        }else{
            return;
        }
    }
}
