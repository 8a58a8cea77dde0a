/*
 * Provides the shared base for a flow-style photo list page. On creation it looks the group up in
 * DataCache as a MediaObject and, only when that returns null, builds an AlbumList from the same
 * arguments, so later code branches on whichever of mGroup or album is set. Subclasses supply the
 * menu resource, view refresh, network check and update hook. The sort menu item opens a
 * ListDialogFragment whose choices come from SortHelper for the active source. setItemCount keeps
 * the adapter's count in step with the data and then rebuilds the options menu.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.adapter.AbstractPhotoAdapter;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.view.FlowView;
import com.velviro.gadget.mypt.view.PullToRefreshView;

import app.util2.ScreenUtil;
import app.util2.SortHelper;

import app.model2.MediaObject;

import album.model.AlbumList;

public abstract class AbstractFlowFragment extends FooterTabFragment
        implements ListDialogFragment.OnItemClickListener, MessageDialogFragment.OnDialogResultListener {
    /**
     * Set only when onCreate finds no cached MediaObject; otherwise it stays null and mGroup
     * drives the page.
     */
    AlbumList album;
    MediaObject mGroup;
    boolean isPullToRefresh;
    FlowView mFlowView;
    int mRequestingGetItemIndex = -1;
    boolean mRequestingGetItemsComment;
    boolean mRequestingUpdate;
    int mRequestingGetItemGroupImageCount;
    boolean mRequestingUpdateWithSort;
    PullToRefreshView mPullToRefreshView;
    private boolean isUpdateAlbum;

    public abstract int getActionBarMenuResourceId();
    public abstract void updateVisibleAllViews();
    public abstract boolean isNetwork();
    public abstract void updateIfNeeded();


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tablets get a full detach/attach so the view is rebuilt. Phones only refresh the action
        // bar, using mGroup's flags and key plus the display-name argument, or else the album's
        // type ordinal, key and own display name; with neither set nothing happens.
        if (ScreenUtil.isTablet()) {
            getParentFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
            return;
        }
        if (mGroup != null) {
            setupActionBar(((AppCompatActivity)getActivity()).getSupportActionBar(),
                    getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                    getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"),
                    mGroup.getFlags(),
                    mGroup.getKey(),
                    getArguments().getString("ARGUMENT_DISPLAY_NAME"));
        } else if (album != null) {
            setupActionBar(((AppCompatActivity)getActivity()).getSupportActionBar(),
                    getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                    getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"),
                    album.getType().ordinal(),
                    album.getKey(),
                    album.getDisplayName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two lookups use different defaults for a missing type argument: the cache is queried
        // with 65548, while the fallback album is built with ViewType.Album.
        mGroup = DataCache.loadList(getArguments().getInt("ARGUMENT_ITEM_GROUP_TYPE",
                65548), getArguments().getString("ARGUMENT_ITEM_GROUP_ID"));
        if (mGroup == null) {
            album = AlbumList.of(AlbumList.ViewType.fromOrdinal(getArguments().getInt("ARGUMENT_ITEM_GROUP_TYPE", AlbumList.ViewType.Album.ordinal())), getArguments().getString("ARGUMENT_ITEM_GROUP_ID"));
        }
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A fragment whose user-visible hint is false returns before clearing, so it does not wipe
        // the menu built for the visible page.
        if (!getUserVisibleHint()) return;
        // The menu is cleared even when no menu is inflated, so it stays empty until mFlowView
        // exists and the subclass returns a non-zero resource id.
        menu.clear();
        if (mFlowView != null) {
            int resId = getActionBarMenuResourceId();
            if (resId != 0)
                inflater.inflate(resId, menu);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setAbsScrollView(null);
    }

    @Override
    public void onDialogResult(MessageDialogFragment dialog, int requestCode, int resultCode, Bundle arguments) {
        // Only request code 2 with result code 0 logs out; every other combination is ignored.
        if (resultCode == 0 && requestCode == 2) {
            FragmentUtil.logout(getActivity());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hidden fragments pass the item to super instead of reacting to a menu they did not
        // build.
        if (!getUserVisibleHint()) {
            return super.onOptionsItemSelected(item);
        }
        final int itemId = item.getItemId();
        if (itemId == R.id.action_sort) {
            // ソートの種類
            ListDialogFragment fragment;
            // A null album means the cached MediaObject is the source, so file-sort choices are
            // offered; otherwise the album's item-sort choices are used. This fragment, which
            // implements the dialog's click listener, is passed along with 6.
            if (album == null) {
                fragment = ListDialogFragment.newInstance(new ListDialogFragmentInfo(
                        ListDialogFragmentInfo.BaseInfo.SORT,
                        SortHelper.getFileSortArray(mGroup), SortHelper.getFileSortCheckedPosition(mGroup)), this, 6);
            } else {
                fragment = ListDialogFragment.newInstance(new ListDialogFragmentInfo(
                        ListDialogFragmentInfo.BaseInfo.SORT,
                        SortHelper.getItemSortArray(album), SortHelper.getItemSortCheckedPosition(album)), this, 6);
            }
            fragment.show(getParentFragmentManager(), null);
            return true;
        } else if (itemId == R.id.action_category) {
            ((MyPhotoAllFragment) getParentFragment()).onClickCategory();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Requires mFlowView to hold an AbstractPhotoAdapter. If the adapter has 20 items and
     * itemCount is 25, the count is replaced (with the album when album-backed); if itemCount is
     * 20, only the visible views are refreshed.
     */
    protected void setItemCount(int itemCount) {
        if (((AbstractPhotoAdapter)mFlowView.getAdapter()).getCount() != itemCount) {
            if (album != null) {
                ((AbstractPhotoAdapter)mFlowView.getAdapter()).setAlbumAndItemsCount(album, itemCount);
            } else {
                ((AbstractPhotoAdapter)mFlowView.getAdapter()).setCount(itemCount);
            }
        } else {
            updateVisibleAllViews();
        }

        final FragmentActivity activity = getActivity();
        // getActivity is null once detached, and a finishing activity needs no menu rebuild.
        if (activity != null && !activity.isFinishing()) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    protected void showToast(int messageId) {
        Toast toast = Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT);
        toast.show();
    }
}
