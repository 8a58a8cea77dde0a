/*
 * Shows a sectioned grid of the media items in one group held in DataCache, loads pages of items
 * and thumbnails on demand through RequestDispatcher, and lets the user pick items in an action
 * mode and upload them to an album. A pull-to-refresh or a new sort order leads to
 * getItemGroupInfo. Its callback reloads mGroup from DataCache and then fixes the counts and
 * redraws the visible cells. The fragment shares mSelectedItems, mSelectedSections and
 * mAllItemsSelected with its adapter, and the click handlers follow each selection change by
 * refreshing the action mode buttons, the title and the visible cells. An upload runs in a fixed
 * order: album choice (request 13), an optional new-album name (request 17), checkUploadInfo with
 * the file sizes, and then onCheckUploadInfoEnd, which fills in the paths and starts the upload.
 */
package com.velviro.gadget.mypt.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.LocalItemDetailActivity;
import com.velviro.gadget.mypt.activity.LoginActivity;
import com.velviro.gadget.mypt.adapter.SectionedPhotoGridAdapter;
import com.velviro.gadget.mypt.adapter.SelectionLabelAdapter;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.RenameAlbumDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.SelectAlbumDialogFragment;
import com.velviro.gadget.mypt.view.DropDownListView;
import com.velviro.gadget.mypt.view.PullToRefreshView;
import com.velviro.gadget.mypt.view.SectionItemLayout;
import com.velviro.gadget.mypt.view.SectionListView;
import com.velviro.gadget.mypt.view.StoppableProgressBar;

import api.nis.RequestDispatcher;

import album.model.PhotoItem;

import holder.GridCellViewHolder;
import app.model2.AppSettings;
import app.model2.MediaItem;
import app.model2.MediaObject;
import app.model3.LocalMediaItem;
import app.util2.ActionModeStyler;
import app.util2.ErrorDialogs;
import app.util2.ScreenUtil;
import app.util2.SortHelper;
import app.util2.UploadServiceHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Acts as the listener for its own dialogs, its section list and its RequestDispatcher replies.
 * The request codes 6, 13 and 17 send the sort, album-choice and rename dialog results back to the
 * matching handler here.
 */
public class LocalGridFragment extends AbstractGridFragment
        implements MessageDialogFragment.OnDialogResultListener,
        ListDialogFragment.OnItemClickListener,
        RenameAlbumDialogFragment.OnRenameAlbumListener,
        SectionListView.ItemClickListener,
        RequestDispatcher.UpdateItemSortListener,
        RequestDispatcher.ItemGroupInfoListener,
        RequestDispatcher.ItemsListener,
        RequestDispatcher.ItemImageListener,
        RequestDispatcher.CheckUploadInfoListener,
        SelectAlbumDialogFragment.OnItemClickListener {

    /**
     * Built lazily in onCreateView and only when still null, so one adapter, together with the
     * selection sets it was given, outlives a recreated view. setItemCount and the selection
     * helpers use it without a null check, so they must run after onCreateView.
     */
    private SectionAdapter mAdapter;
    /**
     * Paths whose thumbnail request ended with result -3. getImageAsync checks this list so that a
     * path that failed this way is not requested again.
     */
    private ArrayList<String> brokenPaths = new ArrayList<>();

    /**
     * Packs all seven values into the fragment arguments. The parent and group type/id pairs are
     * read back later by getItemGroupInfo and by the detail screen intent built in onItemClick.
     */
    public static LocalGridFragment newInstance(
            int parentGroupType,
            String parentGroupId,
            int groupType,
            String groupId,
            int destinationType,
            String destinationId,
            String displayName
    ) {
        // The bundle is sized for exactly the seven entries put below.
        Bundle args = new Bundle(7);
        args.putInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", parentGroupType);
        args.putString("ARGUMENT_PARENT_ITEM_GROUP_ID", parentGroupId);
        args.putInt("ARGUMENT_ITEM_GROUP_TYPE", groupType);
        args.putString("ARGUMENT_ITEM_GROUP_ID", groupId);
        args.putInt("ARGUMENT_DESTINATION_ITEM_GROUP_TYPE", destinationType);
        args.putString("ARGUMENT_DESTINATION_ITEM_GROUP_ID", destinationId);
        args.putString("ARGUMENT_DISPLAY_NAME", displayName);

        LocalGridFragment fragment = new LocalGridFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Read from resources, so the column count can differ by device configuration. onCreateView
     * uses it both for the list and for the cell size.
     */
    public int getNumColumns() {
        return this.getResources().getInteger(R.integer.grid_num_columns);
    }

    /**
     * Cell size is this width divided by the column count. For example, 1080 px over 4 columns
     * gives 270 px cells.
     */
    public int getWidth() {
        return ScreenUtil.getScreenWidth();
    }

    /**
     * Clear the item counts and request the item group info again.
     */
    private void update() {
        // Clearing the counts first means that a later setItemCountIfNeeded sees null counts and
        // re-applies the group's width value whenever that value is nonzero.
        this.setItemsCount(null);
        this.getItemGroupInfo();
    }

    /**
     * Set items count.
     *
     * @param count items count
     */
    private void setItemCount(int count) {
        // Invalidating the options menu makes onCreateOptionsMenu check again whether there are
        // any items to show the gallery menu for.
        this.mAdapter.setItemCount(count);

        this.getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Set items count.
     *
     * @param counts items count
     */
    private void setItemsCount(int[] counts) {
        // Same as setItemCount, but replaces the whole per-section count array. update passes null
        // here to reset it.
        this.mAdapter.setItemsCount(counts);

        this.getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Set items count if needed.
     */
    private void setItemCountIfNeeded() {
        // check count
        if ((this.mAdapter.getItemsCount() == null && this.mGroup.getWidthValue() != 0)
                || (this.mAdapter.getItemsCount() != null && this.mAdapter.getItemsCount()[0] != this.mGroup.getWidthValue()))
            this.setItemCount(this.mGroup.getWidthValue());
    }

    /**
     * Get image asynchronously.
     *
     * @param item item
     */
    private void getImageAsync(MediaItem item) {
        // Paths recorded as broken by onGetItemImageEnd are skipped, with no request and no change
        // to the in-flight counter.
        if (brokenPaths.contains(((LocalMediaItem)
                item).getPath()))
            return;
        // At most 4 thumbnail requests are in flight. The counter goes down in onGetItemImageEnd
        // and is reset to 0 in onPause. With 4 pending, a fifth call returns without requesting
        // anything, and that item is only requested when the adapter asks for it again.
        if (this.mRequestingGetItemGroupImageCount < 4) {
            RequestDispatcher.getInstance().getItemImage(item, 1, this);

            this.mRequestingGetItemGroupImageCount++;
        }
    }

    /**
     * Get items.
     *
     * @param parent parent item group
     * @param index  index
     */
    private void getItems(MediaObject parent, int index) {
        // Only one page request at a time: -1 means idle, and onGetItemsEnd and onPause set it
        // back to -1.
        if (this.mRequestingGetItemIndex == -1) {
            // The index is rounded down to a 1200-item page boundary, and the page is requested
            // from mGroup rather than from the parent argument. For example, index 2500 becomes
            // 2500 / 1200 * 1200 = 2400, which fetches items 2400 to 3599.
            RequestDispatcher.getInstance().getItems(this.mGroup, index / 1200 * 1200, 1200, this);

            // Records the page start, which also marks a request as pending for the check above.
            this.mRequestingGetItemIndex = index / 1200 * 1200;
        }
    }

    /**
     * Get file size of a local item.
     *
     * @param index item index
     * @return file size, or null if it is over 2000000000 bytes
     */
    private Long getLocalItemFileSize(int index){
        // Returns the cached item's file length when it is at most 2,000,000,000 bytes, otherwise
        // null. A file of exactly 2,000,000,000 bytes still passes. The item is loaded from
        // DataCache once for the test and again for the value.
        return (DataCache.loadItemAt(this. mGroup, index).getFileLength() <= 2000000000L
                ? DataCache.loadItemAt(this. mGroup,index).getFileLength(): null);
    }

    /**
     * Get file sizes of selected items.
     *
     * @return file sizes, or null if any file is too large
     */
    private Long[] getSelectedFileSizeList(){
        // A null result stops checkUploadInfo, which then shows the over-2GB message instead of
        // sending a request.
        Long[] filesizeList = null;
        try {
            // With select-all on, mSelectedItems is empty, so every index from 0 up to the
            // adapter's total count is sized instead. The first oversized file ends the scan with
            // null.
            if (this.mAllItemsSelected) {
                filesizeList = new Long[this.mAdapter.getTotalItemCount()];

                for (int i = 0; i < this.mAdapter.getTotalItemCount(); i++) {
                    filesizeList[i] = this.getLocalItemFileSize(i);
                    if (filesizeList[i] == null)
                        return null;
                }
            } else {
                // Entries follow the HashSet iterator, not index order, so slot i is the i-th
                // element the set yields.
                final Iterator<Integer> iterator = this.mSelectedItems.iterator();
                filesizeList = new Long[this.mSelectedItems.size()];
                int i = 0;
                while (iterator.hasNext()) {
                    filesizeList[i] = this.getLocalItemFileSize(iterator.next());
                    if (filesizeList[i] == null)
                        return null;
                    i++;
                }
            }
        } catch (OutOfMemoryError e) {
            // After the toast, the method returns the array as far as it was filled. It returns
            // null when the array itself could not be allocated, and that null then counts as an
            // oversize failure.
            Toast.makeText(this.getActivity(), R.string.out_of_memory_upload_stop, Toast.LENGTH_SHORT).show();
        }
        return filesizeList;
    }
    /**
     * Get paths of selected items.
     *
     * @return paths of selected items
     */
    private String[] getSelectedPathList() {
        // Besides returning the paths, this fills mUploadInfo's file URIs, so mUploadInfo must
        // already exist. It is created in the request-13 album callback, and this method runs only
        // after a successful upload check.
        String[] pathList = null;
        if (this.mAllItemsSelected) {
            pathList = new String[this.mAdapter.getTotalItemCount()];
            String fileUris[] = new String[this.mAdapter.getTotalItemCount()];

            for (int i = 0; i < pathList.length; i++) {
                // With select-all on, each index is loaded twice from DataCache: once for the path
                // and once for the URI string.
                pathList[i] = ((LocalMediaItem) DataCache.loadItemAt(this.mGroup, i)).getPath();
                fileUris[i] = ((LocalMediaItem) DataCache.loadItemAt(this.mGroup, i)).getUri().toString();
            }
            mUploadInfo.setFileUris(fileUris);
        } else {
            // The path and the URI at the same slot always come from the same item, because both
            // are taken from one loaded item per step.
            final Iterator<Integer> iterator = this.mSelectedItems.iterator();
            pathList = new String[this.mSelectedItems.size()];
            String fileUris[] = new String[this.mSelectedItems.size()];
            int i = 0;
            while (iterator.hasNext()) {
                final LocalMediaItem item = (LocalMediaItem) DataCache.loadItemAt(this.mGroup, iterator.next());
                pathList[i] = item.getPath();
                fileUris[i] = item.getUri().toString();
                i++;
            }
            mUploadInfo.setFileUris(fileUris);
        }

        return pathList;
    }

    /**
     * Whether can select item.
     *
     * @return true if another item can be selected
     */
    private boolean canSelectItem() {
        // Allows up to 1000 selected items. At 999 one more can be added; at 1000 the click shows
        // the over-count dialog instead.
        return this.mSelectedItems.size() < 1000;
    }

    /**
     * Get item group.
     *
     * @param sectionIndex section index
     * @return item group
     */
    private MediaObject getItemGroup(int sectionIndex) {
        // DataCache.loadChildList indexed by section gives that section's own group, whose width
        // value is the section's item count.
        return this.mGroup != null ? DataCache.loadChildList(this.mGroup, sectionIndex) : null;
    }

    /**
     * Whether has read all items.
     *
     * @param sectionIndex section index
     * @param itemIndex    item index
     * @return true if has read all items
     */
    private boolean hasReadAllItems(int sectionIndex, int itemIndex) {
        // True only when DataCache holds every index from 0 to width - 1 of the section's group.
        // The item click handler uses it to ignore header taps on sections that are not fully
        // loaded yet.
        final MediaObject itemGroup = this.getItemGroup(sectionIndex);
        for (int i = 0; i < itemGroup.getWidthValue(); i++) {
            if (!DataCache.hasItemAt(itemGroup, i))
                return false;
        }
        return true;
    }

    /**
     * Whether can select section.
     *
     * @param sectionIndex section index
     * @param itemIndex    item index
     * @return true if can select section
     */
    private boolean canSelectSection(int sectionIndex, int itemIndex) {
        // Counts the selection size that would result from adding the whole section, without
        // counting the section's already selected items twice. For example, with 990 selected, 5
        // of them in a 20-item section: 990 - 5 + 20 = 1005, which is over 1000, so the result is
        // false.
        return this.mSelectedItems.size() - this.getSelectedItemCountInSection(sectionIndex, itemIndex) + this.mAdapter.getItemsCount()[sectionIndex] <= 1000;
    }

    /**
     * Whether contains all items in section.
     *
     * @param sectionIndex section index
     * @param itemIndex    item index
     * @return true if contains all items in section
     */
    private boolean containsAllItemsInSection(int sectionIndex, int itemIndex) {
        // itemIndex is the flat index of the section's first item, so the indices checked run from
        // itemIndex to itemIndex + n - 1. For n = 0 the result is true.
        final int n = this.mAdapter.getItemsCount()[sectionIndex];
        for (int i = 0; i < n; i++) {
            if (!this.mSelectedItems.contains(i + itemIndex))
                return false;
        }
        return true;
    }

    /**
     * Get item count of selected section.
     *
     * @param sectionIndex section index
     * @param itemIndex    item index
     * @return item count
     */
    private int getSelectedItemCountInSection(int sectionIndex, int itemIndex) {
        // Counts how many of the section's flat indices, itemIndex to itemIndex + n - 1, are in
        // mSelectedItems. canSelectSection uses this to avoid counting overlap twice.
        int count = 0;
        final int n = this.mAdapter.getItemsCount()[sectionIndex];
        for (int i = 0; i < n; i++) {
            if (this.mSelectedItems.contains(i + itemIndex))
                count++;
        }
        return count;
    }

    /**
     * Add all items in section.
     *
     * @param sectionIndex section index
     * @param itemIndex    item index
     */
    private void addAllItemsInSection(int sectionIndex, int itemIndex) {
        // Adds each flat index of the section. Indices already in the set stay single, because the
        // selection is a HashSet.
        final int n = this.mAdapter.getItemsCount()[sectionIndex];
        for (int i = 0; i < n; i++) {
            this.mSelectedItems.add(i + itemIndex);
        }
    }

    /**
     * Remove all items in section.
     *
     * @param sectionIndex section index
     * @param itemIndex    item index
     */
    private void removeAllItemsInSection(int sectionIndex, int itemIndex) {
        // Removes each flat index of the section, including items that were selected one by one
        // before.
        final int n = this.mAdapter.getItemsCount()[sectionIndex];
        for (int i = 0; i < n; i++) {
            this.mSelectedItems.remove(i + itemIndex);
        }
    }

    /**
     * Set action mode title.
     *
     * @param actionMode  action mode
     * @param count       selected item count
     * @param allSelected all selected
     */
    private void setActionModeTitle(ActionMode actionMode, int count, boolean allSelected) {
        // A custom DropDownListView is present only when startActionMode installed one, which
        // happens when mGroup.canMove(). Without it, the plain action mode title is used.
        if (actionMode.getCustomView() != null) {
            final DropDownListView view = (DropDownListView) actionMode.getCustomView();
            ((TextView) view.findViewById(R.id.action_bar_title)).setText(this.getString(R.string.items_selected, count));

            SelectionLabelAdapter adapter = (SelectionLabelAdapter) view.getAdapter();
            // The label adapter is created on the first call, using the action bar's themed
            // context, and reused afterwards.
            if (adapter == null) {
                adapter = new SelectionLabelAdapter(((AppCompatActivity) this.getActivity()).getSupportActionBar().getThemedContext(), android.R.layout.simple_list_item_1);
                view.setAdapter(adapter);
            }

            // The drop-down labels depend on the selected count, the adapter total and whether
            // select-all is on.
            adapter.updateSelectLabels(count, this.mAdapter.getTotalItemCount(), allSelected);
        } else {
            actionMode.setTitle(this.getString(R.string.items_selected, count));
        }
    }

    /**
     * Set action mode button.
     *
     * @param visible visible or not
     */
    private void setActionModeButton(boolean visible) {
        // Does nothing when no action mode is open. This happens when it is called before
        // startActionMode or after the mode was destroyed.
        if (this.mActionMode != null) {
            final Menu menu = this.mActionMode.getMenu();
            int tint_color = this.getResources().getColor(R.color.actionbar_icon_tint_selected);


            MenuItem item;
            // Chooses which menu entry to show or hide. mMode 1 uses add. A service group whose
            // flags equal 65562 uses download. A non-service group uses upload, tinted. Any other
            // service group also toggles share, download and add-to-album, and then uses delete.
            if (this.mMode == 1) {
                item = menu.findItem(R.id.action_add);
            } else if (MediaObject.isServiceFlag(this.mGroup.getFlags())
                    && this.mGroup.getFlags() == 65562) {
                item = menu.findItem(R.id.action_download);
            } else if (!MediaObject.isServiceFlag(this.mGroup.getFlags())) {
                item = menu.findItem(R.id.action_upload);
                item.getIcon().setColorFilter(tint_color, PorterDuff.Mode.SRC_IN);
            } else {
                menu.findItem(R.id.action_share).setVisible(visible);
                menu.findItem(R.id.action_download).setVisible(visible);
                menu.findItem(R.id.action_add_to_album).setVisible(visible);
                item = menu.findItem(R.id.action_delete);
            }
            item.setVisible(visible);

            // The bar tint follows the same visibility, so an empty selection shows the unselected
            // tint.
            this.changeActionBarColor(visible);
        }
    }

    /**
     * Change action bar color.
     *
     * @param item item selected or not
     */
    private void changeActionBarColor(boolean item) {
        // The same flag that shows or hides the action button chooses the selection tint applied
        // by ActionModeStyler.
        ActionModeStyler.applySelectionTint(this.getActivity(), item);
    }

    /**
     * Update items.
     */

    @Override
    public void updateItems() {
        // Replaces mGroup with the entry that DataCache holds under the same flags and key, so
        // reads after a group-info or sort reply see fresh data. Both reply handlers call this
        // before using mGroup.
        this.mGroup = DataCache.loadList(this.mGroup.getFlags(), this.mGroup.getKey());

    }

    /**
     * Get item group information.
     */
    private void getItemGroupInfo() {


        // Prevents overlapping group-info requests. The flag is cleared in onGetItemGroupInfoEnd
        // and in onPause.
        if (this.mRequestingUpdate) {
            return;
        }

        this.mRequestingUpdate = true;

        // Restarts the page scan in updateVisibleAllViews from the first page.
        this.mNextReadItemIndex = 0;

        // While the pull-to-refresh view is busy, no progress dialog is shown. The reply handler
        // dismisses this dialog by the same tag.
        if (!this.mPullToRefreshView.isBusy())
            ProgressDialogFragment.newInstance(this, 1).show(this.getParentFragmentManager(), "TAG_PROGRESS");

        // get item group info
        MediaObject parent = DataCache.loadList(
                this.getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                this.getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));

        // The parent group is looked up from the arguments stored by newInstance.
        RequestDispatcher.getInstance().getItemGroupInfo(parent, this.mGroup, this);


    }

    /**
     * Stop refreshing view.
     */
    private void stopRefreshing() {
        // Collapses the pull-to-refresh header. The reply handlers call this whenever they stop
        // without a further update.
        this.mPullToRefreshView.collapseRefreshView();
    }

    /**
     * Update item sort
     *
     * @param key   sort key
     * @param order sort order
     */
    private void updateItemSort(String key, String order) {
        // The progress dialog shown here is dismissed in onUpdateItemSortEnd.
        ProgressDialogFragment.newInstance(this, 1).show(this.getParentFragmentManager(), "TAG_PROGRESS");
        RequestDispatcher.getInstance().updateItemSort(this.mGroup, key, order, this);
    }

    /**
     * Check upload info.
     *
     * @param parent   destination item group
     * @param newAlbum true when uploading to a newly named album
     */
    private void checkUploadInfo(MediaObject parent, boolean newAlbum) {

        // The sizes are checked locally before any request is sent. parent is null and newAlbum is
        // true when the destination is the album just named in the rename dialog.
        Long[] filesizeList = this.getSelectedFileSizeList();
        if (filesizeList != null) {
            // Only a list without oversized files is sent. The progress dialog is dismissed in
            // onCheckUploadInfoEnd.
            ProgressDialogFragment.newInstance(this, 1).show(this.getParentFragmentManager(), "TAG_PROGRESS");

            RequestDispatcher.getInstance().checkUploadInfo(parent, newAlbum, filesizeList, this);
        } else {
            // A null size list is reported as over 2GB, including the case where the list could
            // not be allocated.
            final AutoDismissMessageDialogFragmentInfo autoDismissMessageDialogFragmentInfo = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_FILE_SIZE_OVER_2GB);
            AutoDismissMessageDialogFragment.newInstance(autoDismissMessageDialogFragmentInfo, this, 0).show(this.getParentFragmentManager(), null);
        }
    }

    /**
     * Set cache disabled.
     */
    private void setCacheDisabled() {
        AppSettings appSettings = DataCache.getAppSettings();
        // A cache limit of 0 is written back through DataCache, so the change takes effect in the
        // stored app settings.
        appSettings.setMaxCacheSize(0);
        DataCache.setAppSettings(appSettings);
    }

    /**
     * Show toast.
     *
     * @param res resource id
     */
    private void showToast(int res) {
        // Short toast used for the "sorted" notice after a sort completes.
        Toast.makeText(getActivity(), res, Toast.LENGTH_SHORT).show();
    }

    /**
     * Update visible all views.
     */
    private void updateVisibleAllViews() {
        // Rebinds each on-screen SectionItemLayout that holds an item by passing its existing
        // convert view back to the adapter. Layouts whose item position is -1, the headers, are
        // skipped.
        for (int i = 0; i < this.mListView.getChildCount(); i++) {
            if (this.mListView.getChildAt(i) instanceof SectionItemLayout) {
                final SectionItemLayout layout = (SectionItemLayout) this.mListView.getChildAt(i);
                final View convertView = layout.getConvertView();
                if (layout.getItemPosition() != -1)
                    this.mAdapter.getItemView(layout.getSectionPosition(), layout.getItemPosition(), layout.getTotalItemPosition(), convertView, layout);
            }
        }


        // Runs only when no page request is pending and the group's URL equals "UserOrder". It
        // steps forward in 1200-item pages from mNextReadItemIndex until it finds a page whose
        // first index is not cached. For example, with width 3000 and indices 0 and 1200 cached
        // but 2400 not, it requests the page starting at 2400.
        if (this.mRequestingGetItemIndex == -1 && this.mGroup.getUrl().equals("UserOrder")) {
            while (this.mNextReadItemIndex < this.mGroup.getWidthValue()) {
                // Only the page's first index is tested, on the basis that pages arrive whole from
                // getItems.
                if (!DataCache.hasItemAt(this.mGroup, this.mNextReadItemIndex)) {
                    this.getItems(this.mGroup, this.mNextReadItemIndex);
                    break;
                } else
                    this.mNextReadItemIndex += 1200;
            }

        }
    }

    /**
     * Opens the selection action mode and turns off pull-to-refresh while it is active.
     * onDestroyActionMode turns it back on for modes 0 and 3.
     */
    private void startActionMode() {
        this.mActionMode = ((AppCompatActivity) this.getActivity()).startSupportActionMode(new ActionMode.Callback() {
            @Override
            @SuppressLint("InflateParams")
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // Marks the fragment as being in action mode before the menu is built.
                LocalGridFragment.this.setInActionMode(true);

                actionMode.getMenuInflater().inflate(R.menu.gallery_cab, menu);

                // The select-all/unselect-all drop-down is installed only for groups that can
                // move. Without it, setActionModeTitle falls back to a plain title.
                if (LocalGridFragment.this.mGroup.canMove()) {
                    final DropDownListView view = (DropDownListView) LocalGridFragment.this.getActivity().getLayoutInflater().inflate(R.layout.grid_action_mode, null);

                    view.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT));
                    view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Row id 0 selects all. Any other row clears the selection, which also
                            // ends the action mode.
                            if (id == 0) {
                                LocalGridFragment.this.onSelectAllClick();
                            } else {
                                LocalGridFragment.this.onUnselectAllClick();
                            }
                        }
                    });

                    actionMode.setCustomView(view);

                }
                // Starts with the current selection count and the unselected bar tint. The action
                // buttons are shown by setActionModeButton once something is selected.
                LocalGridFragment.this.setActionModeTitle(actionMode, LocalGridFragment.this.mSelectedItems.size(), mAllItemsSelected);
                LocalGridFragment.this.changeActionBarColor(false);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode actionMode, MenuItem item) {
                boolean result = true;

                if (item.getItemId() == R.id.action_upload) {
                    // While a dialog tagged TAG_KEEP_ACTION_MODE is showing, further taps are
                    // ignored, so dialogs do not stack.
                    if (LocalGridFragment.this.getParentFragmentManager().findFragmentByTag("TAG_KEEP_ACTION_MODE") == null) {
                        final DialogFragment dialogFragment;
                        // With select-all on, the count is the adapter total, because
                        // mSelectedItems is empty then.
                        int selectedItemCount = LocalGridFragment.this.mAllItemsSelected ? LocalGridFragment.this.mAdapter.getTotalItemCount(): LocalGridFragment.this.mSelectedItems.size();
                        // Over 1000 items shows the limit error first. Otherwise, if the upload
                        // service has no free capacity, the reserve-count error is shown. Only
                        // when both checks pass does the album picker open with request code 13.
                        if ( selectedItemCount > 1000) {
                            final MessageDialogFragmentInfo messageDialogFragmentInfo = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_TO_UPLOAD_DOWNLOAD);
                            dialogFragment = MessageDialogFragment.newInstance(messageDialogFragmentInfo, LocalGridFragment.this, 0);
                        } else if (UploadServiceHelper.hasCapacity()) {
                            dialogFragment = SelectAlbumDialogFragment.newInstance(LocalGridFragment.this, 13, "uploaded_local_photos_mode", null);
                        } else {
                            final MessageDialogFragmentInfo messageDialogFragmentInfo = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_RESERVE_COUNT);
                            dialogFragment = MessageDialogFragment.newInstance(messageDialogFragmentInfo, LocalGridFragment.this, 0);
                        }

                        dialogFragment.show(LocalGridFragment.this.getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                    }
                } else {
                    // Returning false for any other item leaves it unhandled by this callback.
                    result = false;
                }
                return result;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                LocalGridFragment.this.setInActionMode(false);
                // Modes 0 and 3 reset all selection state and stay on this screen. Any other mode
                // ends the whole activity when the action mode closes.
                if (LocalGridFragment.this.mMode == 0 || LocalGridFragment.this.mMode == 3) {
                    LocalGridFragment.this.changeActionBarColor(false);
                    LocalGridFragment.this.mMode = 0;
                    LocalGridFragment.this.mSelectedSections.clear();
                    LocalGridFragment.this.mSelectedItems.clear();

                    // changeAllItemSelected is called only while mAllItemsSelected is true, before
                    // the flag is cleared, as in the other places that leave select-all.
                    if (LocalGridFragment.this.mAllItemsSelected) {
                        LocalGridFragment.this.mAdapter.changeAllItemSelected();
                    }

                    LocalGridFragment.this.mAllItemsSelected = false;
                    LocalGridFragment.this.mAdapter.notifyDataSetChanged();
                    // The pending upload request is dropped together with the selection, so a new
                    // upload must start again from album choice.
                    LocalGridFragment.this.mUploadInfo = null;
                    LocalGridFragment.this.mActionMode = null;

                    LocalGridFragment.this.mPullToRefreshView.setRefreshEnabled(true);
                } else {
                    LocalGridFragment.this.getActivity().finish();
                }
            }
        });

        // Runs after the action mode is requested, so pulling cannot start a refresh during
        // selection.
        this.mPullToRefreshView.setRefreshEnabled(false);
    }

    /**
     * Select-all is tracked by the flag alone: both sets are emptied, the button is shown only if
     * there are items, and the title shows the adapter total.
     */
    private void onSelectAllClick() {
        this.mSelectedSections.clear();
        this.mSelectedItems.clear();
        this.mAllItemsSelected = true;
        this.mAdapter.changeAllItemSelected();
        this.setActionModeButton(this.mAdapter.getTotalItemCount() > 0);
        this.setActionModeTitle(this.mActionMode, this.mAdapter.getTotalItemCount(), this.mAllItemsSelected);
        this.updateVisibleAllViews();
    }

    /**
     * Clears everything and then finishes the action mode. That finish calls onDestroyActionMode,
     * which in modes 0 and 3 resets the state again and re-enables refresh.
     */
    private void onUnselectAllClick() {
        this.mSelectedSections.clear();
        this.mSelectedItems.clear();
        if (this.mAllItemsSelected) {
            this.mAdapter.changeAllItemSelected();
        }
        this.mAllItemsSelected = false;
        this.setActionModeButton(false);
        this.mActionMode.finish();
        this.mAdapter.notifyDataSetChanged();
    }


    /* --- Listeners --- */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the current page rebuilds the menu. After clearing it, the gallery menu is added
        // only when the adapter exists and has at least one item.
        if (this.isCurrentPage()) {
            menu.clear();
            if (mAdapter != null && this.mAdapter.getTotalItemCount() > 0) // show the menu only when there are items
                inflater.inflate(R.menu.gallery_all_photo, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout must contain the list, the progress bar, the pull-to-refresh container and
        // its refresh view, all of which are looked up below.
        final View view = inflater.inflate(R.layout.fragment_grid_list, container, false);

        // init section list view
        this.mListView = view.findViewById(R.id.listView);
        this.mListView.setNumColumns(this.getNumColumns());
        this.mListView.setOnItemClickListener(this);
        // The adapter shares the fragment's own selection sets, so changes made in the click
        // handlers show up when cells are rebound.
        if (this.mAdapter == null) {
            this.mAdapter = new SectionAdapter(inflater, this.mGroup, ScreenUtil.isTablet(), mAllItemsSelected, this.mSelectedSections, this.mSelectedItems);
        }
        // Recomputed on every view creation, so the cell size follows the current width and column
        // count.
        this.mAdapter.setCellSize(this.getWidth() / this.getNumColumns());
        this.mListView.setAdapter(this.mAdapter);
        this.mListView.setSortBy(SortHelper.getFileSortKey(this.mGroup));
        this.setSectionListView(this.mListView);

        final StoppableProgressBar progressBar = view.findViewById(R.id.progress);

        // set pull to refresh
        this.mPullToRefreshView = view.findViewById(R.id.pull_to_refresh);
        this.mPullToRefreshView.setRefreshView(view.findViewById(R.id.refresh));
        this.mPullToRefreshView.setContentView(this.mListView);
        // Refresh starts enabled only when no action mode is open.
        this.mPullToRefreshView.setRefreshEnabled(this.mActionMode == null);
        this.mPullToRefreshView.setListener(new PullToRefreshView.RefreshListener() {
            @Override
            public void onStartRefreshing(PullToRefreshView view) {
                // Pulls that arrive while the fragment is not resumed do nothing.
                if (!LocalGridFragment.this.isResumed())
                    return;

                progressBar.useOriginalInterpolator();
                LocalGridFragment.this.update();
            }

            @Override
            public void onStopRefreshing(PullToRefreshView view) {
                progressBar.useProgressInterpolator();
            }
        });

        // After a view is recreated with a surviving selection, the action mode is reopened and
        // its buttons, title and cells are restored. With select-all on, the title uses the
        // group's width value.
        if ((this.mAllItemsSelected || this.mSelectedItems.size() > 0) && this.mActionMode == null) {
            this.startActionMode();
            this.setActionModeButton(this.mAllItemsSelected || this.mSelectedItems.size() > 0);
            this.setActionModeTitle(this.mActionMode, this.mAllItemsSelected ? this.mGroup.getWidthValue() : this.mSelectedItems.size(), this.mAllItemsSelected);
            this.updateVisibleAllViews();
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu taps reach every fragment, so a page that is not visible hands the tap straight to
        // the superclass.
        if (!this.getUserVisibleHint())
            return super.onOptionsItemSelected(item);

        boolean result = true;

        // If a login is needed, LoginActivity is started with mode 3 and no action mode is opened.
        if (item.getItemId() == R.id.action_select_upload) {
            if (FragmentUtil.shouldLogin())
                this.startActivity(new Intent(this.getActivity(), LoginActivity.class).putExtra("EXTRA_MODE", 3));
            else
                this.startActionMode();

        } else if (item.getItemId() == R.id.action_sort) {
            // The sort dialog uses request code 6. Its choice comes back in onItemClick for
            // ListDialogFragment.
            final ListDialogFragmentInfo listDialogFragmentInfo = new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.SORT, SortHelper.getFileSortArray(this.mGroup), SortHelper.getFileSortCheckedPosition(this.mGroup));
            ListDialogFragment.newInstance(listDialogFragmentInfo, this, 6).show(this.getParentFragmentManager(), null);

        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();



        // Modes 1 and 3 open the action mode as soon as the fragment resumes, unless it is already
        // open.
        if ((this.mMode == 1
                || this.mMode == 3)
                && this.mActionMode == null) {
            this.startActionMode();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Once this fragment stops listening, replies to pending requests no longer reach it. The
        // in-flight flags and counters are therefore reset so the next resume can issue requests
        // again.
        if (!this.isDetached()) {
            RequestDispatcher.getInstance().removeListener(this);

            FragmentUtil.dismissDialogFragment(this.getParentFragmentManager(), "TAG_PROGRESS");

            this.mRequestingUpdate = false;
            this.mRequestingUpdateWithSort = false;
            this.mRequestingUpdateSection = false;
            this.mRequestingGetItemIndex = -1;
            this.mRequestingGetItemGroupImageCount = 0;
        }
    }

    @Override
    public void onDialogResult(MessageDialogFragment messageDialogFragment, int requestCode, int which, Bundle argument) {
        // Only button 0 acts: request 2 logs out and request 3 sets the cache limit to zero.
        if (which == 0) {
            if (requestCode == 2) {
                FragmentUtil.logout(this.getActivity());
            } else if (requestCode == 3) {
                this.setCacheDisabled();
            }
        }
    }

    @Override
    public void onItemClick(ListDialogFragment listDialogFragment, int requestCode, int which, Bundle argument) {
        // The dialog's checked position is turned into a sort key name and an order name for this
        // group.
        if (requestCode == 6)
            this.updateItemSort(SortHelper.getFileSortKeyName(this.mGroup, which), SortHelper.getFileSortOrderName(mGroup, which));

    }

    @Override
    public void onItemClick(SectionListView listView, View view, int sectionIndex, int itemIndex, int listItemIndex, long id) {
        // In action mode a click toggles selection. Otherwise a click on an item opens the detail
        // screen.
        if (this.mActionMode != null) {
            // itemIndex is -1 for a header, and listItemIndex is then the flat index of the
            // section's first item.
            if (itemIndex == -1) {// click the section
                // A section that would fit under the limit but is not fully loaded yet is ignored.
                // A section that would not fit still falls through to the over-count dialog below.
                if (this.canSelectSection(sectionIndex, listItemIndex) && !this.hasReadAllItems(sectionIndex, listItemIndex)) {
                    return;
                }

                if (this.mSelectedSections.contains(sectionIndex)) {
                    this.mSelectedSections.remove(sectionIndex);
                    this.removeAllItemsInSection(sectionIndex, listItemIndex);
                } else {
                    if (!this.canSelectSection(sectionIndex, listItemIndex)) {
                        final MessageDialogFragmentInfo messageDialogFragmentInfo = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_TO_SELECT);
                        MessageDialogFragment.newInstance(messageDialogFragmentInfo, this, 0).show(this.getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                        return;
                    } else {
                        this.mSelectedSections.add(sectionIndex);
                        this.addAllItemsInSection(sectionIndex, listItemIndex);
                    }
                }
            } else { // click the item
                // Items not yet loaded into DataCache cannot be selected.
                if (!DataCache.hasItemAt(this.mGroup, listItemIndex))
                    return;


                // Deselecting an item also clears its section's mark, because that section is no
                // longer fully selected.
                if (this.mSelectedItems.contains(listItemIndex)) {
                    this.mSelectedItems.remove(listItemIndex);
                    if (this.mSelectedSections.contains(sectionIndex)) {
                        this.mSelectedSections.remove(sectionIndex);
                    }
                } else {
                    if (!this.canSelectItem()) {
                        final MessageDialogFragmentInfo messageDialogFragmentInfo = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_TO_SELECT);
                        MessageDialogFragment.newInstance(messageDialogFragmentInfo, this, 0).show(this.getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                        return;
                    } else {
                        this.mSelectedItems.add(listItemIndex);
                        // listItemIndex - itemIndex is the section's first flat index. For
                        // example, a click on item 3 at flat index 43 checks the section starting
                        // at 40.
                        if (this.containsAllItemsInSection(sectionIndex, listItemIndex - itemIndex)) {
                            this.mSelectedSections.add(sectionIndex);
                        }
                    }
                }
            }
            // Any click leaves select-all mode. Because select-all left the sets empty, the
            // clicked item becomes the only explicit selection.
            if (this.mAllItemsSelected)
                this.mAdapter.changeAllItemSelected();
            this.mAllItemsSelected = false;

            this.setActionModeButton(this.mSelectedItems.size() > 0);
            this.setActionModeTitle(this.mActionMode, this.mSelectedItems.size(), mAllItemsSelected);
            this.updateVisibleAllViews();
        } else {
            // Outside action mode, header clicks do nothing.
            if (itemIndex != -1) {
                final Intent intent = new Intent(this.getActivity(), LocalItemDetailActivity.class);
                intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", this.getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"));
                intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", this.getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));
                intent.putExtra("EXTRA_ITEM_GROUP_TYPE", this.getArguments().getInt("ARGUMENT_ITEM_GROUP_TYPE"));
                intent.putExtra("EXTRA_ITEM_GROUP_ID", this.getArguments().getString("ARGUMENT_ITEM_GROUP_ID"));
                // The detail screen gets the flat index across all sections, not the index inside
                // the section.
                intent.putExtra("EXTRA_ITEM_INDEX", listItemIndex);

                this.startActivity(intent);

            }
        }
    }

    @Override
    public void onItemClick(int requestCode, boolean createNew, int destinationGroupType, String destinationGroupId, String destinationGroupName, boolean overwrite) {
        // Each album choice starts a new upload request. Allowing duplicates is the opposite of
        // the overwrite choice.
        if (requestCode == 13) {
            this.mUploadInfo = new UploadServiceHelper.FileUploadRequest();

            // Set upload data
            this.mUploadInfo.setDuplicate(!overwrite);
            // Creating a new album first asks for a name with request code 17, and onRenameAlbum
            // then runs the upload check.
            if (createNew)
                RenameAlbumDialogFragment.newInstance(this, 17).show(this.getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
            else {
                this.mUploadInfo.setGroupAndAlbum( destinationGroupType, destinationGroupId,  destinationGroupName);
                // The chosen destination group is loaded from DataCache and passed as the upload
                // check's parent.
                this.checkUploadInfo(DataCache.loadList(destinationGroupType, destinationGroupId), false);
            }
        }
    }

    @Override
    public void onRenameAlbum(final RenameAlbumDialogFragment renameAlbumDialogFragment, int requestCode, final int groupType, final String groupId, final String name, Bundle argument) {

        if (requestCode == 17) {
            // mUploadInfo was created in the request-13 handler before this dialog opened. The
            // check runs with no parent and the new-album flag set.
            this.mUploadInfo.setGroupAndAlbum(groupType, groupId, name);
            // Validate upload
            this.checkUploadInfo(null, true);
        }
    }

    @Override
    public void updateIfNeeded() {
        // A group that is not deleted triggers a full info request. A deleted one only stops the
        // refresh, fixes the counts and redraws the visible cells.
        if (!this.mGroup.isDeleted()) {
            this.update();
        } else {
            this.stopRefreshing();
            this.setItemCountIfNeeded();
            this.updateVisibleAllViews();
        }

    }

    /* --- Receivers -> Listeners --- */

    @Override
    public void onUpdateItemSortEnd(RequestDispatcher requestDispatcher, MediaObject group, String key, String order, int result) {
        // On success the sort flag is set so the next info reply shows the "sorted" toast. The
        // group is then reloaded and re-requested, and the list takes the new sort key.
        FragmentUtil.dismissDialogFragment(this.getParentFragmentManager(), "TAG_PROGRESS");

        if (result == 0) {
            this.mRequestingUpdateWithSort = true;

            this.updateItems();
            this.update();

            this.mListView.setSortBy(SortHelper.getFileSortKey(this.mGroup));
        } else {
            ErrorDialogs.showApiErrorDialog(this, result, 0, false);
        }
    }

    @Override
    public void onGetItemGroupInfoEnd(RequestDispatcher requestDispatcher, MediaObject parent, MediaObject group, int result) {


        // The progress dialog and the in-flight flag are cleared whatever the result, so a failure
        // never blocks later requests.
        FragmentUtil.dismissDialogFragment(this.getParentFragmentManager(), "TAG_PROGRESS");
        this.mRequestingUpdate = false;

        this.updateItems();


        if (result == 0) {
            if (this.mRequestingUpdateWithSort)
                this.showToast(R.string.sorted);

            this.updateIfNeeded();
        } else if (result == 16 || result == 108) {
            this.stopRefreshing();
            ErrorDialogs.showApiErrorDialog(this, result, 2, false);
        } else {
            // Other failures still stop the refresh and bring the counts in line with the group's
            // width value.
            this.stopRefreshing();
            this.setItemCountIfNeeded();
        }

        // Cleared on every reply, so the "sorted" toast appears at most once per sort.
        this.mRequestingUpdateWithSort = false;

    }

    @Override
    public void onGetItemsEnd(RequestDispatcher requestDispatcher, MediaObject group, int index, int numOfGetItems, int result) {


        // The page slot is freed first, so updateVisibleAllViews below can request the next
        // missing page.
        this.mRequestingGetItemIndex = -1;

        // Results 16 and 108 also dismiss any progress dialog and show an API error dialog.
        if (result == 16 || result == 108) {
            FragmentUtil.dismissDialogFragment(this.getParentFragmentManager(), "TAG_PROGRESS");
            ErrorDialogs.showApiErrorDialog(this, result, 0, false);
        } else if (result != -2 && result != -9) {
            this.mAdapter.notifyDataSetChanged();
            this.mAdapter.notifyDataSetInvalidated();

            this.updateVisibleAllViews();
        }
    }

    @Override
    public void onGetItemImageEnd(RequestDispatcher requestDispatcher, MediaItem item, int size, int result, BitmapDrawable image) {
        // Frees one of the 4 in-flight thumbnail slots whatever the result.
        this.mRequestingGetItemGroupImageCount--;
        // Result -3 clears the whole DataCache and records the path, so getImageAsync never
        // requests it again.
        if (result == -3) {
            DataCache.clearCache();
            brokenPaths.add(((LocalMediaItem) item).getPath());
        }
        // Results -2 and -9 return before any cell is touched.
        if (result == -2
                || result == -9)
            return;
        // Looks for the visible cell whose holder shows this item and stops at the first match.
        // Result -7 only marks that cell as loading; any other result sets the returned image.
        for (int j = 0; j < this.mListView.getChildCount(); j++) {
            if (this.mListView.getChildAt(j) instanceof SectionItemLayout) {
                final SectionItemLayout layout = (SectionItemLayout) this.mListView.getChildAt(j);
                if (layout.getItemPosition() != -1) {
                    final GridCellViewHolder holder = (GridCellViewHolder) layout.getConvertView().getTag();
                    if (holder.mediaItem != null && holder.mediaItem.equals(item)) {
                        if (result == -7)
                            holder.loading = true;
                        else
                            holder.setImage(image, ScreenUtil.isTablet());
                        break;
                    }
                }
            }
        }
        // Redraws visible cells afterwards, which may also start the next page request.
        this.updateVisibleAllViews();
    }

    @Override
    public void onCheckUploadInfoEnd(RequestDispatcher dispatcher, MediaObject destinationGroup, boolean newAlbum, final Long[] fileSizeList, int result) {
        // The progress dialog shown by checkUploadInfo is dismissed whatever the result.
        FragmentUtil.dismissDialogFragment(this.getParentFragmentManager(), "TAG_PROGRESS");

        // -10 reports the album item limit, 0 starts the upload, and any other value shows an API
        // error.
        if (result == -10) {
            final MessageDialogFragmentInfo messageDialogFragmentInfo = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_IN_ALBUM);
            MessageDialogFragment.newInstance(messageDialogFragmentInfo, this,0).show(this.getParentFragmentManager(), null);
        } else if (result == 0) {
            // The paths, together with the URIs set inside getSelectedPathList, are taken from the
            // selection as it is now, just before the upload starts and the action mode is closed.
            this.mUploadInfo.setFilePaths(this.getSelectedPathList());
            UploadServiceHelper.startFileUpload(this.mUploadInfo);
            this.finishActionMode();
        } else {
            ErrorDialogs.showApiErrorDialog(this, result, 0, false);
        }
    }

    /* --- Adapter --- */
    public class SectionAdapter extends SectionedPhotoGridAdapter {

        /**
         * The selection sets are passed by reference, so the adapter sees every change the
         * fragment makes to them.
         */
        public SectionAdapter(LayoutInflater layoutInflater, MediaObject group, boolean isTablet, boolean selected, HashSet<Integer> selectedSections, HashSet<Integer> selectedItems) {
            super(layoutInflater, group, isTablet, selected, selectedSections, selectedItems);
        }

        @Override
        public void getItemInfo(String key) {

        }

        @Override
        public void getItems(Integer sectionIndex, int itemIndex) {
            // Page requests from the adapter go through the fragment's single-request guard, with
            // the section index ignored.
            LocalGridFragment.this.getItems(LocalGridFragment.this.mGroup, itemIndex);
        }

        @Override
        public void getImageAsync(int itemIndex) {
            // Loads the item at the flat index from DataCache and applies the broken-path check
            // and the 4-request cap.
            final MediaItem item = DataCache.loadItemAt(LocalGridFragment.this.mGroup, itemIndex);

            LocalGridFragment.this.getImageAsync(item);
        }

        @Override
        public void getImageAsync(PhotoItem item) {

        }

        public LocalMediaItem getLocalItem(int itemIndex) {
            // Casts the cached entry, so every item in this group is assumed to be a
            // LocalMediaItem.
            return (LocalMediaItem) DataCache.loadItemAt(LocalGridFragment.this.mGroup, itemIndex);
        }
    }

}
