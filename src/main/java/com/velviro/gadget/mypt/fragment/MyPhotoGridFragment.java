/*
 * Shows one group of the user's photos (an album, a shared album, a category, or all items) as a
 * sectioned grid, and runs the selection, sort, download, delete, move, rename, share, rotate and
 * cover actions on it. update() clears the inherited album model and then fetches it. For Album
 * and SharedAlbum outside a sort it goes through getAlbums, which reads the stored sort and then
 * calls getAlbumItems; every other case goes through getAlbumInfo. The callbacks rebuild the model
 * with updateItems and push section counts into the adapter through updateIfNeeded. Flags such as
 * mRequestingUpdate and mRequestingUpdateWithSort stop loads from overlapping, and onPause cancels
 * tasks and resets those flags. A selection is kept in two forms: explicit indexes with their ids
 * and sizes, or an all-selected flag backed by the full id list in itemIdArray. Dialogs and
 * RequestDispatcher report back through the listener methods, keyed by numeric request codes.
 */
package com.velviro.gadget.mypt.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.DialogFragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.GuidanceActivity;
import com.velviro.gadget.mypt.activity.MyPhotoAlbumActivity;
import com.velviro.gadget.mypt.activity.MyPhotoItemDetailActivity;
import com.velviro.gadget.mypt.activity.ShareActivity;
import com.velviro.gadget.mypt.adapter.SectionedPhotoGridAdapter;
import com.velviro.gadget.mypt.adapter.SelectionLabelAdapter;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.Album;
import com.velviro.gadget.mypt.dto.nis.AlbumRack;
import com.velviro.gadget.mypt.dto.nis.ItemInfo;
import com.velviro.gadget.mypt.dto.nis.NisAPIItemCountResponse;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.dto.nis.ResGetAlbumItems;
import com.velviro.gadget.mypt.dto.nis.ResGetAlbums;
import com.velviro.gadget.mypt.dto.nis.ResUpdateCoverItem;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialog;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.MessageWithCheckBoxDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageWithCheckBoxDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.RenameAlbumDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.SelectAlbumDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.SlideshowControllFragment;
import com.velviro.gadget.mypt.view.DropDownListView;
import com.velviro.gadget.mypt.view.PullToRefreshView;
import com.velviro.gadget.mypt.view.SectionItemLayout;
import com.velviro.gadget.mypt.view.SectionListView;
import com.velviro.gadget.mypt.view.StoppableProgressBar;

import holder.GridCellViewHolder;

import album.model.AlbumList;
import album.model.AlbumRackList;
import album.model.GroupAlbumList;
import album.model.PhotoItem;

import api.nis.RequestDispatcher;

import api.request.BaseListItem;

import app.broadcast.ConnectivityReceiver;

import app.model.ApiConstants;
import app.model.ApiResult;
import app.model.ImageSize;
import app.model.ShareSettings;
import app.model.SortBy;
import app.model.SortOrder;

import app.model2.AppSettings;
import app.model2.BrowseState;
import app.model2.DialogPreferences;
import app.model2.MediaObject;

import app.nis.request.AlbumItemsTask;
import app.nis.request.AlbumsTask;
import app.nis.request.AllItemsTask;
import app.nis.request.ApiTask;
import app.nis.request.DeleteItemsTask;
import app.nis.request.GetRootItemsTask;
import app.nis.request.GroupAlbumItemsTask;
import app.nis.request.ImageLoadTask;
import app.nis.request.ItemInfoTask;
import app.nis.request.MoveItemsRequest;
import app.nis.request.UpdateCoverItemTask;
import app.nis.request.UpdateDefaultItemSortTask;
import app.nis.request.UpdateRotationTask;

import app.util2.ActionModeStyler;
import app.util2.CacheStore;
import app.util2.ErrorDialogs;
import app.util2.FragmentHelper;
import app.util2.InputMethodUtil;
import app.util2.ScreenUtil;
import app.util2.SortHelper;
import app.util2.UploadServiceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Every dialog this fragment opens is created with a request code and calls back into one of these
 * listener methods, which switch on that code. For example, 6 is the sort list, 7 to 10 and 18 are
 * download size lists, 15 and 21 are delete lists, 16, 24 and 36 are delete confirmations, 11 and
 * 12 are album pickers, and 14, 20 and 37 are name entry. RequestDispatcher results come back
 * through the *End callbacks.
 */
public class MyPhotoGridFragment extends AbstractGridFragment
	implements MessageDialogFragment.OnDialogResultListener, MessageWithCheckBoxDialogFragment.OnDialogResultListener,
            ListDialogFragment.OnItemClickListener,
            RenameAlbumDialogFragment.OnRenameAlbumListener,
            SectionListView.ItemClickListener, SectionListView.ItemLongClickListener, SectionListView.DragListener,
            RequestDispatcher.AlbumAddListener,
            RequestDispatcher.AddItemGroupListener,
            RequestDispatcher.MoveAlbumListener,
            RequestDispatcher.DeleteItemsListener,
            RequestDispatcher.ShareAlbumInfoListener,
            SelectAlbumDialogFragment.OnItemClickListener,
            SelectAlbumDialogFragment.OnRackItemClickListener {

    //=========== private class ==========================================

    private class SectionAdapter extends SectionedPhotoGridAdapter {

        /**
         * Forwards the inflater, the album model, the tablet flag and the fragment's selection
         * state to the base adapter, so the adapter draws selection from the same sets that the
         * click handlers change.
         */
        public SectionAdapter(LayoutInflater inflater,
                              AlbumList group, boolean tablet, boolean allItemsSelected,
                              HashSet<Integer> selectedSections, HashSet<Integer> selectedItems) {
            super(inflater, group, tablet, allItemsSelected, selectedSections, selectedItems);
        }

        /**
         * loadingSection is ignored, so paging is driven only by the flat item offset passed on to
         * the fragment's getItems.
         */
        @Override
        public void getItems(Integer loadingSection, int offset) {
            MyPhotoGridFragment.this.getItems(offset);
        }

        /**
         * Each per-item info request from a grid cell becomes a single-id ItemInfoTask in
         * getItemsInfo.
         */
        @Override
        public void getItemInfo(String itemId) {
            MyPhotoGridFragment.this.getItemsInfo(itemId);
        }

        /**
         * Thumbnail loads go through the fragment so that the limit of four loads in flight in
         * getImageAsync applies to them.
         */
        @Override
        public void getImageAsync(PhotoItem item) {
            MyPhotoGridFragment.this.getImageAsync(item);
        }

        /**
         * The index-based overload does nothing here, so only PhotoItem-based requests load
         * thumbnails.
         */
        @Override
        public void getImageAsync(int apiItemIndex) {
        }

    }

    //=========== field ==========================================

    private static final String TAG_PROGRESS = "TAG_PROGRESS";

    /**
     * Created once in onCreateView and reused when the view is recreated. The selection state it
     * was built with therefore stays attached.
     */
    private SectionAdapter mAdapter;

    /**
     * Holds only the most recently started API task. Each new request overwrites it, so onPause
     * can cancel only the latest one directly and relies on the static cancelAll calls for the
     * rest.
     */
    private ApiTask nisLogic;
    /**
     * Kept separately from nisLogic so that a storage delete can still be cancelled in onPause
     * after another request has replaced nisLogic.
     */
    private DeleteItemsTask deleteItemsLogic;
    /**
     * Set to true by checkPermissionWriteExternalStorage when every needed permission is already
     * held, and updated by onRequestPermissionsResult. The download handlers read it straight
     * after the check, so a tap that triggers a permission request returns early and the user has
     * to tap again.
     */
    private boolean isPermissionStorageGranted = false;
    /**
     * Recorded before each deleteItems call so that onDeleteItemsEnd knows whether the finished
     * delete was a removal from the album, which needs cache refreshes here.
     */
    private boolean shouldRemoveFromStorage;

    /**
     * The full ordered id list of the album, fetched by AlbumItemsTask. It stands in for the
     * selection while everything is selected. It stays null until the fetch succeeds, and until
     * then every all-selected action shows the file-not-found dialog instead.
     */
    private String[] itemIdArray;
    /**
     * Ids of explicitly selected items, in the order they were selected. Delete, rotate,
     * add-to-album, share and cover all send this list.
     */
    private List<String> itemIdList = new ArrayList<>();
    /**
     * Widths and heights of selected items, added alongside each id. The download handler reads
     * the two lists pair by pair to find the largest side and pick which size list to offer.
     */
    private List<Integer> itemResWList = new ArrayList<>();
    private List<Integer> itemResHList = new ArrayList<>();

    private int setAlbumCoverMode = 0;

    /**
     * Registered on the support action bar in onCreateView and removed in onDestroyView, so
     * repeated view creation does not stack listeners. Its callback does nothing.
     */
    private ActionBar.OnMenuVisibilityListener mMenuVisibilityListener;

    //=========== init ==========================================

    public static MyPhotoGridFragment newInstance(int parentItemGroupType, String parentItemGroupId,
                                                  int itemGroupType, String itemGroupId,
                                                  int destinationItemGroupType, String destinationItemGroupId,
                                                  String displayName) {
        // The last argument is the Bundle capacity, 7, which matches the seven common keys that
        // getCommonArguments writes.
        Bundle args = getCommonArguments(parentItemGroupType, parentItemGroupId,
                itemGroupType, itemGroupId,
                destinationItemGroupType, destinationItemGroupId, displayName, 7);
        return newInstance(args);
    }

    public static MyPhotoGridFragment newInstance(int parentItemGroupType, String parentItemGroupId,
                                                  int itemGroupType, String itemGroupId,
                                                  int destinationItemGroupType, String destinationItemGroupId,
                                                  String displayName,
                                                  String gaCategory, String gaAction, String gaLabel) {
        // Capacity 10 is the seven common keys plus the three send strings added below.
        Bundle args = getCommonArguments(parentItemGroupType, parentItemGroupId,
                itemGroupType, itemGroupId,
                destinationItemGroupType, destinationItemGroupId, displayName, 10);
        // These three strings are read back by getSendCategory, getSendAction and getSendLabel.
        // With the seven-argument factory they are absent and read as null.
        args.putString("ARGUMENT_SEND_CATEGORY", gaCategory);
        args.putString("ARGUMENT_SEND_ACTION", gaAction);
        args.putString("ARGUMENT_SEND_LABEL", gaLabel);
        return newInstance(args);
    }

    /**
     * Both factories end here. Arguments are attached before the fragment is added, and every
     * lifecycle method below reads its group keys from them.
     */
    public static MyPhotoGridFragment newInstance(Bundle args) {
        MyPhotoGridFragment fragment = new MyPhotoGridFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //=========== life cycle ==========================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass result is discarded. This fragment inflates and wires its own grid
        // layout.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_grid_list, container, false);

        mListView = (SectionListView) view.findViewById(R.id.listView);
        // The column count depends on whether the parent's category panel is visible, and
        // onCategoryShow and onCategoryHide recompute it when that changes.
        mListView.setNumColumns(getNumColumns());
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnDragListener(this);

        // The adapter is built only on the first view creation. After that the existing adapter,
        // with its selection sets, is attached to the new list view.
        if (mAdapter == null) {
            mAdapter = new SectionAdapter(inflater, album, ScreenUtil.isTablet(),
                    mAllItemsSelected, mSelectedSections, mSelectedItems);
        }
        // Cells are square slices of the available width. For example, a width of 1080 px over 3
        // columns gives cells of 360 px.
        mAdapter.setCellSize(getWidth() / getNumColumns());
        mListView.setAdapter(mAdapter);
        mListView.setSortBy(album.getGrouping());
        setSectionListView(mListView);

        final StoppableProgressBar progressBar = (StoppableProgressBar) view.findViewById(R.id.progress);

        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setRefreshView(view.findViewById(R.id.refresh));
        mPullToRefreshView.setContentView(mListView);
        // Pull-to-refresh is off while action mode is active, so a refresh cannot clear the model
        // under a selection.
        mPullToRefreshView.setRefreshEnabled(mActionMode == null);
        mPullToRefreshView.setListener(new PullToRefreshView.RefreshListener() {

            @Override
            public void onStartRefreshing(PullToRefreshView view) {
                // A refresh gesture that arrives while the fragment is not resumed is ignored, and
                // the spinner is left to the view.
                if (!isResumed())
                    return;

                progressBar.useOriginalInterpolator();

                // Only a connected, non-maintenance state invalidates every cached record and
                // reloads. Any other state shows an error and collapses the spinner, so it does
                // not stay open.
                if (ConnectivityReceiver.isConnected() == true
                        && DataCache.getMaintenanceInfo().isUnderMaintenance() == false) {
                    DataCache.getCacheStore().invalidateAllRecords();
                    update();

                } else {
                    // In this branch, being connected means the maintenance check failed, so -9 is
                    // shown; being offline shows -2.
                    int errorCode = ConnectivityReceiver.isConnected() ? -9 : -2;
                    ErrorDialogs.showApiErrorDialog(MyPhotoGridFragment.this, errorCode, 0, true);
                    mPullToRefreshView.collapseRefreshView();
                }
            }

            @Override
            public void onStopRefreshing(PullToRefreshView view) {
                progressBar.useProgressInterpolator();
                // Clears the load guard when the spinner closes, so a refresh that ended without
                // its callback does not block the next update().
                mRequestingUpdate = false;
            }
        });

        // When the view is recreated with a selection still present, action mode is restarted and
        // its buttons, title and visible cells are restored from that selection.
        if ((mAllItemsSelected || mSelectedItems.size() > 0) && mActionMode == null) {
            startActionMode();
            setActionModeButton(mAllItemsSelected || mSelectedItems.size() > 0 ? true : false);
            // When all items are selected the count comes from mGroup; otherwise it is the size of
            // the explicit selection set.
            setActionModeTitle(mActionMode, mAllItemsSelected ? mGroup.getWidthValue() : mSelectedItems.size(), mAllItemsSelected);
            updateVisibleAllViews();
        }

        mMenuVisibilityListener = new ActionBar.OnMenuVisibilityListener() {
            @Override
            public void onMenuVisibilityChanged(boolean isVisible) {
            }
        };
        ((AppCompatActivity) getActivity()).getSupportActionBar().addOnMenuVisibilityListener(
                mMenuVisibilityListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removed before super.onDestroyView, mirroring the registration in onCreateView. Each new
        // view then registers exactly one listener.
        if (mMenuVisibilityListener != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().removeOnMenuVisibilityListener(
                    mMenuVisibilityListener);
            mMenuVisibilityListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Only the current page builds a menu, so pages of a pager that are not in front do not
        // replace the visible toolbar.
        if (!isCurrentPage())
            return;

        // The menu is cleared first so that items left by the previous page or the previous state
        // do not stay behind.
        menu.clear();

        // Before the adapter exists there is no item count for getActionBarMenuResourceId to read,
        // so the menu stays empty.
        if (mAdapter == null)
            return;

        // A resource id of 0 means no menu for this state. This happens when both the category
        // panel and the description content are visible.
        int menuResourceId = getActionBarMenuResourceId();
        if (menuResourceId != 0) {
            inflater.inflate(menuResourceId, menu);
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Only Album views adjust visibility. Most actions need at least one item, while move and
        // delete are hidden once the album is in the PostedShared state.
        if (album.getType() == AlbumList.ViewType.Album) {
            boolean enabled = album.getCount() > 0;
            boolean shared = album.getShareState() == AlbumList.ShareState.PostedShared;
            menu.findItem(R.id.action_select).setVisible(enabled);
            InputMethodUtil.disableAllCaps(getActivity(), R.id.action_select);
            menu.findItem(R.id.action_sort).setVisible(enabled);
            menu.findItem(R.id.action_share).setVisible(enabled);
            menu.findItem(R.id.action_slideshow).setVisible(enabled);
            menu.findItem(R.id.action_move_to_folder).setVisible(!shared);
            // The add-picture action depends on FragmentHelper.hasMediaItems, not on this album's
            // count, so it can show on an empty album.
            menu.findItem(R.id.action_add_picture).setVisible(FragmentHelper.hasMediaItems());
            menu.findItem(R.id.action_set_album_cover).setVisible(enabled);
            menu.findItem(R.id.action_rename).setVisible(true);
            menu.findItem(R.id.action_download).setVisible(enabled);
            menu.findItem(R.id.action_delete).setVisible(!shared);
            if (isSettingAlbumCover()) {
                InputMethodUtil.disableAllCaps(getActivity(), R.id.action_set_album_cover);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the page the user can see handles menu taps. Hidden pages pass them to the
        // superclass.
        if (!getUserVisibleHint()) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.action_add_picture:
                startAddItemScreen(album.getKey());
                return true;

            case R.id.action_add_to_share_album:
                // Request code 12 comes back to onItemClick(int, boolean, ...), which opens the
                // picker that adds items to this shared album.
                SelectAlbumDialogFragment.newInstance(this, 12, "add_to_album_from_shared_album_photos_mode",
                        getArguments().getString("ARGUMENT_ITEM_GROUP_ID")).show(getParentFragmentManager(), null);
                return true;

            case R.id.action_category:
                ((MyPhotoAllFragment) getParentFragment()).onClickCategory();
                return true;

            // An empty album gets a plain confirmation (code 36, which deletes it with
            // deleteAlbum(false)). Otherwise a list asks whether to keep the items (code 21,
            // handled in onItemClick).
            case R.id.action_delete: {
                DialogFragment deleteDialog;
                if (album.getCount() == 0) {
                    deleteDialog = MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(
                            MessageDialogFragmentInfo.BaseInfo.DELETE_EMPTY_ALBUM), this, 36);
                } else {
                    deleteDialog = ListDialogFragment.newInstance(new ListDialogFragmentInfo(
                            ListDialogFragmentInfo.BaseInfo.DELETE_ALBUM), this, 21);
                }
                // The TAG_KEEP_ACTION_MODE tag lets onRestoredResume dismiss the dialog, and lets
                // download taps detect that a dialog is already open.
                deleteDialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                return true;
            }

            case R.id.action_download: {
                // The check may start a permission request, leaving the flag false. That tap then
                // ends here, and the user must tap again once permission is granted.
                checkPermissionWriteExternalStorage();
                if (!isPermissionStorageGranted) {
                    return true;
                }
                // If a tagged dialog is already showing, this tap does nothing, so a second dialog
                // is not stacked on the first.
                if (getParentFragmentManager().findFragmentByTag("TAG_KEEP_ACTION_MODE") != null) {
                    return true;
                }
                DialogFragment downloadDialog;
                // With no upload capacity left, an error replaces the size list. Otherwise the
                // chosen size returns as code 18, which downloads the whole album by count.
                if (!UploadServiceHelper.hasCapacity()) {
                    downloadDialog = MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(
                            MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_RESERVE_COUNT), this, 0);
                } else {
                    downloadDialog = ListDialogFragment.newInstance(new ListDialogFragmentInfo(
                            ListDialogFragmentInfo.BaseInfo.DOWNLOAD_SIZE1), this, 18);
                }
                downloadDialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                return true;
            }

            case R.id.action_move_to_folder:
                // The mode string depends on whether the album already has a parent rack, that is,
                // a non-empty parent id. The chosen target comes back through one of the
                // SelectAlbumDialogFragment listener methods.
                SelectAlbumDialogFragment.newInstance(this, 0,
                        TextUtils.isEmpty(album.getParentId()) ? "move_to_rack_mode" : "move_to_other_rack_mode",
                        album.getParentId()).show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                return true;

            case R.id.action_rename:
                // Code 37 returns to onRenameAlbum, which renames this album on the server and
                // then updates the cache and the title.
                RenameAlbumDialogFragment.newInstance(this, 37, true, album.getName())
                        .show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                return true;

            case R.id.action_select:
                startActionMode();
                return true;

            // Opens the same album screen in cover-setting mode, identified by destination type
            // 65548 and the SETTING_ALBUM_COVER id.
            case R.id.action_set_album_cover: {
                Intent intent = new Intent(getActivity(), MyPhotoAlbumActivity.class);
                AlbumList.ViewType albumType = AlbumList.ViewType.Album;
                intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", albumType.ordinal());
                intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", album.getParentId());
                intent.putExtra("EXTRA_ITEM_GROUP_TYPE", albumType.ordinal());
                intent.putExtra("EXTRA_ITEM_GROUP_ID", album.getKey());
                intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_TYPE", 65548);
                intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_ID", "SETTING_ALBUM_COVER");
                // Cached albums are invalidated only when this album is in the cache, so the list
                // reloads the new cover on return.
                if (DataCache.getCacheStore().getAlbum(album.getKey()) != null) {
                    DataCache.getCacheStore().invalidateAllAlbums();
                }
                // The selection is ended before leaving, so it does not come back when this screen
                // resumes.
                finishActionMode();
                startActivity(intent);
                return true;
            }

            case R.id.action_share:
                shareAlbum();
                return true;

            case R.id.action_slideshow:
                // Code 38 returns to onItemClick, which starts a slideshow of the whole album from
                // index 0.
                ListDialogFragment.newInstance(new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.SLIDESHOW),
                        this, 38).show(getParentFragmentManager(), null);
                return true;

            case R.id.action_sort:
                // The labels and the checked row come from the current grouping and order. The
                // chosen row returns as code 6.
                ListDialogFragment.newInstance(new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.SORT,
                        SortHelper.getSortLabels(album), SortHelper.getCheckedPosition(album)), this, 6)
                        .show(getParentFragmentManager(), null);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRenameAlbum(RenameAlbumDialogFragment dialog,
                              int requestCode, int position, String albumName, String title, Bundle args) {
        // Code 14 names a new album created from add-to-album, code 20 names a new folder created
        // from the rack picker, and code 37 renames the current album.
        switch (requestCode) {
            case 14:
                // The chain continues in onAddItemGroupEnd, which adds the selected items to the
                // newly created album.
                addAlbum(title);
                break;

            case 20:
                progressDialog.show(getParentFragmentManager(), TAG_PROGRESS);
                // The new folder is created from DataCache.getAddFolderList(). onAddItemGroupEnd
                // recognises the result by its 65543 flags and moves this album into it.
                RequestDispatcher.getInstance().addItemGroup(DataCache.getAddFolderList(), title, false, this);
                break;

            case 37:
                progressDialog.show(getParentFragmentManager(), TAG_PROGRESS);
                // The album is addressed as a type 65548 list keyed by its own key.
                RequestDispatcher.getInstance().renameItemGroup(BaseListItem.createForType(65548, album.getKey()),
                        title, new RequestDispatcher.RenameItemGroupListener() {

                            @Override
                            public void onRenameItemGroupEnd(RequestDispatcher request,
                                                             MediaObject mediaObject, String name, int errorCode) {
                                hideProgressDialog();
                                if (errorCode != 0) {
                                    ErrorDialogs.showApiErrorDialog(
                                            MyPhotoGridFragment.this, errorCode, 0, true);
                                } else {
                                    showToast(R.string.renamed);
                                    // On success the cached album name is updated and all albums
                                    // are invalidated. The in-memory model and the action bar
                                    // title are then updated, so the new name shows without a
                                    // reload.
                                    DataCache.getCacheStore().updateAlbumName(mediaObject.getKey(), name);
                                    DataCache.getCacheStore().invalidateAllAlbums();

                                    album.setName(name);
                                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(name);
                                }
                            }
                        });
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Mode 1 and cover-setting mode (mode 2) exist only to make a selection, so action mode is
        // started at once. A restored fragment finishes its activity instead of resuming a
        // selection it no longer holds.
        if ((mMode == 1 || isSettingAlbumCover()) && mActionMode == null) {
            if (isRestoreFragment()) {
                getActivity().finish();
                return;
            }
            startActionMode();
        }

        // The restore flag is cleared after it has been checked, so it affects only the first
        // resume after a restore.
        setIsRestoreFragment(false);

        // The cache warnings are shown only for the all-items view before mGroup is set.
        if (mGroup == null && album.getType() == AlbumList.ViewType.AllItems) {
            DialogFragment dialog = null;

            if (DataCache.getAppSettings().isCacheEnabled()) {
                // If the cache directory cannot be created, dialog code 3 offers to disable the
                // cache. Otherwise a low-space warning (code 4) appears while its never-again
                // preference is still on.
                if (!CacheStore.ensureStorageDir()) {
                    dialog = MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(
                            MessageDialogFragmentInfo.BaseInfo.ERROR_SET_CACHE_DISABLED),
                            this, 3);
                } else if (DataCache.getDialogInfo().getShouldShowHasNoSpaceDialog() && !CacheStore.hasMinFreeSpace()) {
                    dialog = MessageWithCheckBoxDialogFragment.newInstance(
                            new MessageWithCheckBoxDialogFragmentInfo(
                                    MessageWithCheckBoxDialogFragmentInfo.BaseInfo.SD_HAS_NO_SPACE),
                            this, 4);
                }
            } else {
                // With the cache disabled, the suggestion to enable it (code 5) shows only while
                // notCacheFlg is set. Clearing the flag here keeps it to one showing.
                if (notCacheFlg) {
                    if (DataCache.getDialogInfo().getShouldShowSetCacheEnabledDialog() && CacheStore.ensureStorageDir()) {
                        notCacheFlg = false;
                        dialog = MessageWithCheckBoxDialogFragment.newInstance(
                                new MessageWithCheckBoxDialogFragmentInfo(
                                        MessageWithCheckBoxDialogFragmentInfo.BaseInfo.CACHE_UNAVAILABLE),
                                this, 5);
                    }
                }
            }

            if (dialog != null) {
                dialog.show(getParentFragmentManager(), null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A detached fragment has nothing left to cancel or dismiss.
        if (isDetached()) return;
        // The dispatcher listener is removed and all queued API, item-info and image tasks are
        // cancelled through their static cancelAll. No results then arrive while paused.
        RequestDispatcher.getInstance().removeListener(this);
        ApiTask.cancelAll();
        ItemInfoTask.cancelAll();
        ImageLoadTask.cancelAll();

        // The latest task and any storage delete are cancelled as well, since they may have been
        // started with execute() instead of being queued.
        if (nisLogic != null)
            nisLogic.cancel();
        if (deleteItemsLogic != null)
            deleteItemsLogic.cancel();

        ((MyPhotoAllFragment) getParentFragment()).hideProgressDialog();
        // Both progress dialogs are hidden: the parent's and the TAG_PROGRESS one shown by rename,
        // move, delete-album and share.
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);

        // All load guards are reset because their requests were just cancelled. Otherwise the
        // first update() after resume would return at once.
        mRequestingUpdate = false;
        mRequestingUpdateWithSort = false;
        mRequestingUpdateSection = false;
        mRequestingGetItemIndex = -1;
        mRequestingGetItemGroupImageCount = 0;
    }

    @Override
    protected void onRestoredResume() {
        finishActionMode();
        dismissDialogByTag("TAG_KEEP_ACTION_MODE");
        dismissDialogByTag("TAG_KEEP_ACTION_MODE_IN_SELECT_ALBUM_DIALOG");
    }

    @Override
    protected void onCategoryShow() {
        // Showing the category panel narrows the grid, so the columns and cell size are recomputed
        // and every row is rebound.
        getActivity().supportInvalidateOptionsMenu();
        int numColumns = getNumColumns();
        mListView.setNumColumns(numColumns);
        mAdapter.setCellSize(getWidth() / numColumns);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCategoryHide() {
        // Hiding the panel restores the full width. The column count is reread because tablets use
        // a different count while the panel is visible.
        getActivity().supportInvalidateOptionsMenu();
        int numColumns = getNumColumns();
        mListView.setNumColumns(numColumns);
        mAdapter.setCellSize(getWidth() / numColumns);
        mAdapter.notifyDataSetChanged();
    }

    public int getWidth() {
        // When the category panel is visible, its width and the slide bar width are subtracted.
        // For example, a 1920 px screen with a 400 px list and a 20 px bar leaves 1500 px for the
        // grid.
        int width = ScreenUtil.getScreenWidth();
        boolean catVisible = ((MyPhotoAllFragment) getParentFragment()).isCategoryVisible();
        if (catVisible) {
            width -= (getResources().getDimensionPixelSize(R.dimen.category_list_width)
                    + getResources().getDimensionPixelSize(R.dimen.slidebar_width));
        }
        return width;
    }

    public int getNumColumns() {
        // The narrower category column count is used only on tablets with the panel visible.
        // Phones always use grid_num_columns.
        boolean isCategoryVisible = ((MyPhotoAllFragment) getParentFragment()).isCategoryVisible();
        return getResources().getInteger(
                ScreenUtil.isTablet() && isCategoryVisible ?
                        R.integer.category_num_columns : R.integer.grid_num_columns);
    }

    //=========== private ==========================================

    private void setCacheDisabled() {
        // Writes a maximum cache size of 0 and saves the settings back. Chosen from dialog code 3
        // when the cache directory is unusable.
        AppSettings settings = DataCache.getAppSettings();
        settings.setMaxCacheSize(0);
        DataCache.setAppSettings(settings);
    }

    /**
     * Each preference change reads the whole DialogPreferences, changes one flag, and stores it
     * back through DataCache.
     */
    private void setShouldNotShowCacheEnabledDialog() {
        DialogPreferences settings = DataCache.getDialogInfo();
        settings.setShouldShowSetCacheEnabledDialog(false);
        DataCache.setDialogInfo(settings);
    }

    private void setShouldNotHasNoSpaceDialog() {
        DialogPreferences settings = DataCache.getDialogInfo();
        settings.setShouldShowHasNoSpaceDialog(false);
        DataCache.setDialogInfo(settings);
    }

    // ソートガイダンスを表示しない
    private void setShouldNotShowUserSortGuidance() {
        DialogPreferences settings = DataCache.getDialogInfo();
        settings.setShouldShowUserSortGuidance(false);
        DataCache.setDialogInfo(settings);
    }

    @Override
    public void onDialogResult(MessageDialogFragment dialog,
                               int requestCode, int position, Bundle args) {
        // Only the first button (position 0) acts. Any other choice closes the dialog without
        // doing anything.
        if (position != 0) {
            return;
        }
        switch (requestCode) {
            case 3:
                setCacheDisabled();
                break;

            case 16:
                // The flag is set before deleting so that the storage-delete path is recorded.
                // That path reports through DeleteItemsTask's callback, not onDeleteItemsEnd.
                shouldRemoveFromStorage = true;
                deleteItems(true);
                break;

            case 2:
                FragmentUtil.logout(getActivity());
                break;

            // Code 24 is the confirmation to delete an album together with its items. Code 36
            // deletes an empty album without them.
            case 24:
                deleteAlbum(true);
                break;

            case 36:
                deleteAlbum(false);
                break;

            // Code 39 follows the folder-full error from moveToFolder. That path returns after
            // showing the progress dialog, so this dismisses it.
            case 39:
                FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
                break;
        }
    }


    @Override
    public void onDialogResult(MessageWithCheckBoxDialogFragment dialog,
                               int requestCode, int position, boolean neverDisplayAgain, Bundle args) {
        // Only the first button with the never-again box ticked turns a warning off. Code 5 is the
        // cache-enable suggestion and code 4 is the low-space warning.
        if (position == 0 && neverDisplayAgain) {
            switch (requestCode) {
                case 5:
                    setShouldNotShowCacheEnabledDialog();
                    break;

                case 4:
                    setShouldNotHasNoSpaceDialog();
                    break;
            }
        }
    }

    @Override
    public void onAddItemGroupEnd(RequestDispatcher request, MediaObject mediaObject, String name,
                                  boolean finishActionModeOnComplete, final int errorCode, String albumId) {
        // On an error, the parent's progress dialog is hidden. That is the one addAlbum showed;
        // the folder case uses TAG_PROGRESS.
        if (errorCode != 0) {
            ((MyPhotoAllFragment) getParentFragment()).hideProgressDialog();
            ErrorDialogs.showApiErrorDialog(this, errorCode, 0, true);
        } else {
            // A result with flags 65543 is a new folder. Its TAG_PROGRESS dialog is hidden and
            // this album is moved into it, with the LibraryList id turned into null, which
            // moveToFolder treats as the root.
            if (mediaObject.getFlags() == 65543) {
                hideProgressDialog();
                String id = "LibraryList".equals(albumId) ? null : albumId;
                moveToFolder(id);
            } else {
                // Any other result is the new album. It is loaded from the cache by its id, and
                // the current selection is added to it.
                addItemsToAlbum(DataCache.loadList(65548, albumId));
            }
        }
    }

    @Override
    public void onAddItemsToAlbumEnd(RequestDispatcher request, MediaObject mediaObject, String newName,
                                     String[] itemIds, final int errorCode) {

        ((MyPhotoAllFragment) getParentFragment()).hideProgressDialog();

        if (errorCode != 0) {
            ErrorDialogs.showApiErrorDialog(this, errorCode, 0, true);

        } else {

            // After items are added, the root list and the SharedAlbumList are refreshed and
            // saved, so their counts and covers change.
            MediaObject rootList = DataCache.getRootList();
            rootList.refresh();
            DataCache.saveList(rootList);

            MediaObject shareList = DataCache.loadList(65561, "SharedAlbumList");
            shareList.refresh();
            DataCache.saveList(shareList);

            // The parent folder is refreshed too when the result is a type 65548 list and this
            // view was opened from a Folder.
            if (mediaObject.getFlags() == 65548
                    && getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE") == AlbumList.ViewType.Folder.ordinal()) {
                MediaObject folder = DataCache.loadList(65547, getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));
                folder.refresh();
                DataCache.saveList(folder);
            }

            showToast(R.string.added);

            // Unloading the UnfindAlbumItems model makes updateIfNeeded see it as not loaded and
            // run a full update(). The added items then leave this view.
            if (album.getType() == AlbumList.ViewType.UnfindAlbumItems) {
                album.unload();
            }

            updateIfNeeded();
            finishActionMode();
        }
    }

    /**
     * The new album's name is sent with a finish flag of false. The result arrives in
     * onAddItemGroupEnd, which hides this progress dialog on error.
     */
    private void addAlbum(String title) {
        ((MyPhotoAllFragment) getParentFragment()).showProgressDialog();
        boolean finishLogic = false;

        RequestDispatcher.getInstance().addItemGroup(DataCache.getAddAlbumList(),
                title,
                finishLogic,
                this);
    }

    private void addItemsToAlbum(MediaObject mediaObject) {
        // With everything selected but the full id list not yet fetched, nothing can be sent, so
        // the progress is hidden and file-not-found is shown.
        if (mAllItemsSelected && itemIdArray == null) {
            ((MyPhotoAllFragment) getParentFragment()).hideProgressDialog();
            AutoDismissMessageDialogFragmentInfo.BaseInfo info =
                    AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_FILE_NOT_FOUND;
            DialogFragment dialog = AutoDismissMessageDialogFragment.newInstance(
                    new AutoDismissMessageDialogFragmentInfo(info),
                    this, 0);
            dialog.show(getParentFragmentManager(), null);
            return;
        }
        // The progress dialog may already be up from addAlbum, so it is shown only when it is
        // missing.
        if (!((MyPhotoAllFragment) getParentFragment()).isShowProgressDialog()) {
            ((MyPhotoAllFragment) getParentFragment()).showProgressDialog();
        }

        RequestDispatcher request = RequestDispatcher.getInstance();

        // All-selected sends the fetched album-wide id array. Otherwise a snapshot array of the
        // explicit selection is sent. The result returns to onAddItemsToAlbumEnd.
        request.addItemsToAlbum(mediaObject,
                null,
                mAllItemsSelected ? itemIdArray : getSelectedItemIdList(),
                this);
    }

    @Override
    public void onItemClick(ListDialogFragment dialog,
                            int requestCode, int position, Bundle args) {
        switch (requestCode) {
            case 15:
                // In the delete-in-album list, row 0 only removes the items from the album. Any
                // other row asks for confirmation (code 16) before deleting them from storage.
                if (position < 1) {
                    shouldRemoveFromStorage = false;
                    deleteItems(false);
                } else {
                    DialogFragment messageDialog = MessageDialogFragment.newInstance(
                            new MessageDialogFragmentInfo(
                                    MessageDialogFragmentInfo.BaseInfo.CONFIRM_DELETE_ITEM),
                            this, 16);
                    messageDialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                }
                break;

            case 21:
                // Row 0 deletes the album and keeps its items. Other rows confirm (code 24) before
                // deleting the items too.
                if (position == 0) {
                    deleteAlbum(false);
                } else {
                    DialogFragment messageDialog = MessageDialogFragment.newInstance(
                            new MessageDialogFragmentInfo(
                                    MessageDialogFragmentInfo.BaseInfo.CONFIRM_DELETE_ALBUM_ITEM),
                            this, 24);
                    messageDialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                }
                break;

            case 6:

                // A sort already in progress ignores further choices. The flag also steers
                // update() to getAlbumInfo and makes completeSortUpdate show its toast.
                if (mRequestingUpdateWithSort)
                    return;
                mRequestingUpdateWithSort = true;

                // These view types sort only on the device: grouping and order are set on the
                // model and the data is reloaded.
                switch (album.getType()) {
                    case LatestUpload:
                    case SnapBridge:
                    case UnfindAlbumItems:
                    case ShotDate:
                    case NonshotDate:
                    case Camera:
                    case Tag:
                    case Rating:
                        album.setGrouping(SortHelper.getSortBy(album, position));
                        album.setSortOrder(SortHelper.getSortOrder(album, position));

                        update();
                        break;

                    default:
                        ((MyPhotoAllFragment) getParentFragment()).showProgressDialog();

                        // Other views first store the new default sort on the server, marking
                        // whether this is the root all-items list.
                        boolean isRootAlbum = (album.getType() == AlbumList.ViewType.AllItems);

                        nisLogic = new UpdateDefaultItemSortTask(
                                album.getKey(),
                                SortHelper.getSortBy(album, position),
                                SortHelper.getSortOrder(album, position),
                                isRootAlbum);
                        nisLogic.setCallback(new ApiTask.Callback() {

                            @Override
                            public void onResult(ApiResult.ResultCode result, String code, NisAPIResponse response) {

                                if (ApiResult.ResultCode.SUCCESS != result) {
                                    ((MyPhotoAllFragment) getParentFragment()).hideProgressDialog();
                                    ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), result);

                                } else {

                                    switch (code) {
                                        case "NSSCS00001":
                                            album.setGrouping(SortHelper.getSortBy(album, position));
                                            album.setSortOrder(SortHelper.getSortOrder(album, position));

                                            // On success the sort is applied to the model and
                                            // written to the matching cache record, the
                                            // group-album record or the album record, and then the
                                            // data is reloaded.
                                            if (album instanceof GroupAlbumList
                                                    || album.getType() == AlbumList.ViewType.AllItems) {
                                                DataCache.getCacheStore().updateGroupAlbum(album);
                                            } else {
                                                DataCache.getCacheStore().updateAlbumSort(album);
                                            }

                                            update();
                                            break;

                                        default:
                                            ((MyPhotoAllFragment) getParentFragment()).hideProgressDialog();
                                            showErrorDialogByDetailCode(code);
                                            break;
                                    }

                                }
                            }
                        });
                        ApiTask.enqueue(nisLogic);
                        break;
                }
                break;

            case 7:
            case 8:
            case 9:
            case 10:
                // Downloading needs public storage. Without it, an error is shown and nothing is
                // queued.
                if (!CacheStore.isPublicStorageReady()) {
                    DialogFragment errorDialog = MessageDialogFragment.newInstance(
                            new MessageDialogFragmentInfo(
                                    MessageDialogFragmentInfo.BaseInfo.ERROR_SD_NOT_MOUNTED),
                            this, 0);
                    errorDialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                    return;
                }

                // All-selected downloads need the fetched id array. Until it arrives,
                // file-not-found is shown.
                if (mAllItemsSelected && itemIdArray == null) {
                    AutoDismissMessageDialogFragmentInfo.BaseInfo info =
                            AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_FILE_NOT_FOUND;
                    DialogFragment errorDialog = AutoDismissMessageDialogFragment.newInstance(
                            new AutoDismissMessageDialogFragmentInfo(info),
                            this, 0);
                    errorDialog.show(getParentFragmentManager(), null);
                    return;
                }

                UploadServiceHelper.ItemUploadRequest uploadRequest = new UploadServiceHelper.ItemUploadRequest();
                uploadRequest.setItemIds(mAllItemsSelected ? itemIdArray : getSelectedItemIdList());
                // Codes 7 to 10 are size lists offered for ever smaller sources. Row 0 always maps
                // to index 0, and other rows are shifted by the code. For example, code 9 with row
                // 1 gives 9 - 7 + 1 = 3, and code 7 with row 2 gives 2.
                int sizeType = (position != 0) ? requestCode - 7 + position : 0;
                uploadRequest.setImageType(ApiConstants.DOWNLOAD_SIZES[sizeType]);
                // The group and parent ids are stored with the request, so the upload service
                // knows where the items came from.
                uploadRequest.setGroupInfo(album.getType().ordinal(), album.getKey(), album.getDisplayName());
                uploadRequest.setParentGroup(getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                        getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));
                UploadServiceHelper.startItemUpload(uploadRequest);
                finishActionMode();
                break;

            case 18:
                // Code 18 downloads the whole album by item count instead of by ids. The row
                // indexes DOWNLOAD_SIZES directly, and the group is given as type 65548.
                UploadServiceHelper.ItemUploadRequest downloadRequest = new UploadServiceHelper.ItemUploadRequest();
                downloadRequest.setItemCount(album.getCount());
                downloadRequest.setImageType(ApiConstants.DOWNLOAD_SIZES[position]);
                downloadRequest.setGroupInfo(65548, album.getKey(), album.getDisplayName());
                downloadRequest.setParentGroup(getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                        getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));
                UploadServiceHelper.startItemUpload(downloadRequest);
                break;

            // Code 30 starts a slideshow from the selected item. Code 38 starts one for the whole
            // album from index 0, with a Folder-typed parent.
            case 30:
                startSlideShow(position);
                break;

            case 38:
                DialogFragment slideshow = SlideshowControllFragment.newInstance(
                        AlbumList.ViewType.Album.ordinal(), album.getKey(), AlbumList.ViewType.Folder.ordinal(),
                        album.getParentId(), position, 0);
                slideshow.show(getParentFragmentManager(), SlideshowControllFragment.TAG);
                break;
        }
    }

    private void completeSortUpdate() {
        // Runs only after a sort-triggered reload. It applies the new grouping to the list view
        // and shows the sorted toast.
        if (mRequestingUpdateWithSort) {
            mListView.setSortBy(album.getGrouping());
            showToast(R.string.sorted);

            DialogPreferences dialogInfo = DataCache.getDialogInfo();
            // Choosing user order shows the sort guidance screen once, then turns its preference
            // off so it does not appear again.
            if (dialogInfo.getShouldShowUserSortGuidance()) {
                if (album.getGrouping().equals(SortBy.UserOrder)) {
                    Intent intent = new Intent(getActivity(), GuidanceActivity.class);
                    intent.putExtra("EXTRA_MODE", 0);
                    startActivity(intent);

                    setShouldNotShowUserSortGuidance();
                }
            }
        }
    }

    private void deleteItems(boolean shouldDeleteFromStorage) {
        DialogFragment dialogFragment;
        // A storage delete runs a DeleteItemsTask with its callback here. Removal from the album
        // goes through RequestDispatcher and ends in onDeleteItemsEnd.
        if (shouldDeleteFromStorage) {
            if (mAllItemsSelected && itemIdArray == null) {
                AutoDismissMessageDialogFragmentInfo info = new AutoDismissMessageDialogFragmentInfo(
                        AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_FILE_NOT_FOUND);
                dialogFragment = AutoDismissMessageDialogFragment.newInstance(
                        info, MyPhotoGridFragment.this, 0);
                dialogFragment.show(getParentFragmentManager(), null);
                return;
            }
            ((MyPhotoAllFragment) getParentFragment()).showProgressDialog();
            // The id source is the album-wide array when all items are selected, or otherwise the
            // itemIdList field itself.
            deleteItemsLogic = new DeleteItemsTask(mAllItemsSelected ? Arrays.asList(itemIdArray) : getSelectedItemIds());
            deleteItemsLogic.setCallback(new ApiTask.Callback() {
                @Override
                public void onResult(ApiResult.ResultCode resultCode, String code, NisAPIResponse response) {
                    if (ApiResult.ResultCode.SUCCESS.equals(resultCode)) {
                        switch (code) {
                            case "NSSCS00001":
                                // After a successful storage delete, cached albums are invalidated
                                // and the root and shared lists are refreshed. The parent folder
                                // is refreshed for an album inside a folder, then the data is
                                // reloaded and the selection ends.
                                DataCache.getCacheStore().invalidateAllAlbums();

                                MediaObject rootList = DataCache.getRootList();
                                rootList.refresh();
                                DataCache.saveList(rootList);

                                MediaObject shareList = DataCache.loadList(65561, "SharedAlbumList");
                                shareList.refresh();
                                DataCache.saveList(shareList);

                                if (album.getType() == AlbumList.ViewType.Album
                                        && getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE") == AlbumList.ViewType.Folder.ordinal()) {
                                    MediaObject folder = DataCache.loadList(65547,
                                            getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));
                                    folder.refresh();
                                    DataCache.saveList(folder);
                                }

                                showToast(R.string.deleted);
                                update();
                                finishActionMode();
                                break;

                            default:
                                ((MyPhotoAllFragment) getParentFragment()).hideProgressDialog();
                                // Any other detail code is shown by name, and isNetwork() always
                                // passes true here.
                                ErrorDialogs.showApiErrorDialogByName(MyPhotoGridFragment.this, code, 0, isNetwork());
                                break;
                        }
                    } else {
                        ((MyPhotoAllFragment) getParentFragment()).hideProgressDialog();
                        ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), resultCode);
                    }
                }
            });
            deleteItemsLogic.execute();
            return;
        }

        // The album the items are removed from is addressed as a type 65548 list by key.
        BaseListItem group = BaseListItem.createForType(65548, album.getKey());
        if (mAllItemsSelected && itemIdArray == null) {
            AutoDismissMessageDialogFragmentInfo info = new AutoDismissMessageDialogFragmentInfo(
                    AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_FILE_NOT_FOUND);
            dialogFragment = AutoDismissMessageDialogFragment.newInstance(
                    info, MyPhotoGridFragment.this, 0);
            dialogFragment.show(getParentFragmentManager(), null);
            return;
        }

        ((MyPhotoAllFragment) getParentFragment()).showProgressDialog();
        // All-selected removes the full id array, otherwise a snapshot of the explicit selection.
        RequestDispatcher.getInstance().deleteItems(group,
                mAllItemsSelected ? itemIdArray : getSelectedItemIdList(),
                shouldDeleteFromStorage,
                this);
    }

    @Override
    public void onDeleteItemsEnd(RequestDispatcher request, MediaObject mediaObject, String[] itemIds,
                                 boolean finishActionModeOnComplete, final int errorCode) {

        ((MyPhotoAllFragment) getParentFragment()).hideProgressDialog();

        if (errorCode != 0) {
            ErrorDialogs.showApiErrorDialog(this, errorCode, 0, true);

        } else {
            // Only a removal from the album needs these refreshes here. Storage deletes refresh in
            // their own task callback and set the flag to true beforehand.
            if (!shouldRemoveFromStorage) {
                DataCache.getCacheStore().invalidateAllAlbums();

                MediaObject rootList = DataCache.getRootList();
                rootList.refresh();
                DataCache.saveList(rootList);

                MediaObject shareList = DataCache.loadList(65561, "SharedAlbumList");
                shareList.refresh();
                DataCache.saveList(shareList);

                // Unlike the storage path, the parent folder refresh here depends only on the
                // parent type, not on this view's type.
                if (getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE") == AlbumList.ViewType.Folder.ordinal()) {
                    MediaObject folder = DataCache.loadList(65547,
                            getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));
                    folder.refresh();
                    DataCache.saveList(folder);
                }

                showToast(R.string.removed);
                update();
            }
            // On success the selection ends even when no refresh ran, so the action bar returns to
            // normal.
            finishActionMode();
        }
    }

    private void deleteAlbum(boolean shouldDeleteItems) {
        // The progress dialog is shown under TAG_PROGRESS so that onPause can dismiss it by tag.
        progressDialog.show(getParentFragmentManager(), TAG_PROGRESS);

        BaseListItem group = BaseListItem.createForType(65548, album.getKey());
        // The album is deleted with leave set to false. shouldDeleteItems decides whether its
        // items go too.
        RequestDispatcher.getInstance().deleteItemGroup(group, false, shouldDeleteItems,
                new RequestDispatcher.DeleteItemGroupListener() {

                    @Override
                    public void onDeleteItemGroupEnd(RequestDispatcher request,
                                                     MediaObject mediaObject, boolean leave,
                                                     boolean finishActionModeOnComplete, int errorCode) {
                        hideProgressDialog();
                        if (errorCode != 0) {
                            ErrorDialogs.showApiErrorDialog(
                                    MyPhotoGridFragment.this, errorCode, 0, true);
                        } else {
                            showToast(R.string.deleted);
                            // The albums list reloads on return (the deleted row marks nothing).
                            DataCache.getCacheStore().invalidateAllAlbums();
                            Activity activity = getActivity();
                            // On success the album no longer exists, so its screen is closed.
                            // getActivity() can be null if the fragment was detached before the
                            // callback.
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    }
                });
    }

    /**
     * Cover-setting mode has priority over select mode (mode 1). After those, shared albums get
     * their own menu and every other view the all-photo menu.
     */
    private int getActionModeMenuResourceId(AlbumList group) {
        if (isSettingAlbumCover()) {
            return R.menu.my_photo_items_set_album_cover_mode;
        }
        if (mMode == 1) {
            return R.menu.my_photo_items_select_mode_cab;
        }
        boolean shared = group.getType() == AlbumList.ViewType.SharedAlbum;
        return shared ? R.menu.my_photo_share_album_items_cab : R.menu.my_photo_all_photo_cab;
    }

    private void setActionModeButton(boolean enabled) {
        // Without an active action mode there is no menu to change.
        if (mActionMode == null)
            return;

        Menu menu = mActionMode.getMenu();

        int enabledColor = getResources().getColor(R.color.actionbar_icon_tint_selected);

        // Setting a cover needs exactly one selected item, so the button is enabled only at a
        // selection size of 1.
        if (isSettingAlbumCover()) {
            setAlbumCoverMode = 0;
            menu.findItem(R.id.action_set_album_cover).setEnabled(mSelectedItems.size() == 1);
        } else {
            if (mMode == 1) {
                menu.findItem(R.id.action_add).setVisible(enabled);
                InputMethodUtil.disableAllCaps(getActivity(), R.id.action_add);
            } else {
                // Shared albums only allow downloading a selection. The other actions are shown
                // only when something is selected.
                if (album.getType() == AlbumList.ViewType.SharedAlbum) {
                    menu.findItem(R.id.action_download).setVisible(enabled);
                } else {
                    menu.findItem(R.id.action_share).setVisible(enabled);
                    menu.findItem(R.id.action_download).setVisible(enabled);
                    menu.findItem(R.id.action_add_to_album).setVisible(enabled);
                    menu.findItem(R.id.action_delete).setVisible(enabled);

                    // Slideshow and set-cover need a single item, so they show only at a selection
                    // size of 1.
                    if (album.getType().equals(AlbumList.ViewType.Album)) {
                        setAlbumCoverMode = 1;
                        menu.findItem(R.id.action_slide_show).setVisible(mSelectedItems.size() == 1);
                        menu.findItem(R.id.action_set_album_cover).setVisible(
                                mSelectedItems.size() == 1);

                        // Rotation is offered only when every selected item is a plain photo. With
                        // all items selected the explicit set is empty and the loop proves
                        // nothing, so all-selected is excluded separately; updateRotation sends
                        // only itemIdList.
                        boolean isRotatableItems = true;
                        for (int index : mSelectedItems) {
                            if (!album.getItem(index).isPlainPhoto()) {
                                isRotatableItems = false;
                                break;
                            }
                        }
                        menu.findItem(R.id.action_rotate_left).setVisible(
                                enabled && isRotatableItems && !mAllItemsSelected);
                        menu.findItem(R.id.action_rotate_right).setVisible(
                                enabled && isRotatableItems && !mAllItemsSelected);
                        menu.findItem(R.id.action_remove_from_album).setVisible(enabled);
                    }
                    menu.findItem(R.id.action_share).getIcon().setColorFilter(
                            enabledColor, PorterDuff.Mode.SRC_IN);
                }
                menu.findItem(R.id.action_download).getIcon().setColorFilter(
                        enabledColor, PorterDuff.Mode.SRC_IN);
            }
        }

        changeActionBarColor(enabled);

        // The close target gets a touch listener that returns false, so touches are not consumed
        // and the normal close handling still runs.
        View closeView = ActionModeStyler.findCloseTarget(getActivity());
        if (closeView != null) {
            closeView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }
    }

    private void changeActionBarColor(boolean highlighted) {
        ActionModeStyler.applySelectionTint(getActivity(), highlighted);
    }

    private int getActionBarMenuResourceId() {
        // Shared albums pick a menu by whether the adapter has any items. Other non-album views
        // depend on the parent's category and description visibility. Category plus description
        // gives 0, so no menu is inflated.
        int allItemsCount = mAdapter.getTotalItemCount();
        switch (album.getType()) {
            case SharedAlbum:
                return allItemsCount > 0 ? R.menu.my_photo_share_album_items
                        : R.menu.my_photo_share_album_items_no_image;
            case Album:
                return R.menu.my_photo_album_items;
            default:
                MyPhotoAllFragment fragment = (MyPhotoAllFragment) getParentFragment();
                boolean isCategoryVisible = fragment.isCategoryVisible();
                boolean isDiscriptionVisible = fragment.isDiscriptionContentVisible();
                if (!isCategoryVisible) {
                    return isDiscriptionVisible ?
                            R.menu.my_photo_all_photo_no_image : R.menu.my_photo_all_photo;
                } else {
                    return isDiscriptionVisible ? 0 : R.menu.my_photo_all_photo_with_category;
                }
        }
    }

    private boolean hasAllItemsInSection(int sectionIndex, int sectionFirstIndex) {
        // Checks that every item in the section's range is loaded, starting at sectionFirstIndex
        // and covering the adapter's count for that section. Header taps need this before they
        // change the selection.
        int sectionItemCount = mAdapter.getItemsCount()[sectionIndex];
        for (int i = 0; i < sectionItemCount; i++) {
            if (album.getItem(sectionFirstIndex + i) == null) {
                return false;
            }
        }
        return true;
    }

    private boolean canSelectItem() {
        // At most 1000 explicit selections. At 999 one more is allowed, which makes 1000.
        return mSelectedItems.size() < 1000;
    }

    private boolean canSelectSection(int sectionIndex, int sectionFirstIndex) {
        int selectedCount = getSelectedItemCountInSection(sectionIndex, sectionFirstIndex);
        int sectionItemCount = mAdapter.getItemsCount()[sectionIndex];
        // Counts the section's items not yet selected against the cap. For example, 990 selected
        // with 3 of a 20-item section already among them gives 990 - 3 + 20 = 1007, which is
        // refused.
        return mSelectedItems.size() - selectedCount + sectionItemCount <= 1000;
    }

    private void addAllItemsInSection(int sectionIndex, int sectionFirstIndex) {
        int sectionItemCount = mAdapter.getItemsCount()[sectionIndex];
        for (int i = 0; i < sectionItemCount; i++) {
            // The HashSet ignores duplicate indexes. The id and size lists are guarded by
            // contains, so items already chosen one by one are not added twice.
            mSelectedItems.add(sectionFirstIndex + i);
            PhotoItem photoItem = album.getItem(sectionFirstIndex + i);
            if (!itemIdList.contains(photoItem.getItemId())) {
                itemIdList.add(photoItem.getItemId());
                itemResWList.add(photoItem.getResW());
                itemResHList.add(photoItem.getResH());
            }
        }
    }

    private void removeAllItemsInSection(int sectionIndex, int sectionFirstIndex) {
        int sectionItemCount = mAdapter.getItemsCount()[sectionIndex];
        for (int i = 0; i < sectionItemCount; i++) {
            // mSelectedItems is a HashSet<Integer>, so remove takes the index as a value. The size
            // lists are Lists, so their values are boxed explicitly; a plain int would be read as
            // a position.
            mSelectedItems.remove(sectionFirstIndex + i);
            PhotoItem photoItem = album.getItem(sectionFirstIndex + i);
            itemIdList.remove(photoItem.getItemId());
            itemResHList.remove(Integer.valueOf(photoItem.getResH()));
            itemResWList.remove(Integer.valueOf(photoItem.getResW()));
        }
    }

    private boolean containsAllItemsInSection(int sectionIndex, int sectionFirstIndex) {
        // True only if every index in the section's range is selected. A single tap uses this to
        // mark the whole section as selected.
        int sectionItemCount = mAdapter.getItemsCount()[sectionIndex];
        for (int i = 0; i < sectionItemCount; i++) {
            if (!mSelectedItems.contains(sectionFirstIndex + i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts how many of the section's items are already selected, so canSelectSection does not
     * count them twice.
     */
    private int getSelectedItemCountInSection(int sectionIndex, int sectionFirstIndex) {
        int count = 0;
        int sectionItemCount = mAdapter.getItemsCount()[sectionIndex];
        for (int i = 0; i < sectionItemCount; i++) {
            if (mSelectedItems.contains(sectionFirstIndex + i)) {
                count++;
            }
        }
        return count;
    }

    private boolean hasReadAllItems(int sectionIndex, int sectionFirstIndex) {
        AlbumList section = album.getGroup(sectionIndex);
        if (section != null) {
            for (int i = 0; i < section.getCount(); i++) {
                if (section.getItem(i) == null) {
                    return false;
                }
            }
            return true;
        }
        for (int i = 0; i < album.getCount(); i++) {
            if (album.getItem(i) == null) {
                return false;
            }
        }
        return true;
    }

    private void startSlideShow(int position) {
        // Both preconditions throw at once, because the slideshow needs the group arguments and a
        // manager to show in.
        if (getArguments() == null) {
            throw new IllegalArgumentException();
        }
        if (getParentFragmentManager() == null) {
            throw new IllegalStateException();
        }
        int itemIndex = 0;
        // Iteration keeps the last index seen. Slideshow is offered only with exactly one item
        // selected, so this is that item.
        for (int i : mSelectedItems) {
            itemIndex = i;
        }
        SlideshowControllFragment.newInstance(album.getType().ordinal(), album.getKey(),
                getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"),
                position, itemIndex).show(getParentFragmentManager(), SlideshowControllFragment.TAG);
    }

    private void getItems(int offset) {
        // Only one page load runs at a time. The guard is cleared in the callback before any
        // follow-up update(), which checks the same flag.
        if (mRequestingUpdate)
            return;
        mRequestingUpdate = true;

        // Pages start at the adapter's offset and request up to 2000 items. The last two flags are
        // false here, while the full loads in getAlbumInfo pass true.
        mNextReadItemIndex = offset;

        switch (album.getType()) {

            case ShotDate:
            case NonshotDate:
            case Camera:
            case Tag:
            case Rating:
                // Category views fetch by the category group name and the group id from the
                // arguments.
                nisLogic = new GroupAlbumItemsTask(AlbumList.ViewType.groupNameOf(album.getType()),
                        getArguments().getString("ARGUMENT_ITEM_GROUP_ID"),
                        album.getGrouping(),
                        album.getSortOrder(),
                        ImageSize.getDefault(),
                        mNextReadItemIndex,
                        2000, album, false, false);
                break;

            case UnfindAlbumItems:
                nisLogic = new GetRootItemsTask(album.getGrouping(),
                        album.getSortOrder(),
                        ImageSize.getDefault(),
                        mNextReadItemIndex,
                        2000, album, false, false);
                break;

            case Album:
            case SharedAlbum:
                nisLogic = new AlbumItemsTask(album.getKey(),
                        album.getGrouping(),
                        album.getSortOrder(),
                        ImageSize.getDefault(),
                        mNextReadItemIndex,
                        2000, album, false, false);
                break;

            // All other views use AllItemsTask. ListMode is set only for SnapBridge and
            // LatestUpload and is null otherwise.
            default:
                AllItemsTask.ListMode listMode = null;
                if (album.getType() == AlbumList.ViewType.SnapBridge) {
                    listMode = AllItemsTask.ListMode.SnapBridge;
                } else if (album.getType() == AlbumList.ViewType.LatestUpload) {
                    listMode = AllItemsTask.ListMode.LatestUpload;
                }
                nisLogic = new AllItemsTask(album.getGrouping(),
                        album.getSortOrder(),
                        ImageSize.getDefault(),
                        mNextReadItemIndex,
                        2000,
                        listMode,
                        album, false, false);
                break;
        }

        nisLogic.setCallback(new ApiTask.Callback() {

            @Override
            public void onResult(ApiResult.ResultCode result, String code, NisAPIResponse response) {
                mRequestingUpdate = false;
                if (result.equals(ApiResult.ResultCode.SUCCESS)) {
                    switch (code) {
                        case "NSSCS00001":
                            NisAPIItemCountResponse apiResponse = (NisAPIItemCountResponse) response;
                            int apiItemCount = apiResponse.getItemCount();
                            int itemCount = album.getCount();
                            // If the server's item count no longer matches the model, the whole
                            // view reloads. Otherwise the visible cells are just rebound with the
                            // new page.
                            if (itemCount != apiItemCount) {
                                update();
                            } else {
                                updateVisibleAllViews();
                            }

                            break;

                        default:
                            showErrorDialogByDetailCode(code);
                            break;
                    }

                } else {
                    ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), result);
                }
            }
        });
        ApiTask.enqueue(nisLogic);
    }

    private void getAlbumInfo() {
        // Full loads always start from offset 0 and share the guard with page loads.
        if (mRequestingUpdate)
            return;
        mRequestingUpdate = true;

        mNextReadItemIndex = 0;

        // The progress dialog is skipped while the pull-to-refresh spinner is showing or a dialog
        // is already up.
        if (!mPullToRefreshView.isBusy() && !((MyPhotoAllFragment) getParentFragment()).isShowProgressDialog()) {
            ((MyPhotoAllFragment) getParentFragment()).showProgressDialog();
        }

        switch (album.getType()) {
            case UnfindAlbumItems:
                // Full loads pass an empty image size and request the date groups the model
                // expects through hasDateGroups.
                nisLogic = new GetRootItemsTask(album.getGrouping(),
                        album.getSortOrder(),
                        "",
                        mNextReadItemIndex,
                        2000,
                        album, true, album.hasDateGroups());
                break;

            case ShotDate:
            case NonshotDate:
            case Camera:
            case Tag:
            case Rating:
                nisLogic = new GroupAlbumItemsTask(AlbumList.ViewType.groupNameOf(album.getType()),
                        getArguments().getString("ARGUMENT_ITEM_GROUP_ID"),
                        album.getGrouping(),
                        album.getSortOrder(),
                        "",
                        mNextReadItemIndex,
                        2000,
                        album, true, album.hasDateGroups());
                break;

            case Album:
            case SharedAlbum:
                // Album and SharedAlbum use getAlbumItems with the model's own sort. The guard
                // stays set until that callback clears it.
                getAlbumItems(album.getGrouping(), album.getSortOrder());
                return;

            default:
                AllItemsTask.ListMode listMode = null;
                if (album.getType() == AlbumList.ViewType.SnapBridge) {
                    listMode = AllItemsTask.ListMode.SnapBridge;
                } else if (album.getType() == AlbumList.ViewType.LatestUpload) {
                    listMode = AllItemsTask.ListMode.LatestUpload;
                }

                nisLogic = new AllItemsTask(album.getGrouping(),
                        album.getSortOrder(),
                        "",
                        mNextReadItemIndex,
                        2000,
                        listMode,
                        album, true, album.hasDateGroups());
                break;
        }

        nisLogic.setCallback(new ApiTask.Callback() {

            @Override
            public void onResult(ApiResult.ResultCode result, String code, NisAPIResponse response) {
                ((MyPhotoAllFragment) getParentFragment()).hideProgressDialog();
                stopRefreshing();
                updateItems();


                if (result.equals(ApiResult.ResultCode.SUCCESS)) {
                    switch (code) {
                        case "NSSCS00001":
                            // An empty category view shows a not-found message naming the
                            // category, clears both guards, and returns before the sort completion
                            // and the adapter update.
                            if (album.getCount() == 0) {
                                switch (album.getType()) {
                                    case ShotDate:
                                    case NonshotDate:
                                        DialogFragment dialog = AutoDismissMessageDialogFragment.newInstance(
                                                new AutoDismissMessageDialogFragmentInfo(
                                                        AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_SELECTED_CATEGORY_NOT_FOUND,
                                                        getString(R.string.shooting_date)),
                                                MyPhotoGridFragment.this, 0);
                                        dialog.show(getParentFragmentManager(), null);
                                        mRequestingUpdate = false;
                                        mRequestingUpdateWithSort = false;
                                        return;
                                    case Camera:
                                        DialogFragment dialogCamera = AutoDismissMessageDialogFragment.newInstance(
                                                new AutoDismissMessageDialogFragmentInfo(
                                                        AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_SELECTED_CATEGORY_NOT_FOUND,
                                                        getString(R.string.camera)),
                                                MyPhotoGridFragment.this, 0);
                                        dialogCamera.show(getParentFragmentManager(), null);
                                        mRequestingUpdate = false;
                                        mRequestingUpdateWithSort = false;
                                        return;
                                    case Tag:
                                        DialogFragment dialogTag = AutoDismissMessageDialogFragment.newInstance(
                                                new AutoDismissMessageDialogFragmentInfo(
                                                        AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_SELECTED_CATEGORY_NOT_FOUND,
                                                        getString(R.string.tag)),
                                                MyPhotoGridFragment.this, 0);
                                        dialogTag.show(getParentFragmentManager(), null);
                                        mRequestingUpdate = false;
                                        mRequestingUpdateWithSort = false;
                                        return;
                                    case Rating:
                                        DialogFragment dialogRating = AutoDismissMessageDialogFragment.newInstance(
                                                new AutoDismissMessageDialogFragmentInfo(
                                                        AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_SELECTED_CATEGORY_NOT_FOUND,
                                                        getString(R.string.rating)),
                                                MyPhotoGridFragment.this, 0);
                                        dialogRating.show(getParentFragmentManager(), null);
                                        mRequestingUpdate = false;
                                        mRequestingUpdateWithSort = false;
                                        return;
                                    default:
                                        break;
                                }
                            }
                            completeSortUpdate();
                            updateIfNeeded();

                            // Any other empty view except AllItems asks the parent to load all
                            // items.
                            if (album.getCount() == 0 && album.getType() != AlbumList.ViewType.AllItems) {
                                MyPhotoAllFragment myPhotoAllFragment = (MyPhotoAllFragment) getParentFragment();
                                myPhotoAllFragment.getAllItems();
                            }

                            break;

                        default:
                            showErrorDialogByDetailCode(code);
                            break;
                    }

                } else {
                    ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), result);
                }
                // The guards are cleared last, so completeSortUpdate above still sees the sort
                // flag.
                mRequestingUpdate = false;
                mRequestingUpdateWithSort = false;
            }
        });
        ApiTask.enqueue(nisLogic);
    }

    private void getAlbumItems(SortBy sortBy, SortOrder sortOrder) {
        // The sort is passed explicitly: getAlbums passes the sort stored on the server, and
        // getAlbumInfo passes the model's. The read index was already reset to 0 by the caller.
        nisLogic = new AlbumItemsTask(album.getKey(),
                sortBy, sortOrder,
                "",
                mNextReadItemIndex,
                2000,
                album, true, album.hasDateGroups());
        nisLogic.setCallback(new ApiTask.Callback() {

            @Override
            public void onResult(ApiResult.ResultCode result, String code, NisAPIResponse response) {
                ((MyPhotoAllFragment) getParentFragment()).hideProgressDialog();
                stopRefreshing();
                updateItems();

                if (result.equals(ApiResult.ResultCode.SUCCESS)) {
                    switch (code) {
                        case "NSSCS00001":
                            completeSortUpdate();
                            updateIfNeeded();
                            // The same as in getAlbumInfo: an empty album or shared album makes
                            // the parent load all items.
                            if (album.getCount() == 0 && album.getType() != AlbumList.ViewType.AllItems) {
                                MyPhotoAllFragment myPhotoAllFragment = (MyPhotoAllFragment) getParentFragment();
                                myPhotoAllFragment.getAllItems();
                            }
                            break;

                        default:
                            showErrorDialogByDetailCode(code);
                            break;
                    }

                } else {
                    ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), result);
                }
                mRequestingUpdate = false;
                mRequestingUpdateWithSort = false;
            }
        });
        ApiTask.enqueue(nisLogic);
    }

    private void getAlbums() {
        // Album and SharedAlbum loads first fetch the album record to learn its stored sort, then
        // chain into getAlbumItems.
        if (mRequestingUpdate)
            return;
        mRequestingUpdate = true;

        mNextReadItemIndex = 0;

        if (!mPullToRefreshView.isBusy() && !((MyPhotoAllFragment) getParentFragment()).isShowProgressDialog()) {
            ((MyPhotoAllFragment) getParentFragment()).showProgressDialog();
        }

        nisLogic = new AlbumsTask(album.getKey());
        nisLogic.setCallback(new ApiTask.Callback() {

            @Override
            public void onResult(ApiResult.ResultCode result, String code, NisAPIResponse response) {
                if (result.equals(ApiResult.ResultCode.SUCCESS)) {
                    switch (code) {
                        case "NSSCS00001":

                            ResGetAlbums resTask = (ResGetAlbums) response;
                            if (resTask.getGetAlbums().getAlbums() != null
                                    && resTask.getGetAlbums().getAlbums().size() != 0) {
                                // Only the first returned album is used, and its sort values are
                                // converted to the enums for the item request.
                                Album shareAlbum = (Album) resTask.getGetAlbums().getAlbums().get(0);
                                getAlbumItems(SortBy.fromValue(shareAlbum.getSortBy()),
                                        SortOrder.fromValue(shareAlbum.getSortOrder()));
                                // This return leaves the progress and the guard in place.
                                // getAlbumItems' callback clears them after loading.
                                return;
                            }
                            // An empty album list is shown as the detail code NSERO01302.
                            showErrorDialogByDetailCode("NSERO01302");
                            break;

                        default:
                            showErrorDialogByDetailCode(code);
                            break;
                    }

                } else {
                    ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), result);
                }
                ((MyPhotoAllFragment) getParentFragment()).hideProgressDialog();
                stopRefreshing();
            }
        });
        ApiTask.enqueue(nisLogic);
    }

    private void getItemsInfo(String itemId) {
        // A request already pending for this id is not repeated.
        if (ItemInfoTask.hasPendingFor(itemId)) {
            return;
        }
        List<String> itemIdList = new ArrayList<>();
        itemIdList.add(itemId);
        ItemInfoTask logic = new ItemInfoTask(itemIdList);
        logic.setCallback(new ItemInfoTask.ItemsListener() {

            @Override
            public void onResult(ApiResult.ResultCode result, String code, NisAPIResponse response) {
            }

            @Override
            public void onResult(ApiResult.ResultCode result, List<ItemInfo> itemsInfo) {
                switch (result) {
                    case SUCCESS:
                        // Only a cell still on screen receives the info. An empty result applies a
                        // blank ItemInfo without redrawing, while real info is applied and the
                        // visible cells are rebound.
                        GridCellViewHolder holder = getGridCellViewHolderFromItemId(itemId);
                        if (holder != null) {
                            if (itemsInfo.isEmpty()) {
                                holder.photoItem.applyInfo(new ItemInfo());
                                return;
                            }
                            ItemInfo info = itemsInfo.get(0);
                            holder.photoItem.applyInfo(info);
                            updateVisibleAllViews();
                        }
                        break;
                }
            }
        });
        ItemInfoTask.enqueue(logic);
    }

    private void getImageAsync(final PhotoItem item) {
        // At most four thumbnail loads run at once. Requests above that are dropped, not queued,
        // so the adapter must ask again later.
        if (mRequestingGetItemGroupImageCount < 4) {
            ImageLoadTask logic = new ImageLoadTask(item, PhotoItem.ImageSize.Small);
            logic.setCallback(new ImageLoadTask.BitmapListener() {

                @Override
                public void onResult(ApiResult.ResultCode result, Bitmap bmp) {
                    // The in-flight count is decremented for every result, not just success, so
                    // failures free their slot.
                    mRequestingGetItemGroupImageCount--;

                    GridCellViewHolder holder;
                    BitmapDrawable bitmapDrawable;

                    switch (result) {
                        case SUCCESS:
                            // A late result after detach is discarded because getResources() would
                            // fail.
                            if (getActivity() == null || !isAdded()) {
                                return;
                            }

                            holder = getGridCellViewHolderFromItemId(item.getItemId());
                            bitmapDrawable = new BitmapDrawable(getResources(), bmp);
                            // The drawable is cached even when its cell has scrolled away. A null
                            // bitmap marks the visible holder as still loading.
                            DataCache.cacheNisItemBitmap(item, bitmapDrawable);

                            if (holder != null) {
                                if (bmp == null) {
                                    holder.loading = true;
                                } else {
                                    holder.setImage(bitmapDrawable, ScreenUtil.isTablet());
                                }
                            }
                            break;
                    }
                }

                @Override
                public void onResult(ApiResult.ResultCode result, String code, NisAPIResponse response) {

                }
            });
            ImageLoadTask.enqueue(logic);
            mRequestingGetItemGroupImageCount++;
        }
    }

    private GridCellViewHolder getGridCellViewHolderFromItemId(String itemId) {
        // Only attached children are searched. An item that is off screen gives null, and item
        // position -1 marks a section header, which is skipped.
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View childView = mListView.getChildAt(i);
            if (childView instanceof SectionItemLayout) {
                SectionItemLayout itemView = (SectionItemLayout) childView;
                if (itemView.getItemPosition() != -1) {
                    GridCellViewHolder holder = (GridCellViewHolder) itemView.getConvertView().getTag();
                    if (holder.photoItem != null && holder.photoItem.getItemId().equals(itemId)) {
                        return holder;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onItemClick(SectionListView adapterView, View view, int sectionIdx, int listIdx,
                            int totalIdx, long id) {
        // Outside action mode, tapping an item opens the detail screen with the group arguments
        // and the flat index. The item id is added only if that item is loaded.
        if (mActionMode == null && listIdx != -1) {
            Intent intent = new Intent(getActivity(), MyPhotoItemDetailActivity.class);
            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"));
            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));
            intent.putExtra("EXTRA_ITEM_GROUP_TYPE", getArguments().getInt("ARGUMENT_ITEM_GROUP_TYPE"));
            intent.putExtra("EXTRA_ITEM_GROUP_ID", getArguments().getString("ARGUMENT_ITEM_GROUP_ID"));
            intent.putExtra("EXTRA_ITEM_INDEX", totalIdx);
            if (album.getItem(totalIdx) != null) {
                intent.putExtra("EXTRA_ITEM_ID", album.getItem(totalIdx).getItemId());
            }
            startActivity(intent);
            return;
        }

        if (mActionMode != null) {
            // listIdx -1 is a section header. Header taps toggle the whole section, but only when
            // every item in it is loaded; otherwise they are ignored. Its totalIdx serves as the
            // section's first item index.
            if (listIdx == -1) {
                if (isSettingAlbumCover()) {
                    return;
                }
                if (mSelectedSections.contains(sectionIdx)) {
                    if (hasAllItemsInSection(sectionIdx, totalIdx)) {
                        mSelectedSections.remove(sectionIdx);
                        removeAllItemsInSection(sectionIdx, totalIdx);
                    } else {
                        return;
                    }
                } else {
                    if (canSelectSection(sectionIdx, totalIdx)) {
                        if (hasAllItemsInSection(sectionIdx, totalIdx)) {
                            mSelectedSections.add(sectionIdx);
                            addAllItemsInSection(sectionIdx, totalIdx);
                        } else {
                            return;
                        }
                    } else {
                        MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(
                                MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_TO_SELECT);
                        DialogFragment dialog = MessageDialogFragment.newInstance(info, this, 0);
                        dialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                        return;
                    }
                }
            } else {
                // In cover-setting mode the selection is always a single item that replaces the
                // previous one. Only the id list is kept, because that is all the cover request
                // reads.
                if (isSettingAlbumCover()) {
                    if (album.getItem(totalIdx) != null) {
                        if (mSelectedItems.contains(totalIdx)) {
                            return;
                        }
                        if (canSelectItem()) {
                            mSelectedItems.clear();
                            mSelectedItems.add(totalIdx);

                            itemIdList.clear();
                            itemIdList.add(album.getItem(totalIdx).getItemId());
                        }
                    } else
                        return;
                } else {
                    if (mSelectedItems.contains(totalIdx)) {
                        if (album.getItem(totalIdx) != null) {
                            mSelectedItems.remove(totalIdx);
                            itemIdList.remove(album.getItem(totalIdx).getItemId());
                            // The boxing cast makes List.remove match a value rather than a
                            // position.
                            itemResWList.remove((Integer) album.getItem(totalIdx).getResW());
                            itemResHList.remove((Integer) album.getItem(totalIdx).getResH());

                            if (mSelectedSections.contains(sectionIdx)) {
                                mSelectedSections.remove(sectionIdx);
                            }
                        } else {
                            return;
                        }
                    } else {
                        if (canSelectItem()) {
                            if (album.getItem(totalIdx) != null) {
                                mSelectedItems.add(totalIdx);
                                itemIdList.add(album.getItem(totalIdx).getItemId());
                                itemResWList.add((Integer) album.getItem(totalIdx).getResW());
                                itemResHList.add((Integer) album.getItem(totalIdx).getResH());

                                // The section start is the flat index minus the index within the
                                // section. For example, totalIdx 25 with listIdx 5 means the
                                // section starts at 20, which is passed to the containment check.
                                int sectionFirstIndex = totalIdx - listIdx;
                                if (containsAllItemsInSection(sectionIdx, sectionFirstIndex)) {
                                    mSelectedSections.add(sectionIdx);
                                }
                            } else {
                                return;
                            }
                        } else {
                            MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(
                                    MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_TO_SELECT);
                            DialogFragment dialog = MessageDialogFragment.newInstance(info, this, 0);
                            dialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                            return;
                        }
                    }
                }
            }

            // Any single tap ends all-selected mode: the adapter's flag is flipped back before the
            // explicit selection takes over.
            if (mAllItemsSelected) {
                mAdapter.changeAllItemSelected();
            }
            mAllItemsSelected = false;

            // The buttons, title and visible cells are refreshed after every change that was
            // accepted.
            setActionModeButton(mSelectedItems.size() > 0 ? true : false);
            setActionModeTitle(mActionMode, mSelectedItems.size(), mAllItemsSelected);
            updateVisibleAllViews();
        }
    }

    @Override
    public void onItemLongClick(SectionListView adapterView, View view, int sectionIdx, int listIdx,
                                int totalIdx, long id) {
        // Drag reordering works only with the user-order grouping and outside action mode. Refresh
        // stays off until onDragEnd.
        if (album.getGrouping() == SortBy.UserOrder && mActionMode == null) {
            mPullToRefreshView.setRefreshEnabled(false);

            // The tapped view sits inside its cell layout, and the whole layout is what gets
            // dragged.
            View itemLayout = (View) view.getParent();
            adapterView.startDrag(itemLayout);
        }
    }

    @Override
    public void onDragEnd(SectionListView adapterView, int start, int end) {
        // Refresh is re-enabled before the resumed check, so a drag that ends while paused does
        // not leave it off.
        mPullToRefreshView.setRefreshEnabled(true);
        if (!isResumed())
            return;

        ((MyPhotoAllFragment) getParentFragment()).showProgressDialog();
        // Setting the sort flag sends the next update() through getAlbumInfo, and makes
        // completeSortUpdate show the sorted toast afterwards.
        mRequestingUpdateWithSort = true;

        List<String> itemIdList = new ArrayList<>();
        // The moved item is the one at the drag start.
        itemIdList.add(album.getItem(start).getItemId());

        final String targetItemId = album.getItem(end - 1) == null ? null : album.getItem(end - 1).getItemId();

        // The anchor depends on the direction. Dragging from 2 to 5 uses the item at 5, while
        // dragging from 5 to 2 uses the item at 1 (end - 1), or null if that item is not loaded.
        final String itemId = start <= end ? album.getItem(end).getItemId() : targetItemId;

        nisLogic = new MoveItemsRequest(album.getKey(), itemIdList, itemId);
        nisLogic.setCallback(new ApiTask.Callback() {

            @Override
            public void onResult(ApiResult.ResultCode result, String code, NisAPIResponse response) {
                if (ApiResult.ResultCode.SUCCESS != result) {
                    ((MyPhotoAllFragment) getParentFragment()).hideProgressDialog();
                    mRequestingUpdateWithSort = false;
                    ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), result);
                } else {
                    update();
                }
            }
        });
        nisLogic.execute();
    }

    private void setActionModeCallBack() {
        // The action mode object is stored in mActionMode. Other code checks it for null to tell
        // whether a selection is active.
        mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {

            @SuppressLint("InflateParams")
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                setInActionMode(true);
                MenuInflater inflater = mode.getMenuInflater();
                // The menu resource depends on the mode and the album type, as chosen by
                // getActionModeMenuResourceId.
                inflater.inflate(getActionModeMenuResourceId(album), menu);

                if (isSettingAlbumCover()) {
                    mode.setTitle(R.string.set_album_cover);

                } else {
                    // Album and shared album selections get a drop-down title view whose rows
                    // select all (id 0) or unselect all.
                    if (album.getType() == AlbumList.ViewType.Album
                            || album.getType() == AlbumList.ViewType.SharedAlbum) {
                        DropDownListView actionBarView = (DropDownListView) getActivity()
                                .getLayoutInflater().inflate(R.layout.grid_action_mode, null);
                        actionBarView.setLayoutParams(new ActionBar.LayoutParams(
                                ActionBar.LayoutParams.WRAP_CONTENT,
                                ActionBar.LayoutParams.MATCH_PARENT));

                        actionBarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view,
                                                    int position, long id) {

                                if (id == 0) {
                                    onSelectAllClick();
                                } else {
                                    onUnselectAllClick();
                                }

                            }
                        });

                        mode.setCustomView(actionBarView);
                    }
                    setActionModeTitle(mode, mSelectedItems.size(), mAllItemsSelected);
                }

                // The action bar starts in the neutral tint, and setActionModeButton switches it
                // once items are selected.
                changeActionBarColor(false);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                setInActionMode(false);
                // In normal mode (0), ending the selection clears every selection structure, flips
                // the adapter's all-selected flag back, and re-enables refresh. Select and cover
                // modes have no other use for the screen, so they close the activity.
                if (mMode == 0) {
                    changeActionBarColor(false);
                    mSelectedSections.clear();
                    mSelectedItems.clear();
                    itemIdList.clear();
                    itemResWList.clear();
                    itemResHList.clear();

                    if (mAllItemsSelected) {
                        mAdapter.changeAllItemSelected();
                    }
                    mAllItemsSelected = false;

                    mAdapter.notifyDataSetChanged();
                    mUploadInfo = null;

                    mActionMode = null;
                    mPullToRefreshView.setRefreshEnabled(true);
                } else {
                    getActivity().finish();
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                MediaObject group;
                DialogFragment dialog;

                getSendCategory();
                getSendAction();
                getSendLabel();

                switch (item.getItemId()) {
                    case R.id.action_set_album_cover: {
                        // The cover button is enabled only with exactly one selection, so the
                        // first id is the chosen cover.
                        nisLogic = new UpdateCoverItemTask(album.getKey(), itemIdList.get(0));
                        nisLogic.setCallback(new ApiTask.Callback() {

                            @Override
                            public void onResult(ApiResult.ResultCode result, String detailCode, NisAPIResponse response) {

                                switch (result) {
                                    case SUCCESS:
                                        DialogFragment dialog = null;
                                        AutoDismissMessageDialogFragmentInfo.BaseInfo errorInfo;

                                        // The outcome is taken from the code inside the response
                                        // body. Only its default case falls back to the task's
                                        // detailCode.
                                        String code = ((ResUpdateCoverItem) response).getUpdateCoverItem().getCode();

                                        switch (code) {
                                            case "NSSCS00001":
                                                // On success the album and its parent rack are
                                                // invalidated and the shared list is refreshed, so
                                                // every list shows the new cover.
                                                DataCache.getCacheStore().invalidateAlbum(album.getKey());
                                                if (album.getParentId() != null && !album.getParentId().isEmpty()) {
                                                    DataCache.getCacheStore().invalidateAlbumRack(album.getParentId());
                                                }

                                                MediaObject sharedAlbum = BaseListItem.createForType(65561,
                                                        "SharedAlbumList");
                                                sharedAlbum.refresh();
                                                DataCache.saveList(sharedAlbum);

                                                showToast(R.string.renamed);
                                                finishActionMode();
                                                break;

                                            // These two codes invalidate the cached album before
                                            // showing album-not-found. The next two show
                                            // file-not-found without touching the cache.
                                            case "NSERO00701":
                                            case "NSERO00702":
                                                DataCache.getCacheStore().invalidateAlbum(album.getKey());
                                                errorInfo = AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_ALBUM_NOT_FOUND;
                                                dialog = AutoDismissMessageDialogFragment.newInstance(
                                                        new AutoDismissMessageDialogFragmentInfo(errorInfo),
                                                        MyPhotoGridFragment.this, 0);
                                                dialog.show(getParentFragmentManager(), null);
                                                break;

                                            case "NSERO01201":
                                            case "NSERO01202":
                                                errorInfo = AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_FILE_NOT_FOUND;
                                                dialog = AutoDismissMessageDialogFragment.newInstance(
                                                        new AutoDismissMessageDialogFragmentInfo(errorInfo),
                                                        MyPhotoGridFragment.this, 0);
                                                dialog.show(getParentFragmentManager(), null);
                                                break;

                                            default:
                                                showErrorDialogByDetailCode(detailCode);
                                                break;
                                        }
                                        break;

                                    default:
                                        ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), result);
                                        break;
                                }
                            }
                        });
                        nisLogic.execute();
                        break;
                    }
                    case R.id.action_slide_show:
                        dialog = ListDialogFragment.newInstance(
                                new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.SLIDESHOW),
                                MyPhotoGridFragment.this, 30);
                        dialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                        // Returning false keeps action mode open while the slideshow list is
                        // shown. The choice returns as code 30.
                        return false;

                    case R.id.action_share:

                        // With all items selected the whole album is shared. Otherwise
                        // ShareActivity gets the selected ids, or null for a shared album.
                        if (mAllItemsSelected) {
                            shareAlbum();
                        } else {
                            Intent intent = new Intent(getActivity(), ShareActivity.class);
                            intent.putExtra("EXTRA_ITEM_GROUP_TYPE", 65548);
                            intent.putExtra("EXTRA_ITEM_GROUP_ID", AlbumList.ItemKind.AllItemList.getValue());
                            intent.putExtra("EXTRA_ITEM_ID_LIST", (album.getType() == AlbumList.ViewType.SharedAlbum ? null : getSelectedItemIdList()));
                            finishActionMode();
                            startActivity(intent);
                            // Sharing from UnfindAlbumItems invalidates that group's cache by mode
                            // 0.
                            if (album.getType() == AlbumList.ViewType.UnfindAlbumItems) {
                                DataCache.getCacheStore().invalidateGroupAlbumByMode(
                                        AlbumList.ItemKind.UnfindAlbumItems.getValue(), 0);
                            }
                        }
                        return true;

                    case R.id.action_download:
                        checkPermissionWriteExternalStorage();
                        if (!isPermissionStorageGranted) {
                            return false;
                        }
                        if (getParentFragmentManager().findFragmentByTag("TAG_KEEP_ACTION_MODE") != null) {
                            return true;
                        }

                        // More than 1000 items is refused, whether counted from the explicit
                        // selection or from all items.
                        if (mSelectedItems.size() > 1000
                                || (mAllItemsSelected && mAdapter.getTotalItemCount() > 1000)) {
                            DialogFragment errorDialog = MessageDialogFragment.newInstance(
                                    new MessageDialogFragmentInfo(
                                            MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_TO_UPLOAD_DOWNLOAD),
                                    MyPhotoGridFragment.this, 0);
                            errorDialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                            return true;
                        }

                        DialogFragment errorDialog;

                        if (!UploadServiceHelper.hasCapacity()) {
                            MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(
                                    MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_RESERVE_COUNT);
                            errorDialog = MessageDialogFragment.newInstance(info,
                                    MyPhotoGridFragment.this, 0);
                            errorDialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                            return true;
                        }

                        // For an explicit selection, the largest side over all selected items
                        // picks the list: up to 320 gives SIZE4 (code 10), up to 640 SIZE3 (9), up
                        // to 1024 SIZE2 (8), and larger SIZE1 (7). The loop stops once past 1024,
                        // because the answer is then fixed. For example, 300x200 and 800x600 give
                        // 800, so code 8.
                        if (!mAllItemsSelected) {
                            int maxSize = 0;
                            for (int i = 0; i < itemResWList.size(); i++) {
                                maxSize = Math.max(maxSize, Math.max(itemResWList.get(i), itemResHList.get(i)));
                                if (maxSize > 1024) {
                                    break;
                                }
                            }
                            if (maxSize <= 320) {
                                ListDialogFragmentInfo listDialogFragmentInfo = new ListDialogFragmentInfo(
                                        ListDialogFragmentInfo.BaseInfo.DOWNLOAD_SIZE4);
                                errorDialog = ListDialogFragment.newInstance(listDialogFragmentInfo,
                                        MyPhotoGridFragment.this, 10);
                            } else if (maxSize <= 640) {
                                ListDialogFragmentInfo listDialogFragmentInfo = new ListDialogFragmentInfo(
                                        ListDialogFragmentInfo.BaseInfo.DOWNLOAD_SIZE3);
                                errorDialog = ListDialogFragment.newInstance(listDialogFragmentInfo,
                                        MyPhotoGridFragment.this, 9);
                            } else if (maxSize <= 1024) {
                                ListDialogFragmentInfo listDialogFragmentInfo = new ListDialogFragmentInfo(
                                        ListDialogFragmentInfo.BaseInfo.DOWNLOAD_SIZE2);
                                errorDialog = ListDialogFragment.newInstance(listDialogFragmentInfo,
                                        MyPhotoGridFragment.this, 8);
                            } else {
                                ListDialogFragmentInfo listDialogFragmentInfo = new ListDialogFragmentInfo(
                                        ListDialogFragmentInfo.BaseInfo.DOWNLOAD_SIZE1);
                                errorDialog = ListDialogFragment.newInstance(listDialogFragmentInfo,
                                        MyPhotoGridFragment.this, 7);
                            }
                        } else {
                            // Downloading everything in an album or shared album always offers the
                            // full list (code 7).
                            if (album.getType() == AlbumList.ViewType.Album
                                    || album.getType() == AlbumList.ViewType.SharedAlbum) {
                                ListDialogFragmentInfo listDialogFragmentInfo = new ListDialogFragmentInfo(
                                        ListDialogFragmentInfo.BaseInfo.DOWNLOAD_SIZE1);
                                errorDialog = ListDialogFragment.newInstance(listDialogFragmentInfo,
                                        MyPhotoGridFragment.this, 7);
                            } else {
                                int maxSize = 0;
                                for (int i = 0; i < mAdapter.getTotalItemCount(); i++) {
                                    PhotoItem photoItem = album.getItem(i);
                                    maxSize = Math.max(maxSize, Math.max(photoItem.getResW(), photoItem.getResH()));
                                    if (maxSize > 1024) {
                                        return true;
                                    }
                                }
                                return true;
                            }
                        }

                        errorDialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                        return true;

                    case R.id.action_delete:
                        // Album items can be removed or deleted, so a list (code 15) is shown.
                        // Other views confirm with an unshare message for shared albums or a
                        // delete message otherwise (code 16).
                        if (album.isAlbum()) {
                            ListDialogFragmentInfo listInfo = new ListDialogFragmentInfo(
                                    ListDialogFragmentInfo.BaseInfo.DELETE_ITEMS_IN_ALBUM);
                            dialog = ListDialogFragment.newInstance(listInfo, MyPhotoGridFragment.this, 15);
                        } else {
                            MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(
                                    album.getType() == AlbumList.ViewType.SharedAlbum
                                            ? MessageDialogFragmentInfo.BaseInfo.CONFIRM_UNSHARE
                                            : MessageDialogFragmentInfo.BaseInfo.CONFIRM_DELETE_ITEM);
                            dialog = MessageDialogFragment.newInstance(info, MyPhotoGridFragment.this, 16);
                        }
                        dialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                        return false;

                    case R.id.action_rotate_left:
                        // Left rotation sends 2 and right rotation sends 1 to UpdateRotationTask.
                        updateRotation(2);
                        return false;

                    case R.id.action_rotate_right:
                        updateRotation(1);
                        return false;

                    case R.id.action_remove_from_album:
                        shouldRemoveFromStorage = false;
                        deleteItems(false);
                        return false;

                    case R.id.action_add_to_album:
                        // Code 11 returns to onItemClick, which either asks for a new album name
                        // or adds the selection to the chosen album.
                        dialog = SelectAlbumDialogFragment.newInstance(MyPhotoGridFragment.this,
                                11, "add_to_album_from_photos_list_mode",
                                getArguments().getString("ARGUMENT_ITEM_GROUP_ID"));
                        dialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                        return false;

                    case R.id.action_add:
                        // Select mode adds to the destination from the arguments. It is loaded as
                        // type 65548 when the destination type is Album, and as 65562 otherwise.
                        group = DataCache.loadList(
                                AlbumList.ViewType.fromOrdinal(getArguments().getInt("ARGUMENT_DESTINATION_ITEM_GROUP_TYPE")) != AlbumList.ViewType.Album ?
                                        65562 :
                                        65548,
                                getArguments().getString("ARGUMENT_DESTINATION_ITEM_GROUP_ID"));

                        addItemsToAlbum(group);
                        return false;

                    default:
                        return false;
                }

                // Reached only from the cover case, whose result arrives later in its callback.
                return false;
            }
        });
    }

    private void setActionModeTitle(ActionMode mode, int count, boolean allSelected) {
        // Cover-setting mode keeps its fixed title. A mode that is already gone needs no update.
        if (mode == null || isSettingAlbumCover()) {
            return;
        }
        if (mode.getCustomView() != null) {
            DropDownListView customView = (DropDownListView) mode.getCustomView();
            ((TextView) customView.findViewById(R.id.action_bar_title))
                    .setText(getString(R.string.items_selected, count));
            // The drop-down's label adapter is created on first use with the action bar's themed
            // context, then updated with the count, the total and the all-selected state.
            SelectionLabelAdapter adapter = (SelectionLabelAdapter) customView.getAdapter();
            if (adapter == null) {
                adapter = new SelectionLabelAdapter(((AppCompatActivity) getActivity())
                        .getSupportActionBar().getThemedContext(), android.R.layout.simple_list_item_1);
                customView.setAdapter(adapter);
            }
            adapter.updateSelectLabels(count, mAdapter.getTotalItemCount(), allSelected);
        } else {
            mode.setTitle(getString(R.string.items_selected, count));
        }
    }

    private void onSelectAllClick() {
        // Select all replaces any explicit selection with the all-selected flag. The count shown
        // is the adapter's total.
        mSelectedSections.clear();
        mSelectedItems.clear();
        itemIdList.clear();
        itemResWList.clear();
        itemResHList.clear();
        mAllItemsSelected = true;
        mAdapter.changeAllItemSelected();
        setActionModeButton(mAdapter.getTotalItemCount() > 0);
        setActionModeTitle(mActionMode, mAdapter.getTotalItemCount(), mAllItemsSelected);
        updateVisibleAllViews();

        // The album-wide id list is fetched only once. Until it arrives, actions that need ids
        // show file-not-found.
        if (itemIdArray == null) {
            nisLogic = new AlbumItemsTask(album.getKey(), album.getGrouping(), album.getSortOrder(), mAllItemsSelected);
            nisLogic.setCallback(new ApiTask.Callback() {

                @Override
                public void onResult(ApiResult.ResultCode result, String code, NisAPIResponse response) {
                    ResGetAlbumItems resTask = (ResGetAlbumItems) response;
                    if (result.equals(ApiResult.ResultCode.SUCCESS)) {
                        switch (code) {
                            case "NSSCS00001":
                                itemIdArray = resTask.getGetAlbumItems().getItemIdList();
                                break;

                            default:
                                showErrorDialogByDetailCode(code);
                                break;
                        }
                    } else {
                        ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), result);
                    }
                }
            });
            ApiTask.enqueue(nisLogic);
        }
    }

    private void onUnselectAllClick() {
        mSelectedSections.clear();
        mSelectedItems.clear();
        itemIdList.clear();
        itemResWList.clear();
        itemResHList.clear();
        // The adapter flag is flipped back before finish(), which also runs onDestroyActionMode's
        // clearing.
        if (mAllItemsSelected) {
            mAdapter.changeAllItemSelected();
        }
        mAllItemsSelected = false;
        setActionModeButton(false);
        mActionMode.finish();
        mAdapter.notifyDataSetChanged();
    }

    private void shareAlbum() {
        // The share info result arrives in onGetShareAlbumInfoEnd, which hides this progress
        // dialog.
        progressDialog.show(getParentFragmentManager(), TAG_PROGRESS);
        RequestDispatcher.getInstance().getShareAlbumInfo(
                BaseListItem.createForType(65548, album.getKey()),
                false, this);
    }

    private void startAddItemScreen(String albumId) {
        // The stored browse state is reset to local tab 0 before the picker opens.
        BrowseState browseState = DataCache.getLastViewInfo();
        browseState.setLocalTabIndex(0);
        DataCache.setLastViewInfo(browseState);

        // The picker opens all items from the root, with this album as the destination to add to.
        // Albums are invalidated so the counts reload on return.
        Intent intent = new Intent(getActivity(), MyPhotoAlbumActivity.class);
        intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", AlbumList.ViewType.Root.ordinal());
        intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", "");
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", AlbumList.ViewType.AllItems.ordinal());
        intent.putExtra("EXTRA_ITEM_GROUP_ID", AlbumList.ItemKind.AllItemList.getValue());
        intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_TYPE", AlbumList.ViewType.Album.ordinal());
        intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_ID", albumId);
        startActivity(intent);
        DataCache.getCacheStore().invalidateAllAlbums();
    }

    @Override
    public void onGetShareAlbumInfoEnd(RequestDispatcher request, MediaObject mediaObject,
                                       boolean shared, final String code) {
        hideProgressDialog();
        // On success the cached album's fields are copied one by one into ShareSettings, with the
        // thumbnail source only when non-null, and ShareActivity is opened. Any other code is
        // shown by name.
        if (code.equals("NSSCS00001")) {
            Intent intent = new Intent(getActivity(), ShareActivity.class);
            intent.putExtra("EXTRA_ITEM_GROUP_ID", album.getKey());
            // The posted state is passed as the strings "true" or "false", not as a boolean extra.
            intent.putExtra("EXTRA_POSTED_PHOTOS_ALBUM", album.getShareState() ==
                    AlbumList.ShareState.PostedShared ? "true" : "false");

            MediaObject albumTemp = DataCache.loadList(65548, mediaObject.getKey());
            ShareSettings shareSettings = new ShareSettings();
            shareSettings.setDisplayMode(albumTemp.getRotation());
            shareSettings.setMode(albumTemp.getDuration());
            shareSettings.setNote(albumTemp.getThumbnail());
            if (albumTemp.getThumbnailUrlValue() != null) {
                shareSettings.setSource(albumTemp.getThumbnailUrlValue());
            }
            shareSettings.setSharedFlag(albumTemp.isUploaded());
            shareSettings.setHiddenFlag(albumTemp.isStarredValue());
            shareSettings.setVisibleFlag(albumTemp.isCached());
            shareSettings.setEnabledFlag(albumTemp.isPlayableValue());
            shareSettings.setAutoFlag(albumTemp.isDownloaded());
            shareSettings.setLevel(albumTemp.getAlbumId());
            shareSettings.setExtraText(albumTemp.getSourceId());

            intent.putExtra("EXTRA_SHARE_INFO", shareSettings);
            finishActionMode();
            startActivity(intent);
        } else {
            ErrorDialogs.showApiErrorDialogByName(this, code, 0, true);
        }
    }

    public static Bundle getCommonArguments(int parentItemGroupType, String parentItemGroupId,
                                            int itemGroupType, String itemGroupId,
                                            int destinationItemGroupType, String destinationItemGroupId,
                                            String displayName, int size) {
        // size is only the Bundle's starting capacity. All seven common keys are always written.
        Bundle args = new Bundle(size);
        args.putInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", parentItemGroupType);
        args.putString("ARGUMENT_PARENT_ITEM_GROUP_ID", parentItemGroupId);
        args.putInt("ARGUMENT_ITEM_GROUP_TYPE", itemGroupType);
        args.putString("ARGUMENT_ITEM_GROUP_ID", itemGroupId);
        args.putInt("ARGUMENT_DESTINATION_ITEM_GROUP_TYPE", destinationItemGroupType);
        args.putString("ARGUMENT_DESTINATION_ITEM_GROUP_ID", destinationItemGroupId);
        args.putString("ARGUMENT_DISPLAY_NAME", displayName);
        return args;
    }

    /**
     * These three return null when the fragment was built without the send strings.
     */
    private String getSendCategory() {
        return getArguments().getString("ARGUMENT_SEND_CATEGORY");
    }

    private String getSendAction() {
        return getArguments().getString("ARGUMENT_SEND_ACTION");
    }

    private String getSendLabel() {
        return getArguments().getString("ARGUMENT_SEND_LABEL");
    }

    private void updateVisibleAllViews() {
        // Visible item cells are rebound in place with their existing convert views instead of a
        // full notifyDataSetChanged. Section headers, with position -1, are skipped.
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View childView = mListView.getChildAt(i);
            if (childView instanceof SectionItemLayout) {
                SectionItemLayout itemView = (SectionItemLayout) childView;
                View convertView = itemView.getConvertView();
                if (itemView.getItemPosition() != -1) {
                    mAdapter.getItemView(itemView.getSectionPosition(),
                            itemView.getItemPosition(),
                            itemView.getTotalItemPosition(),
                            convertView, itemView);
                }
            }
        }

        // An empty non-category view shows the parent's description content. Otherwise action mode
        // hides the footer tab, and the description is hidden unless a tablet is showing the
        // category panel.
        if (album.getCount() == 0
                && album.getType() != AlbumList.ViewType.ShotDate
                && album.getType() != AlbumList.ViewType.NonshotDate
                && album.getType() != AlbumList.ViewType.Camera
                && album.getType() != AlbumList.ViewType.Tag
                && album.getType() != AlbumList.ViewType.Rating) {
            MyPhotoAllFragment fragment = (MyPhotoAllFragment) getParentFragment();
            fragment.showDescriptionContent(album.getType());
        } else {
            if (mActionMode != null) {
                MyPhotoAllFragment fragment = (MyPhotoAllFragment) getParentFragment();
                fragment.hideFooterTab();
            } else {
                MyPhotoAllFragment fragment = (MyPhotoAllFragment) getParentFragment();
                if (!fragment.isCategoryVisible() || !ScreenUtil.isTablet()) {
                    MyPhotoAllFragment fragmentAllPhoto = (MyPhotoAllFragment) getParentFragment();
                    fragmentAllPhoto.hideDescriptionContent();
                }
            }
        }

        // With no item fetch pending, a user-order view that lacks the album-wide id list fetches
        // it here.
        if (mRequestingGetItemIndex == -1) {
            if (album.getGrouping().equals(SortBy.UserOrder) && itemIdArray == null) {
                nisLogic = new AlbumItemsTask(album.getKey(), album.getGrouping(), album.getSortOrder(), true);
                nisLogic.setCallback(new ApiTask.Callback() {

                    @Override
                    public void onResult(ApiResult.ResultCode result, String code, NisAPIResponse response) {
                        ResGetAlbumItems resTask = (ResGetAlbumItems) response;
                        if (result.equals(ApiResult.ResultCode.SUCCESS)) {
                            switch (code) {
                                case "NSSCS00001":
                                    itemIdArray = resTask.getGetAlbumItems().getItemIdList();
                                    break;

                                default:
                                    ErrorDialogs.applyErrorCode(code, album.getKey());
                                    ErrorDialogs.showApiErrorDialogByName(
                                            MyPhotoGridFragment.this, code, 0, isNetwork());
                                    break;
                            }
                        } else {
                            ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), result);
                        }

                    }
                });
                ApiTask.enqueue(nisLogic);
            }
        }
    }

    /**
     * Menus depend on the item count, so every count change invalidates the options menu.
     */
    private void setItemCount(int itemCount) {
        mAdapter.setItemCount(album, itemCount);
        getActivity().supportInvalidateOptionsMenu();
    }

    private void setItemsCount(int[] sectionsCount) {
        mAdapter.setAlbumAndItemsCount(album, sectionsCount);
        getActivity().supportInvalidateOptionsMenu();
    }

    private void updateAdapterItemCount() {
        int itemCount = album.getCount();
        setItemCount(itemCount);
    }

    private void updateAdapterItemsCount() {
        // Builds one count per section. Groups not yet loaded stay 0; for example, groups of 5,
        // unloaded and 3 give [5, 0, 3].
        int groupCount = album.getGroupCount();

        int[] sectionsCount = new int[groupCount];
        for (int i = 0; i < groupCount; i++) {
            AlbumList group = album.getGroup(i);
            if (group != null) {
                sectionsCount[i] = group.getCount();
            }
        }
        setItemsCount(sectionsCount);
    }

    public void update() {
        // A null count array empties the adapter before the model is cleared. Album and shared
        // views reload through getAlbums unless a sort is in progress, which uses getAlbumInfo and
        // the sort just chosen.
        setItemsCount(null);
        album.clear();
        if (!mRequestingUpdateWithSort && (album.getType().equals(AlbumList.ViewType.Album) || album.getType().equals(AlbumList.ViewType.SharedAlbum))) {
            getAlbums();
        } else {
            getAlbumInfo();
        }
    }

    @Override
    public void updateIfNeeded() {
        // A full reload runs when the model is not loaded, or when it has date groups but no group
        // built yet while holding items. Otherwise the counts are pushed, the cells redrawn and
        // the spinners cleared.
        if (!album.isLoaded() || (album.hasDateGroups() && album.getGroupCount() == 0 && album.getCount() != 0)) {
            update();
        } else {
            // Sectioned models give per-section counts, and flat models a single total.
            if (album.hasSections()) {
                updateAdapterItemsCount();
            } else {
                updateAdapterItemCount();
            }

            updateVisibleAllViews();
            ((MyPhotoAllFragment) getParentFragment()).hideProgressDialog();
            stopRefreshing();
        }
    }

    @Override
    public void updateItems() {
        // Replaces the album field with a fresh model from AlbumList.of. Everything that reads
        // album afterwards sees the reloaded data.
        switch (album.getType()) {
            case Album:
            case SharedAlbum:
                album = AlbumList.of(album.getType(), album.getKey());

                // A changed count is written into the cached type 65562 list through setWidth,
                // then the action bar is set up again for the album.
                if (album.isItemCountChanged()) {
                    MediaObject tmp = DataCache.loadList(65562, album.getKey());
                    if (tmp != null) {
                        BaseListItem.class.cast(tmp).setWidth(album.getCount());
                        DataCache.saveList(tmp);
                    }
                }

                setupActionBar(((AppCompatActivity) getActivity()).getSupportActionBar(),
                        getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                        getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"),
                        album.getType().ordinal(), album.getKey(), album.getDisplayName());
                break;

            default:
                album = AlbumList.of(album.getType(), album.getKey());
                break;
        }
    }

    private void stopRefreshing() {
        mPullToRefreshView.collapseRefreshView();
    }

    @Override
    public void onItemClick(int requestCode, boolean added, int itemGroupType,
                            String itemId, String name, boolean newAlbum) {
        // Code 11: choosing to add a new album asks for a name (code 14). Otherwise the chosen
        // list is loaded and receives the selection.
        switch (requestCode) {
            case 11:
                if (added) {
                    RenameAlbumDialogFragment.newInstance(this, 14)
                            .show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");

                } else {
                    MediaObject group = DataCache.loadList(itemGroupType, itemId);
                    addItemsToAlbum(group);
                }
                break;

            case 12:
                int targetItemGroupType;
                // Code 12 keeps type 65539 as is and uses the Album type for any other, then opens
                // that group as a picker with this shared album as the destination.
                targetItemGroupType = itemGroupType != 65539 ?
                        AlbumList.ViewType.Album.ordinal() :
                        65539;

                Intent intent = new Intent(getActivity(), MyPhotoAlbumActivity.class);
                intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", AlbumList.ViewType.LibraryList.ordinal());
                intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", "");
                intent.putExtra("EXTRA_ITEM_GROUP_TYPE", targetItemGroupType);
                intent.putExtra("EXTRA_ITEM_GROUP_ID", itemId);
                intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_TYPE", AlbumList.ViewType.SharedAlbum.ordinal());
                intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_ID", album.getKey());
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(int position, MediaObject mediaObject) {
        DialogFragment dialog;
        // Flags 65543 asks for a new folder name (code 20). Flags 65545 checks the root list's
        // capacity and moves to the root (a null id). Any other folder is checked and moved into
        // directly. A full destination shows the over-count error.
        if (mediaObject.getFlags() == 65543) {
            dialog = RenameAlbumDialogFragment.newInstance(this, 20, false, null);
        } else {
            MediaObject destination = mediaObject.getFlags() == 65545 ? DataCache.getRootList() : mediaObject;
            if (destination.canSelect(1)) {
                moveToFolder(mediaObject.getFlags() != 65545 ? mediaObject.getKey() : null);
                return;
            }
            dialog = MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(
                    MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ALBUM_COUNT_IN_FOLDER), this, 0);
        }
        dialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
    }

    private void checkPermissionWriteExternalStorage() {
        boolean shouldShowRequestPermission = false;
        boolean shouldRequestPermission = false;
        String[] permissions;
        // On API 33 and later the check is for the image and video read permissions. Earlier
        // versions check write access to external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES
            };
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        for (String permission : permissions) {
            // Any permission that is not granted sets the request flag.
            shouldRequestPermission |= (PermissionChecker.checkSelfPermission(getActivity(), permission)
                    != PackageManager.PERMISSION_GRANTED);
        }

        if (!shouldRequestPermission) {
            isPermissionStorageGranted = true;
        } else {

            for (String permission : permissions) {
                // A rationale is due if any permission wants one.
                shouldShowRequestPermission |= ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
            }
            String[] requestPermissions;
            // The request set adds media location access on API 29 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions = new String[]{
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.ACCESS_MEDIA_LOCATION
                };

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                requestPermissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_MEDIA_LOCATION
                };
            } else {
                requestPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }

            // When no rationale is due a message is shown and the flag stays false. The request
            // is made either way.
            if (!shouldShowRequestPermission) {
                MessageDialog dialog = MessageDialog.newInstance(null,
                        getString(R.string.request_permission_message_storage),
                        getString(R.string.ok), null, false);
                dialog.setListener(new MessageDialog.DialogListener() {
                    @Override
                    public void onResult(int resultCode) {
                    }
                });
                dialog.show(getParentFragmentManager(), null);
                isPermissionStorageGranted = false;
            }
            // Request code 1 returns to onRequestPermissionsResult.
            requestPermissions(requestPermissions, 1);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Granted is recorded only when the result holds exactly one entry and that entry
                // is granted. Any other result records false.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isPermissionStorageGranted = true;
                } else {
                    isPermissionStorageGranted = false;
                }
                break;
            }
            default:
                break;
        }
    }

    private boolean isSettingAlbumCover() {
        // Mode 2 is cover setting. Mode 1 is select-to-add, and mode 0 is normal browsing.
        return mMode == 2;
    }

    private void startActionMode() {

        // A restored fragment does not start action mode.
        if (isRestoreFragment()) {
            return;
        }

        if (album.getType() == AlbumList.ViewType.Album
                || album.getType() == AlbumList.ViewType.SharedAlbum) {
            // Album and shared views fetch the album-wide id list first, outside cover mode, and
            // start action mode in the callback. A detail-code error still starts it, but a failed
            // request does not.
            if (itemIdArray == null && !isSettingAlbumCover()) {
                nisLogic = new AlbumItemsTask(album.getKey(), album.getGrouping(), album.getSortOrder(), true);
                nisLogic.setCallback(new ApiTask.Callback() {

                    @Override
                    public void onResult(ApiResult.ResultCode result, String code, NisAPIResponse response) {
                        ResGetAlbumItems resTask = (ResGetAlbumItems) response;

                        if (result.equals(ApiResult.ResultCode.SUCCESS)) {
                            switch (code) {
                                case "NSSCS00001":
                                    itemIdArray = resTask.getGetAlbumItems().getItemIdList();
                                    break;

                                default:
                                    showErrorDialogByDetailCode(code);
                                    break;
                            }
                            setActionModeCallBack();
                            mPullToRefreshView.setRefreshEnabled(false);
                        } else
                            ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), result);
                    }
                });
                ApiTask.enqueue(nisLogic);
            } else {
                setActionModeCallBack();
                mPullToRefreshView.setRefreshEnabled(false);
            }
        } else {
            setActionModeCallBack();
            mPullToRefreshView.setRefreshEnabled(false);
        }
    }

    private void showErrorDialogByDetailCode(String resultCode) {
        // The album id is passed only for Album views, before the error is shown by name.
        String hasAlbumId = null;
        switch (album.getType()) {
            case Album:
                hasAlbumId = album.getKey();
                break;
        }
        ErrorDialogs.applyErrorCode(resultCode, hasAlbumId);
        ErrorDialogs.showApiErrorDialogByName(this, resultCode, 0, isNetwork());
    }

    private void showToast(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    private boolean isNetwork() {
        // Always true, so every error dialog is shown in its network form.
        return true;
    }

    private void updateRotation(int rotate) {
        // The progress dialog (code 1) stays until the rotation result arrives. On success every
        // record is invalidated and the data reloaded, albums are invalidated, and the selection
        // ends.
        ProgressDialogFragment
                .newInstance(MyPhotoGridFragment.this, 1)
                .show(getParentFragmentManager(), TAG_PROGRESS);
        ApiTask task = new UpdateRotationTask(itemIdList, rotate);
        task.setCallback(new ApiTask.Callback() {

            @Override
            public void onResult(ApiResult.ResultCode result, String code, NisAPIResponse response) {
                FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
                if (ApiResult.ResultCode.SUCCESS.equals(result)) {
                    switch (code) {
                        case "NSSCS00001":
                            DataCache.getCacheStore().invalidateAllRecords();
                            update();
                            DataCache.getCacheStore().invalidateAllAlbums();
                            finishActionMode();
                            showToast(getString(R.string.completed));
                            break;

                        // This code is shown as file-not-found. Other codes are shown by name.
                        case "NSERO01203":
                            AutoDismissMessageDialogFragmentInfo info = new AutoDismissMessageDialogFragmentInfo(
                                    AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_FILE_NOT_FOUND);
                            DialogFragment dialog = AutoDismissMessageDialogFragment.newInstance(info,
                                    MyPhotoGridFragment.this, 0);
                            dialog.show(getParentFragmentManager(), null);
                            break;

                        default:
                            ErrorDialogs.showApiErrorDialogByName(
                                    MyPhotoGridFragment.this, code, 0, isNetwork());
                            break;
                    }

                } else {
                    ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), result);
                }

            }
        });
        task.execute();
    }

    private String[] getSelectedItemIdList() {
        // Returns a snapshot array, so later selection changes do not alter a request already
        // built.
        return itemIdList.toArray(new String[itemIdList.size()]);
    }

    private List<String> getSelectedItemIds() {
        // Returns the field itself, not a copy.
        return itemIdList;
    }

    private void moveToFolder(String targetFolderId) {
        // The progress dialog is shown before the capacity check. That is why the folder-full
        // dialog uses code 39, which dismisses it.
        progressDialog.show(getParentFragmentManager(), TAG_PROGRESS);

        // A target with no cached rack, including null, is treated as the LibraryList root. A
        // cached rack is first checked for room for one more album.
        AlbumRack rack = DataCache.getCacheStore().getAlbumRack(targetFolderId);
        AlbumRackList destinationFolder = null;
        if (rack != null) {
            destinationFolder = new AlbumRackList(rack);
        }

        if (destinationFolder != null && !destinationFolder.canAdd(1)) {
            MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(
                    MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ALBUM_COUNT_IN_FOLDER);
            DialogFragment dialog = MessageDialogFragment.newInstance(info, this, 39);
            dialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
            return;
        }
        // The source is the root when the album has no parent id, otherwise its parent folder of
        // type 65547.
        BaseListItem originalFolderItem = album.getParentId() == null ?
                BaseListItem.createForType(65536, "LibraryList") :
                BaseListItem.createForType(65547, album.getParentId());
        BaseListItem destinationFolderItem = destinationFolder == null ?
                BaseListItem.createForType(65536, "LibraryList") :
                BaseListItem.createForType(65547, destinationFolder.getKey());
        BaseListItem targetAlbum = BaseListItem.createForType(65548, album.getKey());

        // The album, addressed as type 65548, is moved between the two lists. The result returns
        // to onMoveAlbumEnd.
        RequestDispatcher.getInstance().moveAlbum(originalFolderItem, destinationFolderItem, targetAlbum, this);
    }

    @Override
    public void onMoveAlbumEnd(RequestDispatcher request, MediaObject destinationAlbum,
                               MediaObject targetAlbum, MediaObject srcFolderId,
                               final int errorCode) {
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);

        // The old parent rack and all albums are invalidated, and the cached parent id is updated,
        // whether or not the move succeeded.
        if (!TextUtils.isEmpty(album.getParentId())) {
            DataCache.getCacheStore().invalidateAlbumRack(album.getParentId());
        }
        // Flags 65536 on targetAlbum store an empty parent id; otherwise its key is stored. The
        // same test picks the removed-from-rack toast over the added toast.
        DataCache.getCacheStore().updateAlbumParentId(srcFolderId.getKey(), targetAlbum.getFlags() == 65536 ?
                "" : targetAlbum.getKey());
        DataCache.getCacheStore().invalidateAllAlbums();

        if (errorCode != 0) {
            ErrorDialogs.showApiErrorDialog(this, errorCode, 0, true);
        } else {
            showToast(targetAlbum.getFlags() == 65536 ?
                    R.string.removed_ftom_album_rack : R.string.added);
        }

        // The data reloads after every move result.
        update();
    }
}
