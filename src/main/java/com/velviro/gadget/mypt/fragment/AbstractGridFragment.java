/*
 * Provides the shared base for a sectioned grid page whose items can be selected. onCreate
 * resolves the group like the flow page, derives mMode from the destination arguments, starts with
 * empty selections and restores notCacheFlg and a pending upload request, which
 * onSaveInstanceState writes back under the same keys. Whenever this fragment becomes the current
 * page it updates the action bar, rebuilds the menu, then calls the subclass's updateItems and
 * updateIfNeeded in that order.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.view.PullToRefreshView;
import com.velviro.gadget.mypt.view.SectionListView;

import java.util.HashSet;

import app.util2.UploadServiceHelper;

import app.model2.MediaObject;

import album.model.AlbumList;

public abstract class AbstractGridFragment extends FooterTabFragment {
    AlbumList album;
    MediaObject mGroup;
    int mMode;

    boolean mRequestingUpdate;
    boolean mRequestingUpdateSection;
    boolean mRequestingUpdateWithSort;
    boolean mRequestingUpdateComment;
    int mRequestingGetItemIndex = -1;

    int mRequestingGetItemGroupImageCount;
    int mNextReadItemIndex;

    HashSet<Integer> mSelectedSections;
    HashSet<Integer> mSelectedItems;
    boolean mAllItemsSelected;

    UploadServiceHelper.FileUploadRequest mUploadInfo;
    SectionListView mListView;

    boolean notCacheFlg;

    ActionMode mActionMode;
    PullToRefreshView mPullToRefreshView;

    /**
     * Ends the action mode only when one is active.
     */
    @Override
    protected void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Unlike the flow page, every configuration change, on any device, rebuilds the view
        // through detach/attach.
        getParentFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGroup = DataCache.loadList(getArguments().getInt("ARGUMENT_ITEM_GROUP_TYPE",
                65548), getArguments().getString("ARGUMENT_ITEM_GROUP_ID"));
        if (mGroup == null) {
            AlbumList.ViewType viewType = AlbumList.ViewType
                    .fromOrdinal(getArguments().getInt("ARGUMENT_ITEM_GROUP_TYPE",
                            AlbumList.ViewType.Album.ordinal()));
            // Keeps any album already assigned instead of replacing it.
            if (album == null) {
                album = AlbumList.of(viewType, getArguments().getString("ARGUMENT_ITEM_GROUP_ID"));
            }
        }

        // The mode is 2 for the album-cover destination. It is 1 when the destination type has
        // the service flag or is SharedAlbum or Album. Otherwise it is 3 if the type has the device flag, else 0.
        mMode = "SETTING_ALBUM_COVER".equals(getArguments().getString("ARGUMENT_DESTINATION_ITEM_GROUP_ID")) ?
                2 : !MediaObject.isServiceFlag(getArguments().getInt("ARGUMENT_DESTINATION_ITEM_GROUP_TYPE"))
                && AlbumList.ViewType.fromOrdinal(getArguments().getInt("ARGUMENT_DESTINATION_ITEM_GROUP_TYPE")) != AlbumList.ViewType.SharedAlbum
                && AlbumList.ViewType.fromOrdinal(getArguments().getInt("ARGUMENT_DESTINATION_ITEM_GROUP_TYPE")) != AlbumList.ViewType.Album ?
                MediaObject.isDeviceFlag(getArguments().getInt("ARGUMENT_DESTINATION_ITEM_GROUP_TYPE")) ? 3 : 0 : 1;

        // Neither selection set nor mAllItemsSelected is saved in onSaveInstanceState, so a
        // recreated fragment starts with nothing selected.
        mSelectedSections = new HashSet<>(0);
        mSelectedItems = new HashSet<>(0);
        mAllItemsSelected = false;

        // True on first creation; on recreation the saved value is used, and a Bundle missing the
        // key yields false.
        notCacheFlg = savedInstanceState == null || savedInstanceState.getBoolean("STATE_KEY_SHOULD_SHOW_SET_CACHE_ENABLED_DIALOG");
        // The upload request is restored only when one was saved, matching the null check in
        // onSaveInstanceState.
        mUploadInfo = (savedInstanceState != null && savedInstanceState.getParcelable("STATE_KEY_UPLOAD_INFO") != null) ? (UploadServiceHelper.FileUploadRequest) savedInstanceState.getParcelable("STATE_KEY_UPLOAD_INFO") : null;

        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setSectionListView(null);
    }

    @Override
    protected void onResumeCurrentPage() {
        super.onResumeCurrentPage();
        // A cached MediaObject supplies its flags and key, otherwise the album supplies its type
        // ordinal and key; both branches take the title from the display-name argument.
        if (mGroup != null) {
            setupActionBar(((AppCompatActivity)getActivity()).getSupportActionBar(),
                    getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                    getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"),
                    mGroup.getFlags(),
                    mGroup.getKey(),
                    getArguments().getString("ARGUMENT_DISPLAY_NAME"));
        } else {
            setupActionBar(((AppCompatActivity)getActivity()).getSupportActionBar(),
                    getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                    getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"),
                    album.getType().ordinal(),
                    album.getKey(),
                    getArguments().getString("ARGUMENT_DISPLAY_NAME"));
        }

        // The menu is rebuilt for the newly current page before the subclass refreshes its items.
        getActivity().supportInvalidateOptionsMenu();
        updateItems();
        updateIfNeeded();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("STATE_KEY_SHOULD_SHOW_SET_CACHE_ENABLED_DIALOG", notCacheFlg);
        if (mUploadInfo != null) outState.putParcelable("STATE_KEY_UPLOAD_INFO", mUploadInfo);
    }

    public abstract void updateItems();
    public abstract void updateIfNeeded();
}
