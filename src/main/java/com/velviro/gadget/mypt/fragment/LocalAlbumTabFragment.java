/*
 * Shows a list of local albums and lets the user select one album and upload its items. The
 * select-upload menu entry starts an action mode. In that mode a tap toggles a single selected
 * album, and the upload button loads the album's items through RequestDispatcher. Their paths and
 * URIs go into a FileUploadRequest, and an album picker opens. The picked target, or a new album
 * named in the rename dialog, goes to checkUploadInfo, which checks local file sizes and asks the
 * dispatcher to validate the upload before the upload service starts. The selection, the pending
 * request and the action mode are fields shared by these callbacks, and destroying the action mode
 * clears them.
 */
package com.velviro.gadget.mypt.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.LocalAlbumActivity;
import com.velviro.gadget.mypt.activity.LoginActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.RenameAlbumDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.SelectAlbumDialogFragment;
import com.velviro.gadget.mypt.view.DraggableGridView;
import com.velviro.gadget.mypt.view.DraggableListView;
import com.velviro.gadget.mypt.view.DropDownListView;
import com.velviro.gadget.mypt.view.ItemListView;
import com.velviro.gadget.mypt.view.PullToRefreshView;
import com.velviro.gadget.mypt.view.StoppableProgressBar;

import api.nis.RequestDispatcher;

import app.gallery.DraggableGridPresenter;
import app.gallery.DraggableListPresenter;
import app.gallery.PhotoListPresenter;
import app.model2.MediaObject;
import app.util2.ActionModeStyler;
import app.util2.ErrorDialogs;
import app.util2.ScreenUtil;
import app.util2.UploadServiceHelper;

import app.model2.MediaItem;
import app.model3.LocalMediaItem;

import java.io.File;

/**
 * Acts as its own listener for dispatcher results and dialog results, so each step of the upload
 * flow resumes in one of the callbacks below.
 */
public class LocalAlbumTabFragment
        extends AbstractAlbumTabFragment
        implements MessageDialogFragment.OnDialogResultListener,
        RenameAlbumDialogFragment.OnRenameAlbumListener, RequestDispatcher.ItemsListener,
        RequestDispatcher.CheckUploadInfoListener, SelectAlbumDialogFragment.OnItemClickListener {

    /**
     * Fragment tag given to dialogs opened during the action mode; onActionItemClicked ignores
     * upload clicks while a fragment with this tag exists.
     */
    private static final String TAG_KEEP_ACTION_MODE = "TAG_KEEP_ACTION_MODE";

    /**
     * Called with false when the action mode starts or ends, and with the current selection state
     * as it changes.
     */
    private void changeActionBarColor(boolean isSelected) {
        ActionModeStyler.applySelectionTint(getActivity(), isSelected);
    }

    /**
     * Precondition: mUploadInfo already holds the file list and the target. When
     * getSelectedFileSizeList returns null, the over-2GB message is shown and no request is sent.
     * Otherwise a progress dialog tagged TAG_PROGRESS stays up until onCheckUploadInfoEnd
     * dismisses it.
     */
    private void checkUploadInfo(MediaObject group, boolean isGroupNewly) {
        Long[] sizes = getSelectedFileSizeList();
        if (sizes != null) {
            ProgressDialogFragment.newInstance(this, 0).show(getParentFragmentManager(), "TAG_PROGRESS");
            RequestDispatcher.getInstance().checkUploadInfo(group, isGroupNewly, sizes, this);
        } else {
            AutoDismissMessageDialogFragmentInfo info = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_FILE_SIZE_OVER_2GB);
            AutoDismissMessageDialogFragment.newInstance(info, this, 0).show(getParentFragmentManager(), null);
        }
    }

    private int getActionBarMenuResourceId(MediaObject group) {
        // The album-list menu appears only once the presenter holds at least one item; 0 tells
        // onCreateOptionsMenu to leave the menu empty.
        boolean hasItem = mListViewController != null && mListViewController.getItemCount() > 0;
        int id = hasItem ? R.menu.gallery_album_list: 0;
        return id;
    }

    private int getActionModeMenuResourceId(MediaObject group) {
        int id = R.menu.gallery_cab;
        return id;
    }

    // Files larger than this cannot be uploaded; null marks such a file
    private Long getLocalItemFileSize(File file) {
        return getLocalItemFileSize(file.length());
    }

    private Long getLocalItemFileSize(long length) {
        // The limit is decimal, 2,000,000,000 bytes: a length of exactly that passes, and one byte
        // more gives null.
        long maxFileSizeToUpload = 2000000000L;
        boolean isSizeOk = length <= maxFileSizeToUpload;
        Long size = isSizeOk ? Long.valueOf(length) : null;
        return size;
    }

    /**
     * Reads the SIZE column for a content URI; try-with-resources closes the cursor. A null
     * cursor, an empty result or a null size all yield 0, which then passes the size check.
     */
    private long getUriFileLength(String uriString) {
        try (Cursor cursor = getActivity().getContentResolver().query(Uri.parse(uriString), new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        }
        return 0L;
    }

    private Long[] getSelectedFileSizeList() {
        Long[] sizeList = null;
        try {
            String[] files;
            // Below API 29, sizes come from the file paths; from 29 on, they come from the content
            // URIs, matching the two arrays filled in onGetItemsEnd.
            if (Build.VERSION.SDK_INT < 29) {
                files = mUploadInfo.getFilePaths();
            } else {
                files = mUploadInfo.getFileUris();
            }
            sizeList = new Long[files.length];
            for (int i = 0; i < sizeList.length; i++) {
                // Example: three files where the second is 2,500,000,000 bytes; at i=1 the size is
                // null, the whole list becomes null and the loop stops.
                Long size = Build.VERSION.SDK_INT < 29 ? getLocalItemFileSize(new File(files[i])) : getLocalItemFileSize(getUriFileLength(files[i]));
                if (size != null) {
                    sizeList[i] = size;
                } else {
                    sizeList = null;
                    break;
                }
            }
        } catch (OutOfMemoryError e) {
            Toast.makeText(getActivity(), R.string.out_of_memory_upload_stop, Toast.LENGTH_SHORT).show();
        }
        return sizeList;
    }

    /**
     * Stores the parent's and this album's type and id as arguments; onCreateView reads only this
     * album's two values to load the group from DataCache.
     */
    public static LocalAlbumTabFragment newInstance(int parentItemGroupType, String parentItemGroupId, int itemGroupType, String itemGroupId) {
        Bundle args = new Bundle(4);
        args.putInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", parentItemGroupType);
        args.putString("ARGUMENT_PARENT_ITEM_GROUP_ID", parentItemGroupId);
        args.putInt("ARGUMENT_ITEM_GROUP_TYPE", itemGroupType);
        args.putString("ARGUMENT_ITEM_GROUP_ID", itemGroupId);
        LocalAlbumTabFragment fragment = new LocalAlbumTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupActionModeButton(boolean isSelected) {
        if (mActionMode != null) {
            Menu menu = mActionMode.getMenu();
            // The upload icon is tinted and shown only while an album is selected, so with nothing
            // selected the action mode offers no upload.
            int iconColor = getResources().getColor(R.color.actionbar_icon_tint_selected);
            MenuItem uploadItem = menu.findItem(R.id.action_upload);
            uploadItem.getIcon().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            uploadItem.setVisible(isSelected);
            changeActionBarColor(isSelected);
        }
    }

    @Override
    public boolean isNetwork() {
        // Passed as the network flag to every error dialog this fragment shows.
        return false;
    }

    void getItems(MediaObject group) {
        // Request code 1 for the progress dialog; onGetItemsEnd dismisses it by its TAG_PROGRESS
        // tag.
        ProgressDialogFragment.newInstance(this, 1).show(getParentFragmentManager(), "TAG_PROGRESS");
        int offset = 0;
        // Asks for 1200 items from offset 0, while onGetItemsEnd uses at most the first 1000.
        int count = 4 * 300;
        RequestDispatcher.getInstance().getItems(group, offset, count, this);
    }

    @Override
    public void onCheckUploadInfoEnd(RequestDispatcher dispatcher, MediaObject group, boolean isGroupNewly, Long[] fileSizes, int errorCode) {
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
        // On 0 the prepared request goes to the upload service and the action mode ends; no
        // further upload steps follow.
        switch (errorCode) {
            case 0:
                UploadServiceHelper.startFileUpload(mUploadInfo);
                finishActionMode();
                break;
            // the target album cannot hold that many items
            case -10:
                MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_IN_ALBUM);
                MessageDialogFragment.newInstance(info, this, 0).show(getParentFragmentManager(), null);
                break;
            // Other codes use dialog type 0, which onDialogResult ignores.
            default:
                ErrorDialogs.showApiErrorDialog(this, errorCode, 0, isNetwork());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the visible tab rewrites the options menu; other tabs leave it untouched.
        if (isCurrentPage()) {
            menu.clear();
            int resourceId = getActionBarMenuResourceId(mGroup);
            if (resourceId != 0) {
                inflater.inflate(resourceId, menu);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // 65536 is the fallback type when the argument is absent.
        int itemGroupType = getArguments().getInt("ARGUMENT_ITEM_GROUP_TYPE", 65536);
        String itemGroupId = getArguments().getString("ARGUMENT_ITEM_GROUP_ID");
        mGroup = DataCache.loadList(itemGroupType, itemGroupId);
        View rootView = inflater.inflate(R.layout.fragment_album_list, container, false);
        mListView = (ItemListView)rootView.findViewById(R.id.list);
        mListView.setOnItemClickListener(new ItemListView.OnItemClickListener() {
            @Override
            public void onItemClick(ItemListView parent, View view, int position, long id) {
                MediaObject group = mListViewController.getPhotoForView(view);
                if (group == null) {
                    return;
                }
                if (mActionMode == null) {
                    // only sub-folders open a further album screen
                    if (group.getFlags() == 131074) {
                        Intent intent = new Intent(getActivity(), LocalAlbumActivity.class);
                        intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", mGroup.getFlags());
                        intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", mGroup.getKey());
                        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", group.getFlags());
                        intent.putExtra("EXTRA_ITEM_GROUP_ID", group.getKey());
                        startActivity(intent);
                    }
                } else {
                    // Taps change the selection only in the normal action mode, recognised by the
                    // tag set in onCreateActionMode.
                    Object tag = ((ActionModeInfo)mActionMode.getTag()).getTag();
                    if ("TAG_ACITON_MODE_NORMAL".equals(tag)) {
                        // Tapping the selected album again clears the selection, and tapping
                        // another replaces it. Example: with A selected, tapping A gives null and
                        // position -1, while tapping B gives B and B's position.
                        mSelected = mSelected == null || !mSelected.equals(group) ? group : null;
                        mSelectedPosition = mSelected == null ? -1 : position;
                        mListViewController.refresh();
                        setupActionModeButton(mSelected != null);
                        setActionModeTitle((DropDownListView)mActionMode.getCustomView());
                    }
                }
            }
        });
        final StoppableProgressBar progress = (StoppableProgressBar)rootView.findViewById(R.id.progress);
        mPullToRefreshView = (PullToRefreshView)rootView.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setRefreshView(rootView.findViewById(R.id.refresh));
        mPullToRefreshView.setContentView(mListView);
        mPullToRefreshView.setListener(new PullToRefreshView.RefreshListener() {
            @Override
            public void onStartRefreshing(PullToRefreshView refreshView) {
                // A pull while the fragment is not resumed does not start an update.
                if (!isResumed()) {
                    return;
                }
                progress.useOriginalInterpolator();
                update();
            }

            @Override
            public void onStopRefreshing(PullToRefreshView refreshView) {
                progress.useProgressInterpolator();
            }
        });
        // On tablets an existing presenter survives view recreation and is handed the new grid
        // view. Phones always get a fresh list presenter.
        if (ScreenUtil.isTablet()) {
            PhotoListPresenter tmp = mListViewController;
            if (tmp !=null) {
                ((DraggableGridPresenter)mListViewController).replaceView( (DraggableGridView) mListView);
            } else {
                DraggableGridPresenter controller = new DraggableGridPresenter((DraggableGridView) mListView, ITEM_GROUP_TYPES, RESOURCE_IDS);
                this.mListViewController = controller;
            }
        } else {
            DraggableListPresenter controller = new DraggableListPresenter((DraggableListView) mListView, ITEM_GROUP_TYPES, RESOURCE_IDS);
            this.mListViewController = controller;
        }
        mListViewController.setPhoto(mGroup);
        // Rows are highlighted by equality with mSelected, so the refresh after each tap redraws
        // the highlight.
        mListViewController.setSelectionListener(new PhotoListPresenter.SelectionListener() {
            @Override
            public boolean isSelected(PhotoListPresenter<?> presenter, int index, MediaObject photo) {
                return photo.equals(mSelected);
            }
        });
        // Restores the action mode and its selection after recreation; -1 means nothing was
        // selected. The album is looked up by position, so the list must already be set on the
        // presenter above.
        if (savedInstanceState != null) {
            String tag = savedInstanceState.getString("STATE_KEY_ACTION_MODE");
            if ("TAG_ACITON_MODE_NORMAL".equals(tag)) {
                mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new NormalActionModeCallback());
                int selectedPosition = savedInstanceState.getInt("STATE_KEY_SELECTED_POSITION");
                if (selectedPosition != -1) {
                    mSelectedPosition = selectedPosition;
                    mSelected = mListViewController.getPhoto(selectedPosition);
                    setupActionModeButton(mSelected != null);
                    setActionModeTitle((DropDownListView)mActionMode.getCustomView());
                }
            }
        }
        return rootView;
    }

    @Override
    public void onDialogResult(MessageDialogFragment dialogFragment, int dialogType, int dialogResult, Bundle args) {
        // Only result 0 from a type-2 dialog, the type onGetItemGroupListEnd passes for codes 16
        // and 108, logs the user out.
        if (dialogResult == 0 && dialogType == 2) {
            FragmentUtil.logout(getActivity());
        }
    }

    @Override
    public void onGetItemGroupListEnd(RequestDispatcher dispatcher, MediaObject group, int errorCode) {
        // Codes 16 and 108 keep the old list and show an error dialog of type 2. Any other code,
        // success included, replaces the list with the returned group and rebuilds the menu.
        if (errorCode != 16 && errorCode != 108) {
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
            mPullToRefreshView.collapseRefreshView();
            getActivity().supportInvalidateOptionsMenu();
            mListViewController.setPhoto(group);
            mListViewController.refresh();
        } else {
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
            mPullToRefreshView.collapseRefreshView();
            ErrorDialogs.showApiErrorDialog(this, errorCode, 2, isNetwork());
        }
    }

    @Override
    public void onGetItemsEnd(RequestDispatcher dispatcher, MediaObject group, int offset, int count, int errorCode) {
        // On failure, the progress dialog is dismissed and an error is shown. No album picker
        // opens.
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
        if (errorCode == 0) {
            // Loads at most 1000 items from the cache by index; for a getWidthValue of 1500, both
            // arrays hold 1000 entries. Each cached item must be a LocalMediaItem or the cast
            // fails.
            int itemCount = Math.min(1000, group.getWidthValue());
            String[] itemPath = new String[itemCount];
            String[] itemUri = new String[itemCount];
            for (int i = 0; i < itemCount; i++) {
                LocalMediaItem item = (LocalMediaItem) DataCache.loadItemAt(group, i);
                itemPath[i] = item.getName();
                itemUri[i] = item.getUri().toString();
            }
            // A fresh request replaces any earlier one; the picker's result continues in
            // onItemClick with request code 13.
            mUploadInfo = new UploadServiceHelper.FileUploadRequest();
            mUploadInfo.setFilePaths(itemPath);
            mUploadInfo.setFileUris(itemUri);
            SelectAlbumDialogFragment.newInstance(this, 13, "uploaded_local_photos_mode", null).show(getParentFragmentManager(), TAG_KEEP_ACTION_MODE);
        } else {
            ErrorDialogs.showApiErrorDialog(this, errorCode, 0, isNetwork());
        }
    }

    @Override
    public void onItemClick(int dialogRequest, boolean isGroupNewly, int groupType, String groupKey, String albumName, boolean skipDuplicateFile) {
        switch (dialogRequest) {
            case 13:
                // setDuplicate receives the inverse of skipDuplicateFile.
                mUploadInfo.setDuplicate(skipDuplicateFile ? false : true);
                // A new album first needs a name, so the flow continues in onRenameAlbum. An
                // existing album is checked using the group loaded from the cache.
                if (isGroupNewly) {
                    RenameAlbumDialogFragment.newInstance(this, 17).show(getParentFragmentManager(), TAG_KEEP_ACTION_MODE);
                } else {
                    mUploadInfo.setGroupAndAlbum(groupType, groupKey, albumName);
                    checkUploadInfo(DataCache.loadList(groupType, groupKey), false);
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Tabs that are not visible leave the item to the base class.
        if (!isCurrentPage()) {
            return super.onOptionsItemSelected(item);
        }
        int id = item.getItemId();
        if (id == R.id.action_select_upload) {
            // When login is required, the login screen opens with mode 3 instead of the action
            // mode starting.
            if (FragmentUtil.shouldLogin()) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("EXTRA_MODE", 3);
                startActivity(intent);
            } else {
                mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new NormalActionModeCallback());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRenameAlbum(RenameAlbumDialogFragment dialogFragment, int requestCode, int groupType, String groupKey, String albumName, Bundle args) {
        switch (requestCode) {
            case 17:
                // The new album has no group yet, so null is passed with isGroupNewly set to true.
                mUploadInfo.setGroupAndAlbum(groupType, groupKey, albumName);
                checkUploadInfo(null, true);
                break;
        }
    }

    /**
     * Drives the single-selection upload mode; its destroy callback clears the selection and the
     * pending upload.
     */
    private class NormalActionModeCallback implements ActionMode.Callback {
        private boolean mStartingUserSortActionMode;

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_upload) {
                // An open dialog tagged TAG_KEEP_ACTION_MODE means an earlier upload step is still
                // showing, so the click is consumed without action.
                Fragment dialogFragment = getParentFragmentManager().findFragmentByTag(TAG_KEEP_ACTION_MODE);
                if (dialogFragment != null) {
                    return true;
                }
                MessageDialogFragmentInfo args;
                // The checks run in order: more than 1000 items, then service capacity, and only
                // then the item load. Example: an album with 1001 items shows the count error and
                // loads nothing.
                if (mSelected.getWidthValue() > 1000) {
                    args = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_TO_UPLOAD_DOWNLOAD);
                    MessageDialogFragment.newInstance(args, LocalAlbumTabFragment.this, 0).show(getParentFragmentManager(), TAG_KEEP_ACTION_MODE);
                } else
                if (!UploadServiceHelper.hasCapacity()) {
                    args = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_RESERVE_COUNT);
                    MessageDialogFragment.newInstance(args, LocalAlbumTabFragment.this, 0).show(getParentFragmentManager(), TAG_KEEP_ACTION_MODE);
                } else {
                    getItems(mSelected);
                }
            }
            return true;
        }

        // Action Modeを作成

        @SuppressLint("InflateParams")
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            int resourceId = getActionModeMenuResourceId(mGroup);
            inflater.inflate(resourceId, menu);
            // The custom title view is a drop-down list; choosing its entry with id 1 ends the
            // action mode.
            DropDownListView actionBarView = (DropDownListView)getActivity().getLayoutInflater().inflate(R.layout.grid_action_mode, null);
            actionBarView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT));
            setActionModeTitle(actionBarView);
            actionBarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (id == 1L) {
                        mActionMode.finish();
                    }
                }
            });
            mode.setCustomView(actionBarView);
            // This tag is how the list's click handler recognises the normal selection mode.
            ActionModeInfo tag = new ActionModeInfo();
            tag.setTag("TAG_ACITON_MODE_NORMAL");
            mode.setTag(tag);
            // Pull-to-refresh is off while the mode is active; onDestroyActionMode turns it back
            // on.
            mPullToRefreshView.setRefreshEnabled(false);
            changeActionBarColor(false);
            return true;
        }

        // Action Modeが破棄される間

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The reset is skipped while mStartingUserSortActionMode is true. Otherwise the
            // selection, the cached rows, the pending request and the mode reference are all
            // cleared.
            if (!mStartingUserSortActionMode) {
                mSelected = null;
                mSelectedPosition = -1;
                mListViewController.clearCache();
                mUploadInfo = null;
                mActionMode = null;
                mPullToRefreshView.setRefreshEnabled(true);
                changeActionBarColor(false);
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }
    }
}
