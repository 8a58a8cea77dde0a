/*
 * Shows the GPS-tagged items of one locally cached item group as map markers beside a slidebar
 * list, filling both from DataCache through RequestDispatcher callbacks. A refresh clears both
 * views, shows a progress dialog and requests group info. When that completes, mGroup is reloaded,
 * and if item 0 is cached the first 1200-item block is replayed through onGetItemsEnd. That places
 * markers for items within 100 positions of index 0 and zooms to the first one, once per refresh.
 * A successful re-sort sets mRequestingUpdateWithSort so the refresh that follows shows a "sorted"
 * toast.
 */
package com.velviro.gadget.mypt.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialogFragment;

import api.nis.RequestDispatcher;

import app.util2.ErrorDialogs;
import app.util2.SortHelper;

import app.model2.MediaObject;

public class LocalMapFragment extends AbstractMapFragment implements
        RequestDispatcher.ItemGroupInfoListener, RequestDispatcher.ItemsListener, RequestDispatcher.UpdateItemSortListener {

    /**
     * Reads each listed item's direction from DataCache. This array and the ones from getItemIds
     * and getHasGpsInfoLatLng line up index by index with hasGpsInfoIndexes.
     */
    private float[] getHasGpsInfoDirections(int[] hasGpsInfoIndexes) {
        float[] directions = new float[hasGpsInfoIndexes.length];
        for (int i = 0, j = directions.length; i < j; ++i) {
            directions[i] = DataCache.loadItemAt(mGroup, hasGpsInfoIndexes[i]).getDirection();
        }
        return directions;
    }

    /**
     * Clamps only the lower bound, so a window centred near the start (index 30 gives -70) starts
     * at 0. updateMarkers treats a null result as nothing to show.
     */
    private int[] getHasGpsInfoItemIndexList(int fromItemIndex, int toItemIndex) {
        return DataCache.getHasGpsInfoItemIndexList(mGroup, Math.max(0, fromItemIndex), toItemIndex);
    }

    private LatLng[] getHasGpsInfoLatLng(int[] hasGpsInfoIndexes) {
        LatLng[] positions = new LatLng[hasGpsInfoIndexes.length];
        for (int i = 0, j = positions.length; i < j; ++i) {
            positions[i] = DataCache.loadItemAt(mGroup, hasGpsInfoIndexes[i]).getLatLng();
        }
        return positions;
    }

    private void getItemGroupInfo() {
        // Drops overlapping refreshes. The flag is cleared only in onGetItemGroupInfoEnd.
        if (mRequestingUpdate) {
            return;
        }
        mRequestingUpdate = true;

        // Emptying both views and setting the zoom flag makes the next marker update zoom to the
        // first GPS item again.
        mMapFragment.clearItems();
        mSlidebarFragment.clearItems();
        mShouldZoomToFirstGpsInfoItem = true;

        // With the slidebar now empty, the rebuilt menu gets 0 from getActionBarMenuResourceId.
        getActivity().supportInvalidateOptionsMenu();

        // No dialog is shown while the slidebar reports isRefreshing. Either way,
        // onGetItemGroupInfoEnd dismisses the "TAG_PROGRESS" tag.
        if (!mSlidebarFragment.isRefreshing()) {
            ProgressDialogFragment.newInstance(this, 1).show(getParentFragmentManager(),
                    "TAG_PROGRESS");
        }

        MediaObject parent = DataCache.loadList(getArguments().
                getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));

        RequestDispatcher.getInstance().getItemGroupInfo(parent, mGroup, this);
    }

    private String[] getItemIds(int[] hasGpsInfoIndexes) {
        String[] ids = new String[hasGpsInfoIndexes.length];
        for (int i = 0, j = ids.length; i < j; ++i) {
            ids[i] = DataCache.loadItemAt(mGroup, hasGpsInfoIndexes[i]).getKey();
        }
        return ids;
    }

    private void getItems(int requestedItemIndex) {
        // Only one request can be made to getItems at a time.
        // Requests start at the beginning of the 1200-item block containing the requested index.
        if (mRequestingGetItemIndex == -1) {
            RequestDispatcher.getInstance().getItems(mGroup,
                    requestedItemIndex / 1200 * 1200,
                    1200,
                    this);

            // Stores the block start. For example, requested index 2500 gives 2500 / 1200 * 1200 =
            // 2400, covering items 2400 to 3599. onGetItemsEnd resets it to -1, which reopens this
            // gate.
            mRequestingGetItemIndex = requestedItemIndex / 1200
                    * 1200;
        }
    }

    /**
     * The argument keys written here are the ones getItemGroupInfo and onResumeCurrentPage read
     * back.
     */
    public static LocalMapFragment newInstance(int parentItemGroupType, String parentItemGroupId,
                                               int itemGroupType, String itemGroupId, String actionBarTitle) {
        Bundle args = new Bundle(5);
        args.putInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", parentItemGroupType);
        args.putString("ARGUMENT_PARENT_ITEM_GROUP_ID", parentItemGroupId);
        args.putInt("ARGUMENT_ITEM_GROUP_TYPE", itemGroupType);
        args.putString("ARGUMENT_ITEM_GROUP_ID", itemGroupId);
        args.putString("ARGUMENT_DISPLAY_NAME", actionBarTitle);

        LocalMapFragment f = new LocalMapFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * onUpdateItemSortEnd dismisses this dialog and, on result 0, starts a full refresh.
     */
    private void updateItemSort(String sortColumn, String sortOrder) {
        ProgressDialogFragment.newInstance(this, 1).show(getParentFragmentManager(),
                "TAG_PROGRESS");

        RequestDispatcher.getInstance().updateItemSort(mGroup, sortColumn, sortOrder, this);
    }

    @Override
    public int getActionBarMenuResourceId() {
        // The map menu appears only once the slidebar holds items.
        if (mSlidebarFragment.getItemCount() > 0) {
            return R.menu.map;

        } else {
            return 0;
        }
    }

    @Override
    public void getItemGroupInfo(MapSlidebarFragment slidebar) {
        getItemGroupInfo();
    }

    @Override
    public void getItems(MapSlidebarFragment slidebar, int requestedItemIndex) {
        getItems(requestedItemIndex);
    }

    @Override
    public boolean hasReadItemsForFirstGpsInfoItem() {
        // With a bound of 150 and a step of 1200, only i = 0 is tested. So this returns whether
        // item 0 is cached, or true when the group width is 0.
        for (int i = 0; i < 150 && i < mGroup.getWidthValue();
                i += 1200) {
            if (!DataCache.hasItemAt(mGroup, i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isNetwork() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return super.onCreateView(inflater, parent, savedInstanceState);
    }

    @Override
    public void onGetItemGroupInfoEnd(RequestDispatcher loader, MediaObject parent,
                                      MediaObject itemGroup, int result) {
        // The dialog is dismissed before the result is examined, so it closes on every outcome.
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");

        mRequestingUpdate = false;

        // Reloads mGroup from the cache before the slidebar is handed it.
        updateItems();

        mSlidebarFragment.onGetItemGroupInfoEnd(mGroup);

        getActivity().supportInvalidateOptionsMenu();

        // Results 16 and 108 show an error dialog and stop. Any other nonzero result continues
        // like success but shows no toast.
        if (result == 0) {
            if (mRequestingUpdateWithSort) {
                showToast(R.string.sorted);
            }
        } else if ((result == 16)
                || (result == 108)) {
            ErrorDialogs.showApiErrorDialog(this, result, 2, isNetwork());
            mRequestingUpdateWithSort = false;
            return;
        }
        // Clearing the sort flag on every path limits the toast to one per sort.
        mRequestingUpdateWithSort = false;
        // When item 0 is already cached, replays a successful first-block completion so markers
        // appear without a new item request.
        if (DataCache.hasItemAt(mGroup, 0)) {
            onGetItemsEnd(RequestDispatcher.getInstance(),
                    mGroup,
                    0,
                    1200,
                    0);
        }
    }

    @Override
    public void onGetItemsEnd(RequestDispatcher loader, MediaObject itemGroup, int fromItemIndex,
                              int getItemsCount, int result) {
        // Reset before the result is checked, so a failed block can be requested again.
        mRequestingGetItemIndex = -1;

        if ((result == 16)
                || (result == 108)) {
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
            ErrorDialogs.showApiErrorDialog(this, result, 2, isNetwork());

        } else if (result != -2
                && result != -9) {

            // Results -2 and -9 skip this branch; every other non-error result refreshes the
            // slidebar.
            mSlidebarFragment.onGetItemsEnd();

            // Markers are drawn here only when the map is ready, a refresh zoom is pending and
            // item 0 is cached. updateMarkers clears the zoom flag, so later blocks do not redraw
            // from here.
            if (mMapFragment.isAvailable() && mShouldZoomToFirstGpsInfoItem
                    && hasReadItemsForFirstGpsInfoItem()) {
                updateMarkers(0, -1);
            }
        }
    }

    @Override
    public void onItemClick(ListDialogFragment dialog, int requestCode, int itemId, Bundle param) {
        switch (requestCode) {
            // Request code 6 is the sort-choice list. SortHelper maps the chosen itemId to column
            // and order names.
            case 6:
                updateItemSort(SortHelper.getFileSortKeyName(mGroup, itemId),
                        SortHelper.getFileSortOrderName(mGroup, itemId));
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResumeCurrentPage() {
        // The action bar title and state come from the saved arguments plus the current mGroup
        // flags and key.
        setupActionBar(((AppCompatActivity) getActivity()).getSupportActionBar(),
                getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"),
                mGroup.getFlags(),
                mGroup.getKey(),
                getArguments().getString("ARGUMENT_DISPLAY_NAME"));

        // Reloads the cached group before deciding whether to refresh it.
        updateItems();
        updateIfNeeded();
    }

    @Override
    public void onUpdateItemSortEnd(RequestDispatcher loader, MediaObject itemGroup, String sortColumn,
                                    String sortOrder, int result) {
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");

        if (result != 0) {
            // Sort failures pass 0 as the third argument, while group-info and item errors pass 2.
            ErrorDialogs.showApiErrorDialog(this, result, 0, isNetwork());
        } else {
            // Set before the refresh so onGetItemGroupInfoEnd can report the sort.
            mRequestingUpdateWithSort = true;

            updateItems();

            getItemGroupInfo();
        }
    }

    @Override
    public void updateIfNeeded() {
        // A deleted group skips the request and calls the completion directly with result 0. That
        // still dismisses progress, reloads mGroup and updates the slidebar.
        if (!mGroup.isDeleted()) {
            getItemGroupInfo();
        } else {
            onGetItemGroupInfoEnd(RequestDispatcher.getInstance(), null, mGroup, 0);
        }
    }

    @Override
    public void updateItems() {
        // Replaces mGroup with a fresh cached copy looked up by its own flags and key.
        mGroup = DataCache.loadList(mGroup.getFlags(), mGroup.getKey());
    }

    @Override
    public void updateMarkers(int index, int flag) {
        // The window is index ± 100. For example, index 0 gives -100 to 100, which is clamped to 0
        // to 100.
        int[] hasGpsInfoIndexes =
                getHasGpsInfoItemIndexList(index - 100,
                        index + 100);
        if (hasGpsInfoIndexes == null) {
            mMapFragment.clearItems();
        } else {
            String[] ids = getItemIds(hasGpsInfoIndexes);
            LatLng[] positions = getHasGpsInfoLatLng(hasGpsInfoIndexes);
            float[] directions = getHasGpsInfoDirections(hasGpsInfoIndexes);
            mMapFragment.updateItems(hasGpsInfoIndexes, ids, positions, directions, flag);
            if (mShouldZoomToFirstGpsInfoItem) {
                // Zooms once per refresh, to the lowest-index GPS item in the window.
                mMapFragment.zoomTo(positions[0]);
                mShouldZoomToFirstGpsInfoItem = false;
            }
        }
    }

}
