/*
 * Shows the GPS-tagged items of one album or item group as map markers and loads those items from
 * the server. On resume, updateItems re-reads the album from AlbumList.of and updateIfNeeded
 * checks whether it is loaded. If it is not, the map and slidebar are cleared and getAlbumInfo
 * picks an API task by album type, enqueues it, and in its callback checks the status and detail
 * code and handles an empty result. getItems requests items from a given index and redraws the
 * markers, unless the server's item count no longer matches the album's count. The
 * mRequestingUpdate flag blocks a second request while one is running. The
 * mRequestingUpdateWithSort flag carries a sort choice from onItemClick through to the "sorted"
 * toast.
 */
package com.velviro.gadget.mypt.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.dto.nis.NisAPIItemCountResponse;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragment;

import com.velviro.gadget.mypt.datastore.DataCache;

import album.model.AlbumList;
import album.model.GroupAlbumList;

import app.model.ApiResult;
import app.model.ImageSize;
import app.nis.request.AlbumItemsTask;
import app.nis.request.AllItemsTask;
import app.nis.request.ApiTask;
import app.nis.request.GetRootItemsTask;
import app.nis.request.GroupAlbumItemsTask;
import app.nis.request.UpdateDefaultItemSortTask;
import app.util2.ErrorDialogs;
import app.util2.SortHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Map page inside a MyPhotoAllFragment parent. Many calls cast getParentFragment() to that type,
 * so it fails with ClassCastException under any other parent.
 */
public class MyPhotoMapFragment extends AbstractMapFragment {

    /**
     * Set in onCreateView from the map_parent_content view of the root layout built by the base
     * class.
     */
    FrameLayout frameLayout;

    /**
     * Holds the most recently built API task; getAlbumInfo, getItems and onItemClick each
     * overwrite it before enqueuing.
     */
    private ApiTask nisLogic;

    /**
     * インデックスの方角リストを返す
     * @param indexList　インデックスリスト
     * @return 方角リスト
     */
    private float[] getHasGpsInfoDirections(int[] indexList) {
        // The result runs parallel to indexList. Every index must point to a non-null item, which
        // holds for lists built by getHasGpsInfoItemIndexList.
        float[] directions = new float[indexList.length];
        for (int i = 0; i < directions.length; ++i) {
            directions[i] = album.getItem(indexList[i]).getDirectionDegrees();
        }
        return directions;
    }

    /**
     * GPS情報のあるアイテムのインデックスを返す
     *
     * @return GPS情報のあるアイテムのインデックス、無い場合はnull
     */
    private int[] getHasGpsInfoItemIndexList() {
        // Items that are still null are skipped, and a position of exactly (0.0, 0.0) counts as
        // having no GPS. For example, item 0 null, item 1 at (35.6, 139.7) and item 2 at (0.0,
        // 0.0) give [1].
        List<Integer> hasGpsInfoIndexList = new ArrayList<>();
        if (album != null && album.getCount() > 0) {
            for(int i = 0; i < album.getCount(); ++i) {
                if (album.getItem(i) == null) continue;
                LatLng latLng = album.getItem(i).getLatLng();
                if (latLng != null && (latLng.latitude != 0.0 || latLng.longitude != 0.0)) {
                    hasGpsInfoIndexList.add(i);
                }
            }
        }
        // An empty result is returned as null rather than a zero-length array; updateMarkers tests
        // for null and clears the map.
        int[] indexList = null;
        if (hasGpsInfoIndexList.size() > 0) {
            indexList = new int[hasGpsInfoIndexList.size()];
            for (int i = 0; i < indexList.length; ++i) {
                indexList[i] = hasGpsInfoIndexList.get(i);
            }
        }
        return indexList;
    }

    /**
     * インデックスに対するLatLngを返す
     * @param indexList インデックスリスト
     * @return LatLngリスト
     */
    private LatLng[] getHasGpsInfoLatLng(int[] indexList) {
        // The positions line up with the indices, so element i of every parallel array describes
        // the same item.
        LatLng[] latLngList = new LatLng[indexList.length];
        for (int i = 0; i < latLngList.length; ++i) {
            latLngList[i] = album.getItem(indexList[i]).getLatLng();
        }
        return latLngList;
    }

    /**
     * アイテムのidを返す
     * @param indexList　インデックスリスト
     * @return アイテムidのリスト
     */
    private String[] getItemIds(int[] indexList) {
        // The ids come out in the same order as the positions and directions, which
        // mMapFragment.updateItems relies on.
        String[] itemIds = new String[indexList.length];
        for (int i = 0; i < itemIds.length; ++i) {
            itemIds[i] = album.getItem(indexList[i]).getItemId();
        }
        return itemIds;
    }

    /**
     * Stores the five values under string keys. getAlbumInfo and getItems read the item group id,
     * and onResumeCurrentPage reads the parent type, parent id and display name. For Album and
     * SharedAlbum, updateItems then replaces the title with the album's own name.
     */
    public static MyPhotoMapFragment newInstance(int parentItemGroupType, String parentItemGroupId, int itemGroupType, String itemGroupId, String displayName) {
        Bundle bundle = new Bundle(5);
        bundle.putInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", parentItemGroupType);
        bundle.putString("ARGUMENT_PARENT_ITEM_GROUP_ID", parentItemGroupId);
        bundle.putInt("ARGUMENT_ITEM_GROUP_TYPE", itemGroupType);
        bundle.putString("ARGUMENT_ITEM_GROUP_ID", itemGroupId);
        bundle.putString("ARGUMENT_DISPLAY_NAME", displayName);
        MyPhotoMapFragment fragment = new MyPhotoMapFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void showErrorDialogByDetailCode(String detailCode) {
        // album.getKey() is passed only for the Album type; every other type passes null.
        ErrorDialogs.applyErrorCode(detailCode, album.getType() == AlbumList.ViewType.Album ? album.getKey() : null);
        ErrorDialogs.showApiErrorDialogByName(this,
                detailCode, 0, isNetwork());
    }

    @Override
    public int getActionBarMenuResourceId() {
        // Returning 0 means no menu. Album and SharedAlbum get the map menu only when they have
        // items. Other types choose by the parent's state: with categories hidden, a visible
        // description gives my_photo_all_photo_no_image, otherwise my_photo_all_photo_map. With
        // categories shown, a visible description gives 0, otherwise map.
        int count = album.getCount();
        switch (album.getType()) {
            case Album:
            case SharedAlbum:
                return count > 0 ? R.menu.map : 0;
            default:
                final MyPhotoAllFragment fragment = (MyPhotoAllFragment) getParentFragment();
                boolean isCategoryVisible = fragment.isCategoryVisible();
                boolean isDiscriptionVisible = fragment.isDiscriptionContentVisible();
                if (false == isCategoryVisible) {
                    return isDiscriptionVisible ? R.menu.my_photo_all_photo_no_image : R.menu.my_photo_all_photo_map;
                } else {
                    return isDiscriptionVisible ? 0 : R.menu.map;
                }
        }
    }

    void getAlbumInfo() {
        // 二重呼び出し防止
        if (mRequestingUpdate) {
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
            return;
        }
        // Every exit from the callback below clears this flag again; if one path left it set,
        // later loads and getItems calls would return at once.
        mRequestingUpdate = true;

        // Album情報取得
        switch (album.getType()) {
            case Album:
            case SharedAlbum:
                // The first request passes "" and start 0 with flag true; getItems passes
                // ImageSize.getDefault(), the requested start index and false. Both use a page size of 2000.
                nisLogic = new AlbumItemsTask(album.getKey(), album.getGrouping(), album.getSortOrder(), "", 0, 2000, album,true,false);
                break;
            case UnfindAlbumItems:
                nisLogic = new GetRootItemsTask(album.getGrouping(), album.getSortOrder(), "", 0, 2000, album,true,false);
                break;
            case ShotDate:
            case NonshotDate:
            case Camera:
            case Tag:
            case Rating:
                // Group types also need the group name derived from the album type and the item
                // group id from the fragment arguments.
                nisLogic = new GroupAlbumItemsTask(AlbumList.ViewType.groupNameOf(album.getType()), getArguments().getString("ARGUMENT_ITEM_GROUP_ID"), album.getGrouping(), album.getSortOrder(), "", 0, 2000, album,true,false);
                break;
            default: // AllItems, SnapBridge, LatestUpload
                // Stays null for AllItems, so only SnapBridge and LatestUpload pass a list mode to
                // AllItemsTask.
                AllItemsTask.ListMode albumInfoType = null;
                if (album.getType() == AlbumList.ViewType.SnapBridge) {
                    albumInfoType = AllItemsTask.ListMode.SnapBridge;
                } else if (album.getType() == AlbumList.ViewType.LatestUpload) {
                    albumInfoType = AllItemsTask.ListMode.LatestUpload;
                }
                nisLogic = new AllItemsTask(album.getGrouping(), album.getSortOrder(), "", 0, 2000, albumInfoType, album,true,false);
                break;
        }
        nisLogic.setCallback(new ApiTask.Callback() {
            @Override
            public void onResult(ApiResult.ResultCode status, String detailCode, NisAPIResponse response) {
                ((MyPhotoAllFragment)getParentFragment()).hideProgressDialog();

                // 失敗、通知
                if (ApiResult.ResultCode.SUCCESS != status) {
                    ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), status);
                    mRequestingUpdate = false;
                    mRequestingUpdateWithSort = false;
                    return;
                }

                // 想定外のデティルコード、エラーダイアログ表示
                if (false == "NSSCS00001".equals(detailCode)) {
                    showErrorDialogByDetailCode(detailCode);
                    mRequestingUpdate = false;
                    mRequestingUpdateWithSort = false;
                    return ;
                }

                // The album is re-read from AlbumList before the count checks below, so they see
                // the current entry.
                updateItems();

                // The menu is rebuilt because getActionBarMenuResourceId depends on album.getCount() and
                // album.getType().
                getActivity().supportInvalidateOptionsMenu();
                // Only the category types build a message, and ShotDate and NonshotDate share the
                // shooting-date label. For them the callback ends here; all other types keep info
                // null and fall through.
                if (0 == album.getCount()) {
                    // アイテムが無い場合はエラーダイアログ表示
                    AutoDismissMessageDialogFragmentInfo info = null;
                    switch (album.getType()) {
                        case ShotDate:
                        case NonshotDate:
                            info = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_SELECTED_CATEGORY_NOT_FOUND, getString(R.string.shooting_date));
                            break;
                        case Camera:
                            info = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_SELECTED_CATEGORY_NOT_FOUND, getString(R.string.camera));
                            break;
                        case Tag:
                            info = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_SELECTED_CATEGORY_NOT_FOUND, getString(R.string.tag));
                            break;
                        case Rating:
                            info = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_SELECTED_CATEGORY_NOT_FOUND, getString(R.string.rating));
                            break;
                    }
                    if (null != info) {
                        AutoDismissMessageDialogFragment dialog = AutoDismissMessageDialogFragment.newInstance(info, MyPhotoMapFragment.this, 0);
                        dialog.show(getParentFragmentManager(), null);

                        mRequestingUpdate = false;
                        mRequestingUpdateWithSort = false;
                        mSlidebarFragment.getAlbumInfoEnd(album);
                        return ;
                    }
                }
                // This is true only when the load was started by a sort choice in onItemClick.
                if (mRequestingUpdateWithSort) {
                    // ソートしました．
                    showToast(R.string.sorted);
                }
                mRequestingUpdate = false;
                mRequestingUpdateWithSort = false;

                // Reached with an empty album only by types that have no category message.
                if (0 == album.getCount()) {
                    // アイテムが無い場合
                    mSlidebarFragment.getAlbumInfoEnd(album);
                    getActivity().supportInvalidateOptionsMenu();

                    // When a filtered view is empty, the parent loads all items and this callback
                    // ends. Only AllItems calls album.markLoaded() and continues.
                    if (album.getType() != AlbumList.ViewType.AllItems) {
                        ((MyPhotoAllFragment)getParentFragment()).getAllItems();
                        return ;
                    }
                    // Marking the empty AllItems album loaded sends updateIfNeeded to its
                    // already-loaded branch. Otherwise it would see an unloaded album and start
                    // the same empty fetch again.
                    album.markLoaded();
                }
                // すべての写真アイテムの更新
                updateIfNeeded();
            }
        });
        ApiTask.enqueue(nisLogic);
    }
    @Override
    public void getItemGroupInfo(MapSlidebarFragment slidebarFragment) {
        // Unloading first forces updateIfNeeded down the full-reload path; the slidebar argument
        // is not used.
        album.unload();
        updateIfNeeded();

    }
    void getItems(int index) {
        // 二重呼び出し防止
        if (mRequestingUpdate) return;
        mRequestingUpdate = true;

        // Kept in a field shared with the base class so the requested start index stays available
        // after the call.
        mRequestingGetItemIndex = index;

        // Album情報取得
        switch (album.getType()) {
            case Album:
            case SharedAlbum:
                nisLogic = new AlbumItemsTask(album.getKey(), album.getGrouping(), album.getSortOrder(), ImageSize.getDefault(), mRequestingGetItemIndex, 2000, album,false,false);
                break;
            case UnfindAlbumItems:
                nisLogic = new GetRootItemsTask(album.getGrouping(), album.getSortOrder(), ImageSize.getDefault(), mRequestingGetItemIndex, 2000, album,false,false);
                break;
            case ShotDate:
            case NonshotDate:
            case Camera:
            case Tag:
            case Rating:
                nisLogic = new GroupAlbumItemsTask(AlbumList.ViewType.groupNameOf(album.getType()), getArguments().getString("ARGUMENT_ITEM_GROUP_ID"), album.getGrouping(), album.getSortOrder(), ImageSize.getDefault(), mRequestingGetItemIndex, 2000, album,false,false);
                break;
            default: // AllItems, SnapBridge, LatestUpload
                AllItemsTask.ListMode albumInfoType = null;
                if (album.getType() == AlbumList.ViewType.SnapBridge) {
                    albumInfoType = AllItemsTask.ListMode.SnapBridge;
                } else if (album.getType() == AlbumList.ViewType.LatestUpload) {
                    albumInfoType = AllItemsTask.ListMode.LatestUpload;
                }
                nisLogic = new AllItemsTask(album.getGrouping(), album.getSortOrder(), ImageSize.getDefault(), mRequestingGetItemIndex, 2000, albumInfoType, album,false,false);
                break;
        }
        nisLogic.setCallback(new ApiTask.Callback() {
            @Override
            public void onResult(ApiResult.ResultCode status, String detailCode, NisAPIResponse response) {
                // The progress dialog is hidden only on the two failure paths here; on success it
                // is left as is.
                if (ApiResult.ResultCode.SUCCESS != status) {
                    ((MyPhotoAllFragment)getParentFragment()).hideProgressDialog();
                    // 失敗、通知
                    ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), status);
                    mRequestingUpdate = false;
                    return;
                }

                if (false == "NSSCS00001".equals(detailCode)) {
                    ((MyPhotoAllFragment)getParentFragment()).hideProgressDialog();
                    // 想定外のデティルコード、エラーダイアログ表示
                    showErrorDialogByDetailCode(detailCode);
                    mRequestingUpdate = false;
                    return ;
                }

                // The flag is cleared before the count check so that updateIfNeeded below is not
                // blocked by its own guard when a reload is needed.
                mRequestingUpdate = false;

                // The cast assumes these tasks answer with an item count. For example, if the
                // album holds 2000 items and the server now reports 2001, the album is unloaded
                // and loaded again.
                NisAPIItemCountResponse detailResponse = (NisAPIItemCountResponse)response;
                int albumResponseTotal = detailResponse.getItemCount();

                // If album.getCount() differs from the response's item count, the album is reset and
                // reloaded in full instead of drawing markers.
                if (album.getCount() != albumResponseTotal) {
                    // アイテム数が変わっている場合は取り直す
                    album.unload();
                    updateIfNeeded();
                    return;
                }
                // GPS情報を持つアイテムのインデックスを取得し、マーカーの更新
                updateMarkers(0,-1);
                // The slidebar is told that loading finished only after the markers are drawn.
                mSlidebarFragment.getAlbumInfoEnd(album);
            }
        });
        ApiTask.enqueue(nisLogic);
    }
    @Override
    public void getItems(MapSlidebarFragment slidebarFragment, int index) {
        getItems(index);
    }

    @Override
    public boolean hasReadItemsForFirstGpsInfoItem() {
        // The loop steps by 1200 but stops below 150, so only index 0 is ever checked. With 500
        // items the result depends only on item 0, and an empty album returns true.
        for (int i = 0; i < 150 && i < album.getCount(); i += 1200) {
            if (album.getItem(i) == null) return false;
        }
        return true;
    }

    @Override
    public boolean isNetwork() {
        // Passed to the API error dialog so it is shown as a network error.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from the base class; this class only looks up the frame inside it.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        frameLayout = (FrameLayout) rootView.findViewById(R.id.map_parent_content);

        return rootView;
    }
    @Override
    public void onItemClick(ListDialogFragment dialog, int which, int index, Bundle bundle) {
        // Any which value other than 6 is ignored; index selects the sort entry.
        if (which != 6) {
            return;
        }
        // Set before either branch. The callback in getAlbumInfo shows the "sorted" toast and then
        // clears it.
        mRequestingUpdateWithSort = true;
        // These types apply the sort locally and reload. The default branch (Album, SharedAlbum,
        // AllItems and the rest) first sends the sort to the server with UpdateDefaultItemSortTask.
        switch (album.getType()) {
            case UnfindAlbumItems:
            case ShotDate:
            case NonshotDate:
            case Camera:
            case Tag:
            case Rating:
            case SnapBridge:
            case LatestUpload:
                // These types apply the chosen grouping and order to the album right away and
                // reload; no server call is made.
                album.setGrouping(SortHelper.getSortBy(album, index));
                album.setSortOrder(SortHelper.getSortOrder(album, index));
                album.unload();
                updateIfNeeded();
                break;
            default:
                ((MyPhotoAllFragment)getParentFragment()).showProgressDialog();

                boolean forAllItems = album.getType() == AlbumList.ViewType.AllItems;
                // The sort is sent for album.getKey(), with forAllItems true only for AllItems.
                nisLogic = new UpdateDefaultItemSortTask(album.getKey(), SortHelper.getSortBy(album, index), SortHelper.getSortOrder(album, index), forAllItems);
                nisLogic.setCallback(new ApiTask.Callback() {
                    @Override
                    public void onResult(ApiResult.ResultCode status, String detailCode, NisAPIResponse response) {
                        // On failure the album keeps its old grouping and order and no reload
                        // happens.
                        if (ApiResult.ResultCode.SUCCESS != status) {
                            ((MyPhotoAllFragment)getParentFragment()).hideProgressDialog();

                            mRequestingUpdateWithSort = false;
                            // 失敗、通知
                            ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), status);
                            return;
                        }

                        if (false == "NSSCS00001".equals(detailCode)) {
                            ((MyPhotoAllFragment)getParentFragment()).hideProgressDialog();

                            // 想定外のデティルコード、エラーダイアログ表示
                            mRequestingUpdateWithSort = false;
                            showErrorDialogByDetailCode(detailCode);
                        } else {
                            // The album's sort changes only after the server accepted it. It is
                            // stored in the cache and then reloaded in the new order.
                            album.setGrouping(SortHelper.getSortBy(album, index));
                            album.setSortOrder(SortHelper.getSortOrder(album, index));
                            // Group albums and AllItems are stored through updateGroupAlbum; all
                            // other albums through updateAlbumSort.
                            if (album instanceof GroupAlbumList || album.getType() == AlbumList.ViewType.AllItems)
                                DataCache.getCacheStore().updateGroupAlbum(album);
                            else {
                                DataCache.getCacheStore().updateAlbumSort(album);
                            }
                            // Unloading makes updateIfNeeded start a full fetch, which also
                            // reports the sort through mRequestingUpdateWithSort.
                            album.unload();
                            updateIfNeeded();
                        }
                    }
                });
                ApiTask.enqueue(nisLogic);
                break;
        }
    }
    @Override
    public void onPause() {
        // Leaving the page hides the parent's progress dialog and calls ApiTask.cancelAll so no
        // queued callback runs against a paused fragment.
        super.onPause();
        ((MyPhotoAllFragment)getParentFragment()).hideProgressDialog();

        ApiTask.cancelAll();
    }
    @Override
    protected void onResumeCurrentPage() {
        super.onResumeCurrentPage();

        // Sets the title from ARGUMENT_DISPLAY_NAME first; updateItems then overrides it for Album
        // and SharedAlbum.
        setupActionBar(((AppCompatActivity) getActivity()).getSupportActionBar(),
                getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"),
                album.getType().ordinal(),
                album.getKey(),
                getArguments().getString("ARGUMENT_DISPLAY_NAME"));
        // The album must be refreshed before updateIfNeeded so that isLoaded is read from the
        // current AlbumList entry.
        updateItems();
        updateIfNeeded();
    }
    @Override
    public void updateIfNeeded() {
        // When album.isLoaded() is false, a full reload starts: the map and slidebar are cleared first so
        // stale markers never mix with the new result.
        if (album.isLoaded() == false) {

            // A load is already running, so neither the progress dialog nor the clearing below
            // happens.
            if (mRequestingUpdate) return;

            // リフレッシュ中でなく、プログレスダイアログが表示されていないときに表示
            if (!mSlidebarFragment.isRefreshing() && false == ((MyPhotoAllFragment)getParentFragment()).isShowProgressDialog())
                ((MyPhotoAllFragment)getParentFragment()).showProgressDialog();

            mMapFragment.clearItems();
            mSlidebarFragment.clearItems();
            // The next updateMarkers call zooms to the first GPS item and then clears this flag.
            mShouldZoomToFirstGpsInfoItem = true;
            getAlbumInfo();
        } else {// 取得済みの場合、更新のみ
            ((MyPhotoAllFragment)getParentFragment()).hideProgressDialog();

            // The album is already loaded, so the slidebar only gets the end-of-load notice and no
            // request is sent.
            mSlidebarFragment.getAlbumInfoEnd(album);
        }
    }
    @Override
    public void updateItems() {
        // Both branches re-read the album from AlbumList.of; only Album and SharedAlbum also reset
        // the action bar title.
        switch (album.getType()) {
            case Album:
            case SharedAlbum:
                // This replaces the album reference with the object from AlbumList.of, so the rest of
                // the code always sees the current entry for this type and id.
                album = AlbumList.of(
                        album.getType(), album.getKey()
                );

                // Album types take the action bar title from album.getDisplayName() rather than the
                // ARGUMENT_DISPLAY_NAME argument.
                setupActionBar(((AppCompatActivity) getActivity()).getSupportActionBar(),
                        getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                        getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"),
                        album.getType().ordinal(),
                        album.getKey(),
                        album.getDisplayName());
                break;
            default:
                // The other types keep the title set in onResumeCurrentPage and only refresh the
                // reference.
                album = AlbumList.of(
                        album.getType(), album.getKey()
                );
                break;
        }
    }

    @Override
    public void updateMarkers(int lastItemCount, int newItemCount) {
        // Only items that are loaded and have a non-zero position get markers.
        int[] indexList = getHasGpsInfoItemIndexList();
        if (null == indexList) {
            // With no GPS item, existing markers are removed rather than left from an earlier
            // load.
            mMapFragment.clearItems();
            return;
        }
        String[] itemIds = getItemIds(indexList);
        LatLng[] latLngs = getHasGpsInfoLatLng(indexList);
        float[] directions = getHasGpsInfoDirections(indexList);

        mMapFragment.updateItems(indexList, itemIds, latLngs, directions, newItemCount);

        // zoom位置はGPS情報のある0番目のアイテムにする
        if (mShouldZoomToFirstGpsInfoItem) {
            // latLngs[0] belongs to the lowest-index item with GPS, and the array is non-empty
            // because a null list already returned. The flag is cleared so later updates keep the
            // user's camera position.
            mMapFragment.zoomTo(latLngs[0]);
            mShouldZoomToFirstGpsInfoItem = false;
        }
    }
}
