/*
 * Base for tab pages that list one item group. onCreate resolves mGroup from DataCache through the
 * fragment arguments. Every resume reloads the group and hands it to the list controller, and
 * becoming the current page also zeroes the count and asks the RequestDispatcher singleton to
 * fetch the list with this fragment as listener. Counts then grow through
 * onGetItemGroupListNotified, and subclasses handle completion in onGetItemGroupListEnd. onPause
 * cancels every ApiTask, unregisters the listener and empties the controller.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.view.DropDownListView;
import com.velviro.gadget.mypt.view.ItemListView;
import com.velviro.gadget.mypt.view.PullToRefreshView;

import adapter.ActionModeListAdapter;
import app.nis.request.ApiTask;
import api.nis.RequestDispatcher;
import app.gallery.PhotoListPresenter;
import app.model2.MediaObject;
import app.util2.ScreenUtil;
import app.util2.UploadServiceHelper;

public abstract class AbstractAlbumTabFragment extends TabFragment implements RequestDispatcher.ItemGroupListListener {

    static final int[] ITEM_GROUP_TYPES = {65547, 65562};

    static final int[] RESOURCE_IDS = {
            R.layout.fragment_album_list_row_box,
            R.layout.fragment_album_list_row_shared_album,
            R.layout.fragment_album_list_row_album};

    ActionMode mActionMode;
    MediaObject mGroup;
    ItemListView mListView;
    PhotoListPresenter<?> mListViewController;
    PullToRefreshView mPullToRefreshView;
    /**
     * Set to null with position -1 in onCreate, meaning nothing is chosen; setActionModeTitle
     * reads only mSelected.
     */
    MediaObject mSelected;
    int mSelectedPosition;
    UploadServiceHelper.FileUploadRequest mUploadInfo;

    /**
     * The dialog appears only when pull-to-refresh is not busy and no dialog is already up; the
     * request is sent either way.
     */
    private void getItemGroupList() {
        if (!mPullToRefreshView.isBusy() && !isShowProgressDialog()) {
            progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");
        }
        RequestDispatcher.getInstance().getItemGroupList(mGroup, this);
    }

    @Override
    protected void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    public abstract boolean isNetwork();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (ScreenUtil.isTablet()) {
            // レイアウトを作り直すためフラグメントをdetach/attachする
            getParentFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The type falls back to 65536. Later methods call mGroup.getFlags and getKey directly, so
        // the arguments must resolve to a cached group.
        mGroup = DataCache.loadList(getArguments().getInt("ARGUMENT_ITEM_GROUP_TYPE", 65536), getArguments().getString("ARGUMENT_ITEM_GROUP_ID"));
        mSelected = null;
        mSelectedPosition = -1;
        // Restored only when saved state exists and holds the key; otherwise the field is null.
        mUploadInfo = (savedInstanceState != null && savedInstanceState.getParcelable("STATE_KEY_UPLOAD_INFO") != null) ? (UploadServiceHelper.FileUploadRequest) savedInstanceState.getParcelable("STATE_KEY_UPLOAD_INFO") : null;
        setHasOptionsMenu(true);
    }

    @Override
    public abstract void onGetItemGroupListEnd(RequestDispatcher dispatcher, MediaObject group, int position);

    @Override
    public void onGetItemGroupListNotified(RequestDispatcher dispatcher, MediaObject group, int position, int count) {
        // Adds to the running total: after update sets the count to 0, notices of 20 and then 15
        // give 35.
        setItemGroupCount(mListViewController.getItemCount() + count);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Skipped while detached; otherwise pending calls stop, dispatcher callbacks cease, and
        // the controller drops its items and cache.
        if (!isDetached()) {
            ApiTask.cancelAll();
            RequestDispatcher.getInstance().removeListener(this);
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
            mListViewController.reset();
            mListViewController.clearCache();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateItemGroup();
    }

    @Override
    protected void onResumeCurrentPage() {
        super.onResumeCurrentPage();
        setupActionBar(((AppCompatActivity) getActivity()).getSupportActionBar());
        getActivity().supportInvalidateOptionsMenu();
        // Reloading first lets updateIfNeeded see a deletion made elsewhere, so no fetch starts
        // for a deleted group.
        updateItemGroup();
        updateIfNeeded();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mUploadInfo != null) {
            outState.putParcelable("STATE_KEY_UPLOAD_INFO", mUploadInfo);
        }
    }

    void setActionModeTitle(DropDownListView listView) {
        TextView actionBarTitle = listView.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(getString(mSelected == null ? R.string.albums_select : R.string.albums_selected));
        // The adapter is built once, from the action bar's themed context; later calls change only
        // the title.
        if ((ActionModeListAdapter) listView.getAdapter() == null) {
            listView.setAdapter(new ActionModeListAdapter(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext(), android.R.layout.simple_list_item_1));
        }
    }

    void setItemGroupCount(int count) {
        mListViewController.setItemCount(count);
        getActivity().supportInvalidateOptionsMenu();
    }

    void setupActionBar(ActionBar actionBar) {
        // The second argument is the mask: home, up and title turn on, while DISPLAY_SHOW_CUSTOM
        // is in the mask but not set, so it turns off.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        MediaObject parentGroup = DataCache.loadList(getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"), getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));
        // 親グループがあり、種別65547でなければ親グループのタイトルを表示する
        actionBar.setTitle(parentGroup != null && mGroup.getFlags() != 65547 ? parentGroup.getMimeType() : mGroup.getMimeType());
        actionBar.setSubtitle(null);
    }

    void update() {
        // The count is zeroed first because notifications add to the current count instead of
        // replacing it.
        setItemGroupCount(0);
        getItemGroupList();
    }

    void updateIfNeeded() {
        if (!mGroup.isDeleted()) {
            update();
        } else {
            // No fetch starts for a deleted group, so the progress dialog and the refresh
            // indicator are closed here.
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
            mPullToRefreshView.collapseRefreshView();
        }
    }

    void updateItemGroup() {
        // Reloads by the current flags and key so the controller gets the cache's latest copy.
        mGroup = DataCache.loadList(mGroup.getFlags(), mGroup.getKey());
        mListViewController.setPhoto(((MediaObject) mGroup));
    }

}
