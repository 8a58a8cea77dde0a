/*
 * Shows the photos of one album-like list (an AlbumList chosen by view type) in a FlowView with
 * pull-to-refresh, and loads them through queued API tasks. A full reload runs updateIfNeeded,
 * then getAlbumInfo, which picks a task by the view type's ordinal, and its callback then settles
 * the item count and the description content. The adapter pulls per-cell work back into the
 * fragment: getItems checks the server count, getItemsInfo fetches one item's info, and
 * getImageAsync fetches bitmaps. The fragment shares request flags, the album field and the parent
 * MyPhotoAllFragment's progress dialog and description panel with these paths. onCreateView must
 * run before any of them, because it creates mFlowView and mPullToRefreshView, and onPause cancels
 * every queue and resets the flags.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.MyPhotoItemDetailActivity;
import com.velviro.gadget.mypt.adapter.AbstractPhotoAdapter;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.ItemInfo;
import com.velviro.gadget.mypt.dto.nis.NisAPIItemCountResponse;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragment;
import com.velviro.gadget.mypt.view.FlowView;
import com.velviro.gadget.mypt.view.PullToRefreshView;
import com.velviro.gadget.mypt.view.StoppableProgressBar;

import holder.ItemViewHolder;

import app.broadcast.ConnectivityReceiver;
import app.model.ApiResult;
import app.model.ImageSize;
import app.nis.request.AllItemsTask;
import app.nis.request.AlbumItemsTask;
import app.nis.request.ApiTask;
import app.nis.request.GetRootItemsTask;
import app.nis.request.GroupAlbumItemsTask;
import app.nis.request.ImageLoadTask;
import app.nis.request.ItemInfoTask;
import app.nis.request.UpdateDefaultItemSortTask;
import app.util2.ErrorDialogs;
import app.util2.LayoutUtil;
import app.util2.ScreenUtil;
import app.util2.SortHelper;

import album.model.AlbumList;
import album.model.GroupAlbumList;
import album.model.PhotoItem;

import java.util.ArrayList;
import java.util.List;

public class MyPhotoFlowFragment extends AbstractFlowFragment {
    /**
     * Holds the most recent ApiTask. getAlbumInfo, getItems and the server-sort path of
     * onItemClick each overwrite it before enqueueing, so it only ever refers to the latest of
     * those requests.
     */
    private ApiTask nisLogic = null;

    /**
     * Fetches info for a single item and applies it to the matching visible cell. The
     * mRequestingGetItemsComment flag lets only one such request be pending, so a call made while
     * one is outstanding is dropped, not queued. The flag is cleared in the list callback below
     * and in onPause.
     */
    private void getItemsInfo(String itemID) {
        if (mRequestingGetItemsComment)
            return;
        mRequestingGetItemsComment = true;
        List<String> ids = new ArrayList<String>();
        ids.add(itemID);

        // The task takes a list of IDs, and here it always gets a one-element list.
        ItemInfoTask itemInfoTask = new ItemInfoTask(ids);
        itemInfoTask.setCallback(new ItemInfoTask.ItemsListener() {
            @Override
            public void onResult(final ApiResult.ResultCode result,
                                 final String detailCode,
                                 final NisAPIResponse response) {
                // Any detail code other than NSSCS00001 opens an API error dialog, with isNetwork
                // passed through.
                if (!detailCode.equals("NSSCS00001")) {
                    ErrorDialogs.showApiErrorDialogByName(MyPhotoFlowFragment.this, detailCode, 0,
                            isNetwork());
                }
            }

            @Override
            public void onResult(final ApiResult.ResultCode result,
                                 final List<ItemInfo> itemsInfo) {
                // Cleared before anything else, so the next cell can request info even when this
                // result failed.
                mRequestingGetItemsComment = false;
                // A failure only shows a dialog; the loop below still runs with whatever list came
                // back.
                if (ApiResult.ResultCode.SUCCESS != result) {
                    ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), result);
                }

                // Each visible cell is rebound through the adapter's getView, with its current
                // view passed as the convertView, and then its ItemViewHolder is read from the
                // view tag.
                for (int target : mFlowView.getVisiblePositions()) {
                    View targetView = mFlowView.getAdapter().getView(target, mFlowView.getViewAt(target), null);
                    ItemViewHolder itemHolderAlbumView = (ItemViewHolder) targetView.getTag();
                    // An empty result gives a blank ItemInfo to the first visible cell only and
                    // then stops. With visible positions 3, 4 and 5, only position 3 is changed.
                    if (itemsInfo.isEmpty()) {
                        itemHolderAlbumView.photoItem.applyInfo(new ItemInfo());
                        break;
                    } else {
                        // With a non-empty result, only the cell whose item ID equals the
                        // requested ID receives the first entry of the list.
                        if (itemHolderAlbumView.photoItem.getItemId().equals(itemID)) {
                            itemHolderAlbumView.photoItem.applyInfo(itemsInfo.get(0));
                        }
                    }
                }
                // The count is re-applied so that the description panel and the related state are
                // evaluated again.
                setItemCount(album.getCount());
            }
        });
        ItemInfoTask.enqueue(itemInfoTask);
    }

    private void hideDescriptionContent() {
        ((MyPhotoAllFragment) getParentFragment()).hideDescriptionContent();
    }

    /**
     * Stores all five values under fixed keys. Those keys are read back by the action-bar setup,
     * by the group-item tasks (the item group ID) and by the item-click intent, so renaming a key
     * here breaks those reads.
     */
    public static MyPhotoFlowFragment newInstance(final int parentItemGroupType,
                                               final String parentItemGroupId,
                                               final int itemGroupType,
                                               final String itemGroupId,
                                               final String displayName) {
        final Bundle arguments = new Bundle(5);
        arguments.putInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", parentItemGroupType);
        arguments.putString("ARGUMENT_PARENT_ITEM_GROUP_ID", parentItemGroupId);
        arguments.putInt("ARGUMENT_ITEM_GROUP_TYPE", itemGroupType);
        arguments.putString("ARGUMENT_ITEM_GROUP_ID", itemGroupId);
        arguments.putString("ARGUMENT_DISPLAY_NAME", displayName);
        final MyPhotoFlowFragment fragment = new MyPhotoFlowFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    private void showDescriptionContent(AlbumList.ViewType type) {
        ((MyPhotoAllFragment) getParentFragment()).showDescriptionContent(type);
    }

    /**
     * The error code is applied with the album key only for the Album view type, and with null for
     * every other type, before the dialog is shown.
     */
    private void showErrorDialogByDetailCode(String detailCode) {
        ErrorDialogs.applyErrorCode(detailCode, album.getType() == AlbumList.ViewType.Album ? album.getKey() : null);
        ErrorDialogs.showApiErrorDialogByName(this, detailCode, 0, isNetwork());
    }

    /**
     * Replaces the album field with AlbumList.of for the same type and key, so later reads see the
     * list registered under that key. For Album and SharedAlbum it also rebuilds the action bar,
     * using the album's own display name instead of the display-name argument.
     */
    private void updateItems() {
        switch (album.getType()) {
            case Album:
            case SharedAlbum:
                album = AlbumList.of(album.getType(), album.getKey());
                setupActionBar(((AppCompatActivity) getActivity()).getSupportActionBar(),
                        this.getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                        this.getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"),
                        album.getType().ordinal(),
                        album.getKey(),
                        album.getDisplayName()
                );
                break;
            default:
                album = AlbumList.of(album.getType(), album.getKey());
                break;
        }
    }

    /**
     * For Album and SharedAlbum, an empty list gives 0 instead of a menu resource, and any other
     * count gives the flow menu. For every other type, a hidden category gives no_image when the
     * description is visible and all_photo_flow when it is not. A visible category gives 0 with
     * the description visible and the flow menu without it.
     */
    @Override
    public int getActionBarMenuResourceId() {
        // The cast needs the adapter installed in onCreateView, so this method must not be called
        // before the view exists.
        int count = ((FlowItemListAdapter) mFlowView.getAdapter()).getCount();
        switch (album.getType()) {
            case Album:
            case SharedAlbum:
                if (count <= 0) {
                    return 0;
                } else {
                    return R.menu.flow;
                }
            default:
                MyPhotoAllFragment parent = (MyPhotoAllFragment) getParentFragment();
                boolean isCategoryVisible = parent.isCategoryVisible();
                boolean isDescriptionVisible = parent.isDiscriptionContentVisible();
                if (!isCategoryVisible) {
                    if (isDescriptionVisible) {
                        return R.menu.my_photo_all_photo_no_image;
                    } else {
                        return R.menu.my_photo_all_photo_flow;
                    }
                } else if (isDescriptionVisible) {
                    return 0;
                } else {
                    return R.menu.flow;
                }
        }
    }

    /**
     * Starts a full reload of the album from offset 0 with a limit of 2000, passing an empty
     * string where getItems passes the default image size, plus the flags true and false.
     * mRequestingUpdate rejects any overlapping reload or getItems call until a callback or
     * onPause clears it.
     */
    void getAlbumInfo() {
        if (mRequestingUpdate) return;
        mRequestingUpdate = true;
        // The task is chosen by the ordinal of the album's view type
        int typeOrdinal = album.getType().ordinal();
        // The cases are raw ordinals, so they depend on the declaration order of
        // AlbumList.ViewType. Reordering or inserting enum constants silently changes which task
        // each type gets.
        switch (typeOrdinal) {
            case 6:
            case 4:
                nisLogic = new AlbumItemsTask(
                        album.getKey(), album.getGrouping(), album.getSortOrder(), "",
                        0, 2000, album, true, false);
                break;
            case 10:
                nisLogic = new GetRootItemsTask(album.getGrouping(), album.getSortOrder(), "",
                        0, 2000, album, true, false);
                break;
            case 14:
            case 18:
            case 20:
            case 22:
            case 24:
                // The group name comes from the view type, while the group ID comes from the
                // fragment arguments, not from the album key.
                nisLogic = new GroupAlbumItemsTask(AlbumList.ViewType.groupNameOf(album.getType()),
                        this.getArguments().getString("ARGUMENT_ITEM_GROUP_ID"),
                        album.getGrouping(), album.getSortOrder(), "", 0, 2000, album,
                        true, false);
                break;
            default: {
                // Types without a dedicated task use AllItemsTask. The list mode is SnapBridge or
                // LatestUpload for those two types and null for all others.
                AllItemsTask.ListMode listMode = null;
                if (album.getType() == AlbumList.ViewType.SnapBridge) {
                    listMode = AllItemsTask.ListMode.SnapBridge;
                } else if (album.getType() == AlbumList.ViewType.LatestUpload) {
                    listMode = AllItemsTask.ListMode.LatestUpload;
                }
                nisLogic = new AllItemsTask(album.getGrouping(), album.getSortOrder(), "",
                        0, 2000, listMode, album, true, false);
                break;
            }
        }

        nisLogic.setCallback(new ApiTask.Callback() {
            @Override
            public void onResult(final ApiResult.ResultCode result,
                                 final String detailCode,
                                 final NisAPIResponse response) {
                ((MyPhotoAllFragment) getParentFragment()).hideProgressDialog();
                mPullToRefreshView.collapseRefreshView();

                if (ApiResult.ResultCode.SUCCESS != result) {
                    ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), result);
                } else {
                    switch (detailCode) {
                        case "NSSCS00001":
                            AutoDismissMessageDialogFragmentInfo info = null;
                            // updateItems swaps in the current AlbumList before the count is read
                            // below.
                            updateItems();
                            // An empty result for one of the five category types shows an
                            // auto-dismiss message naming the category, with ShotDate and
                            // NonshotDate both using the shooting-date text. It then clears both
                            // flags and returns without calling setItemCount. For every other
                            // type, info stays null and the flow continues.
                            if (album.getCount() == 0) {
                                switch (album.getType()) {
                                    case ShotDate:
                                        info = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_SELECTED_CATEGORY_NOT_FOUND, getString(R.string.shooting_date));
                                        break;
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
                                if (info != null) {
                                    AutoDismissMessageDialogFragment dialog = AutoDismissMessageDialogFragment.newInstance(info, MyPhotoFlowFragment.this, 0);
                                    dialog.show(getParentFragmentManager(), null);
                                    mRequestingUpdate = false;
                                    mRequestingUpdateWithSort = false;
                                    return;
                                }
                            }
                            // The sorted toast appears only when this reload was started by a sort
                            // choice in onItemClick.
                            if (mRequestingUpdateWithSort) {
                                showToast(R.string.sorted);
                            }
                            mRequestingUpdate = false;
                            mRequestingUpdateWithSort = false;
                            // An empty list of a non-category type sets the count, which shows the
                            // description panel. If the type is not AllItems, the parent is then
                            // asked for all items and the method returns. AllItems falls through
                            // to updateIfNeeded.
                            if (album.getCount() == 0){
                                setItemCount(album.getCount());
                                if (album.getType() != AlbumList.ViewType.AllItems) {
                                    ((MyPhotoAllFragment) getParentFragment()).getAllItems();
                                    return;
                                }
                            }
                            // mRequestingUpdate is already false here. If the album still reports
                            // not loaded, updateIfNeeded can start another getAlbumInfo; otherwise
                            // it hides progress and sets the count.
                            updateIfNeeded();
                            return;
                        default:
                            showErrorDialogByDetailCode(detailCode);
                            break;
                    }
                }
                // Reached only on failure or an unexpected detail code. The count is taken from
                // the current album and both flags are cleared.
                setItemCount(album.getCount());
                mRequestingUpdate = false;
                mRequestingUpdateWithSort = false;
            }
        });

        ApiTask.enqueue(nisLogic);
    }

    /**
     * Caps pending image requests at 4. The counter rises after each enqueue and falls in the
     * bitmap callback, so a fifth call while four are pending returns without a request, and that
     * cell is only retried by a later call. onPause resets the counter to 0.
     */
    void getImageAsync(PhotoItem item, PhotoItem.ImageSize imageSize) {
        if (mRequestingGetItemGroupImageCount >= 4) return;
        Log.v("getImageAsync", "getImage itemID:" + item.getItemId());
        ImageLoadTask itemImageTask = new ImageLoadTask(item, imageSize);
        itemImageTask.setCallback(new ImageLoadTask.BitmapListener() {
            @Override
            public void onResult(final ApiResult.ResultCode result,
                                 final String detailCode,
                                 final NisAPIResponse response) {
            }

            @Override
            public void onResult(final ApiResult.ResultCode result,
                                 final Bitmap bitmap) {
                // The counter is decremented for every bitmap result, successful or not.
                mRequestingGetItemGroupImageCount--;
                switch (result) {
                    case SUCCESS:
                        // The bitmap is applied only to visible cells whose holder item equals the
                        // requested item. A cell that was scrolled away gets nothing here; the
                        // drawable is only cached.
                        for (int target : mFlowView.getVisiblePositions()) {
                            ItemViewHolder holder = (ItemViewHolder) mFlowView.getViewAt(target).getTag();
                            if (item.equals(holder.photoItem)) {
                                // A null bitmap marks the holder as still loading, and nothing is
                                // drawn.
                                if (bitmap == null) {
                                    holder.loading = true;
                                } else {
                                    BitmapDrawable drawable = new BitmapDrawable(MyptApplication.getAppResources(), bitmap);
                                    // The drawable goes into DataCache before it is shown, so
                                    // later binds can reuse it.
                                    DataCache.cacheNisItemBitmap(item, drawable);
                                    // A Medium image is set only when the cell has no image yet,
                                    // and then a large image is requested if the layout is not
                                    // loaded. The medium image therefore serves as a placeholder
                                    // until a second request completes. Any other size is set
                                    // unless the layout is already loaded.
                                    switch (imageSize) {
                                        case Medium:
                                            if (!holder.layout.isImageSet()) {
                                                holder.layout.setImage(drawable, imageSize.ordinal());
                                            }
                                            if (!holder.layout.isLoaded()) {
                                                getLargeImageAsync(item);
                                            }
                                            break;
                                        default:
                                            if (!holder.layout.isLoaded()) {
                                                holder.layout.setImage(drawable, imageSize.ordinal());
                                            }
                                            break;
                                    }
                                }
                            }
                        }
                        // Afterwards, every visible cell that is still not loaded asks for its
                        // large image, and those requests are subject to the same cap of 4.
                        updateVisibleAllViews();
                        break;
                }
            }
        });
        ImageLoadTask.enqueue(itemImageTask);
        mRequestingGetItemGroupImageCount++;
    }

    /**
     * Requests up to 2000 items starting at position and compares the server's total with the
     * album's count. It shares mRequestingUpdate with getAlbumInfo, so it does nothing while a
     * reload is in progress.
     */
    void getItems(int position) {
        if (mRequestingUpdate) return;
        mRequestingUpdate = true;
        mRequestingGetItemIndex = position;
        // The task is chosen by the ordinal of the album's view type
        int typeOrdinal = album.getType().ordinal();
        switch (typeOrdinal) {
            case 6:
            case 4:
                nisLogic = new AlbumItemsTask(
                        album.getKey(), album.getGrouping(), album.getSortOrder(),
                        ImageSize.getDefault(),
                        mRequestingGetItemIndex, 2000, album, false, false);
                break;
            case 10:
                nisLogic = new GetRootItemsTask(album.getGrouping(), album.getSortOrder(),
                        ImageSize.getDefault(),
                        mRequestingGetItemIndex, 2000, album, false, false);
                break;
            case 14:
            case 18:
            case 20:
            case 22:
            case 24:
                nisLogic = new GroupAlbumItemsTask(AlbumList.ViewType.groupNameOf(album.getType()),
                        this.getArguments().getString("ARGUMENT_ITEM_GROUP_ID"),
                        album.getGrouping(), album.getSortOrder(),
                        ImageSize.getDefault(),
                        mRequestingGetItemIndex, 2000, album, false, false);
                break;
            default: {
                AllItemsTask.ListMode listMode = null;
                if (album.getType() == AlbumList.ViewType.SnapBridge) {
                    listMode = AllItemsTask.ListMode.SnapBridge;
                } else if (album.getType() == AlbumList.ViewType.LatestUpload) {
                    listMode = AllItemsTask.ListMode.LatestUpload;
                }
                nisLogic = new AllItemsTask(album.getGrouping(), album.getSortOrder(), ImageSize.getDefault(),
                        mRequestingGetItemIndex, 2000, listMode, album, false, false);
                break;
            }
        }

        nisLogic.setCallback(new ApiTask.Callback() {
            @Override
            public void onResult(final ApiResult.ResultCode result,
                                 final String detailCode,
                                 final NisAPIResponse response) {
                // The flag is cleared before the result is examined, so a later getItems or reload
                // can start.
                mRequestingUpdate = false;
                if (ApiResult.ResultCode.SUCCESS != result) {
                    ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), result);
                } else {
                    switch (detailCode) {
                        case "NSSCS00001":
                            // The response is cast to NisAPIItemCountResponse for the total. If
                            // the album holds 120 items and the server reports 121, the album is
                            // unloaded and updateIfNeeded can start a full getAlbumInfo reload. If
                            // the counts match, only the count is re-applied.
                            int itemsCount = ((NisAPIItemCountResponse) response).getItemCount();
                            if (album.getCount() != itemsCount) {
                                album.unload();
                                updateIfNeeded();
                                return;
                            }
                            setItemCount(album.getCount());
                            break;
                        default:
                            showErrorDialogByDetailCode(detailCode);
                            break;
                    }

                }
            }
        });

        ApiTask.enqueue(nisLogic);
    }

    /**
     * The size comes from LayoutUtil for this item and goes through getImageAsync, so it counts
     * against the same cap of 4.
     */
    void getLargeImageAsync(PhotoItem item) {
        getImageAsync(item, LayoutUtil.getAlbumViewSize(item, false));
    }

    /**
     * Always true; this value is passed to every error dialog this fragment opens.
     */
    @Override
    public boolean isNetwork() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Creates mFlowView, its adapter and mPullToRefreshView. The reload, image and menu
        // methods all read these, so they depend on this method having run.
        View view = inflater.inflate(R.layout.fragment_my_photo_flow, container, false);
        mFlowView = (FlowView) view.findViewById(R.id.listView);
        mFlowView.setOnItemClickListener(new FlowView.OnItemClickListener() {
            @Override
            public void onItemClick(FlowView parent, View view, int position, long id)
            {
                // The detail screen gets the same four group arguments plus the tapped position.
                // The item ID is added only when the album returns an item at that position.
                Intent i = new Intent(view.getContext(), MyPhotoItemDetailActivity.class);
                i.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", MyPhotoFlowFragment.this.getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"));
                i.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", MyPhotoFlowFragment.this.getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));
                i.putExtra("EXTRA_ITEM_GROUP_TYPE", MyPhotoFlowFragment.this.getArguments().getInt("ARGUMENT_ITEM_GROUP_TYPE"));
                i.putExtra("EXTRA_ITEM_GROUP_ID", MyPhotoFlowFragment.this.getArguments().getString("ARGUMENT_ITEM_GROUP_ID"));
                i.putExtra("EXTRA_ITEM_INDEX", position);
                if (album.getItem(position) != null) {
                    i.putExtra("EXTRA_ITEM_ID", album.getItem(position).getItemId());
                }
                startActivity(i);
            }
        });
        // Registers the flow view as the scroll view with the base fragment.
        setAbsScrollView(mFlowView);
        // The adapter is built around the album field as it is at this moment.
        mFlowView.setAdapter(new FlowItemListAdapter(inflater, album));

        final StoppableProgressBar progressBar = (StoppableProgressBar) view.findViewById(R.id.progress);
        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setRefreshView(view.findViewById(R.id.refresh));
        mPullToRefreshView.setContentView(mFlowView);
        mPullToRefreshView.setListener(new PullToRefreshView.RefreshListener() {
            @Override
            public void onStartRefreshing(PullToRefreshView pullToRefreshView) {
                // Pulls that happen while the fragment is not resumed are ignored.
                if (!isResumed())
                    return;

                progressBar.useOriginalInterpolator();

                // When offline, error code -2 is shown; when connected but under maintenance, -9
                // is shown. In both cases the header collapses at once and no reload starts.
                if (!ConnectivityReceiver.isConnected() || DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    int error = ConnectivityReceiver.isConnected() ? -9 : -2;
                    ErrorDialogs.showApiErrorDialog(MyPhotoFlowFragment.this, error,
                            0, isNetwork());
                    mPullToRefreshView.collapseRefreshView();
                } else {
                    // The album is unloaded so that updateIfNeeded reloads it. Because the pull
                    // view is busy, updateIfNeeded does not open the progress dialog as well.
                    isPullToRefresh = true;
                    album.unload();
                    updateIfNeeded();
                }
            }

            @Override
            public void onStopRefreshing(PullToRefreshView pullToRefreshView) {
                progressBar.useProgressInterpolator();
            }
        });
        return view;
    }

    @Override
    public void onItemClick(ListDialogFragment dialog, int requestCode, int position, Bundle arguments) {
        if (requestCode == 6) {
            mRequestingUpdateWithSort = true;
            switch (album.getType()) {
                case SnapBridge:
                case LatestUpload:
                case UnfindAlbumItems:
                case ShotDate:
                case NonshotDate:
                case Camera:
                case Tag:
                case Rating:
                    // Sorted locally without updating the server-side default sort
                    album.setGrouping(SortHelper.getItemSortKey(album, position));
                    album.setSortOrder(SortHelper.getItemSortOrder(album, position));
                    album.unload();
                    updateIfNeeded();
                    return;
                default:
                    break;
            }

            ((MyPhotoAllFragment) getParentFragment()).showProgressDialog();
            nisLogic = new UpdateDefaultItemSortTask(album.getKey(),
                    SortHelper.getItemSortKey(album, position),
                    SortHelper.getItemSortOrder(album, position),
                    album.getType() == AlbumList.ViewType.AllItems);
            nisLogic.setCallback(new ApiTask.Callback() {
                @Override
                public void onResult(final ApiResult.ResultCode result,
                                     final String detailCode,
                                     final NisAPIResponse response) {
                    // On failure, the progress dialog is hidden and the sort flag is cleared, so
                    // no toast appears on a later reload.
                    if (ApiResult.ResultCode.SUCCESS != result) {
                        ((MyPhotoAllFragment) getParentFragment()).hideProgressDialog();
                        mRequestingUpdateWithSort = false;
                        ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), result);
                    } else {
                        switch (detailCode) {
                            case "NSSCS00001":
                                // On success, the same key and order are applied locally and
                                // written to the cache store. A GroupAlbumList or AllItems goes
                                // through updateGroupAlbum, and anything else through
                                // updateAlbumSort. The album is then unloaded and reloaded, and
                                // that reload's callback hides the progress dialog.
                                album.setGrouping(SortHelper.getItemSortKey(album, position));
                                album.setSortOrder(SortHelper.getItemSortOrder(album, position));
                                if (album instanceof GroupAlbumList ||
                                        album.getType() == AlbumList.ViewType.AllItems) {
                                    DataCache.getCacheStore().updateGroupAlbum(album);
                                } else {
                                    DataCache.getCacheStore().updateAlbumSort(album);
                                }
                                album.unload();
                                updateIfNeeded();
                                break;
                            default:
                                ((MyPhotoAllFragment)getParentFragment()).hideProgressDialog();
                                mRequestingUpdateWithSort = false;
                                showErrorDialogByDetailCode(detailCode);
                                break;
                        }
                    }
                }
            });
            ApiTask.enqueue(nisLogic);
        }
    }

    @Override
    public void onPause() {
        // Cancels all three task queues and resets every flag and counter, so that after resuming
        // the guards do not block new requests and no image request is counted as pending.
        super.onPause();
        // Skipped when the fragment is detached, because hiding the progress dialog needs the
        // parent fragment.
        if (!isDetached()) {
            ApiTask.cancelAll();
            ItemInfoTask.cancelAll();
            ImageLoadTask.cancelAll();
            ((MyPhotoAllFragment) getParentFragment()).hideProgressDialog();
            mRequestingUpdate = false;
            mRequestingUpdateWithSort = false;
            mRequestingGetItemsComment = false;
            mRequestingGetItemIndex = -1;
            mRequestingGetItemGroupImageCount = 0;
        }
    }

    @Override
    protected void onResumeCurrentPage() {
        // Sets the action bar from the display-name argument, then refreshes the album and loads
        // it if needed. For Album and SharedAlbum, updateItems immediately rebuilds the action bar
        // with the album's own display name.
        super.onResumeCurrentPage();
        setupActionBar(((AppCompatActivity) getActivity()).getSupportActionBar(),
                this.getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                this.getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"),
                album.getType().ordinal(),
                album.getKey(),
                this.getArguments().getString("ARGUMENT_DISPLAY_NAME")
        );
        updateItems();
        updateIfNeeded();
    }

    @Override
    protected void setItemCount(int count) {

        // The base class handles the count first; this override then decides whether the
        // description panel is shown.
        super.setItemCount(count);

        if (album != null) {
            // An empty album shows the description for its type, except for the five category
            // types, which get their own message in getAlbumInfo. A non-empty album hides the
            // description, except on a tablet with the category visible, where it is left as it
            // is.
            if (album.getCount() == 0 &&
                    !(album.getType() == AlbumList.ViewType.ShotDate ||
                            album.getType() == AlbumList.ViewType.NonshotDate ||
                            album.getType() == AlbumList.ViewType.Camera ||
                            album.getType() == AlbumList.ViewType.Tag ||
                            album.getType() == AlbumList.ViewType.Rating)) {

                showDescriptionContent(album.getType());

            } else {
                if(!ScreenUtil.isTablet() || !((MyPhotoAllFragment) getParentFragment()).isCategoryVisible()){

                    hideDescriptionContent();
                }
            }
        }
    }

    @Override
    public void updateIfNeeded() {
        // If the album is not loaded, the progress dialog is shown only when neither the pull view
        // nor an existing dialog is active. The adapter is then emptied with a null album and a
        // count of 0 before getAlbumInfo runs. If the album is loaded, progress is hidden, the
        // header collapses and the count is applied.
        if (!album.isLoaded()){
            MyPhotoAllFragment fragment = (MyPhotoAllFragment) getParentFragment();
            if(!mPullToRefreshView.isBusy() && !fragment.isShowProgressDialog()){
                fragment.showProgressDialog();
            }
            ((AbstractPhotoAdapter)mFlowView.getAdapter()).setAlbumAndItemsCount(null, 0);
            getAlbumInfo();
        } else {
            ((MyPhotoAllFragment) getParentFragment()).hideProgressDialog();
            mPullToRefreshView.collapseRefreshView();
            setItemCount(album.getCount());
        }
    }

    @Override
    public void updateVisibleAllViews(){
        // Rebinds each visible cell and requests a large image for every cell whose layout is not
        // loaded and whose item is non-null. Each request is subject to the cap of 4 in
        // getImageAsync.
        for (int target : mFlowView.getVisiblePositions()) {
            View targetView = mFlowView.getAdapter().getView(target, mFlowView.getViewAt(target), null);
            ItemViewHolder itemHolderAlbumView = (ItemViewHolder) targetView.getTag();
            if (!itemHolderAlbumView.layout.isLoaded()) {
                PhotoItem item = itemHolderAlbumView.photoItem;
                if (item != null) {
                    getLargeImageAsync(item);
                }
            }
        }
    }

    /**
     * Forwards the adapter's image, item-info and item-list requests to the fragment's own
     * methods. The integer image type is converted with PhotoItem.ImageSize.fromValue on the way.
     */
    private class FlowItemListAdapter extends AbstractPhotoAdapter {

        FlowItemListAdapter(LayoutInflater inflater, AlbumList album) {
            super(inflater, album);
        }

        @Override
        public void getImageAsync(PhotoItem item, int imageType) {
            MyPhotoFlowFragment.this.getImageAsync(item, PhotoItem.ImageSize.fromValue(imageType));
        }

        @Override
        public void getImageAsync(int target, int imageType) {

        }

        @Override
        public void getItemInfo(String itemID) {
            MyPhotoFlowFragment.this.getItemsInfo(itemID);
        }

        @Override
        public void getItems(int target) {
            MyPhotoFlowFragment.this.getItems(target);
        }
    }
}
