/*
 * Shows one item group as a grid of thumbnails with three modes, normal, select and share, and
 * routes each toolbar action to a dialog or a child activity. onResume re-reads the group from
 * ItemRepository. It then either calls reload(), which asks ImageLoader to update the group and
 * gets an answer in onItemGroupUpdated, or calls loadVisibleThumbnails(). That method binds the
 * visible cells and requests the next unloaded block of 1200 items. Each ImageLoader callback
 * frees its slot (pendingLoadStart or a loadingItems entry) and calls loadVisibleThumbnails()
 * again, so blocks and thumbnails load as a chain with one block and at most four thumbnails in
 * flight. mode, selectedIndexes and shareTarget change together through resetToNormalMode,
 * enterSelectMode and enterShareMode, and are saved and replayed across recreation.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.velviro.gadget.mypt.R;

import app.util2.ShareTargets;
import com.velviro.gadget.mypt.activity.view.AlbumGridBottomView;
import com.velviro.gadget.mypt.activity.view.AlbumGridTopView;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.loader.ItemGroupLoadListener;
import com.velviro.gadget.mypt.loader.DeleteListener;
import com.velviro.gadget.mypt.loader.ImageListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.loader.ItemGroupChangeListener;
import com.velviro.gadget.mypt.loader.SortListener;
import com.velviro.gadget.mypt.loader.ItemOrderListener;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.support.AccountListener;
import com.velviro.gadget.mypt.support.SessionManager;
import app.util2.CacheStore;
import app.util2.DateUtil;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;
import com.velviro.gadget.mypt.view.FastScrollGuideListener;
import com.velviro.gadget.mypt.view.FastScrollGuideView;
import com.velviro.gadget.mypt.view.ItemTransitionHelper;
import com.velviro.gadget.mypt.view.TransitionListener;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serves as its own listener for grid taps, session changes, fast-scroll guide events, drag
 * transitions and every ImageLoader result. It passes itself to each loader call and to
 * SessionManager in onResume, and removes itself from both in onPause.
 */
public class AlbumGridActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AccountListener, SortListener, ItemOrderListener, ItemGroupChangeListener, ImageListener, DeleteListener, ItemGroupLoadListener, FastScrollGuideListener, TransitionListener {

    /**
     * Replaced, not mutated, in onResume and onItemGroupUpdated by a fresh lookup on the same type
     * and id, so other code should not keep an older reference.
     */
    ItemGroup itemGroup;
    AlbumGridTopView topView;
    AlbumGridBottomView bottomView;
    GridView gridView;
    FastScrollGuideView fastScrollGuideView;
    GridAdapter adapter;
    /**
     * Null unless the group is reorderable; every use checks for null first.
     */
    ItemTransitionHelper dragHandler;
    /**
     * Holds one of the Mode constants. It decides what a grid tap does and whether Back leaves the
     * screen or returns to normal mode.
     */
    int mode;
    /**
     * Raw list of Integer grid positions in the order they were tapped, capped at 100 by the
     * toggle methods. It is cleared on every mode change and saved in onSaveInstanceState.
     */
    ArrayList selectedIndexes;
    /**
     * The app chosen in the share dialog. It is null outside share mode and may also be null
     * inside it, in which case openShareActivity sends empty strings.
     */
    ResolveInfo shareTarget;
    boolean needsRefresh;
    /**
     * Start index of the block load in flight, or -1 when none. requestPage only issues a request
     * while this is -1, so at most one block is loading.
     */
    int pendingLoadStart;
    /**
     * Four slots for items whose thumbnails are loading, with null marking a free slot; this caps
     * concurrent thumbnail requests at four.
     */
    Item[] loadingItems;
    /**
     * Number of 1200-item blocks, counted from block 0, that have been requested or found already
     * loaded. reload resets it to 0; onPause leaves it unchanged.
     */
    int loadedBlockCount;
    /**
     * Set when a child activity is launched and cleared in onResume and onActivityResult, so
     * repeated taps cannot launch a second child.
     */
    boolean activityStarting;
    /**
     * Posted to gridView from onFastScrollShown and removed in onDestroy, so it cannot run after
     * the grid is released.
     */
    Runnable scrollToEndTask = new ScrollToEndTask(this);

    //////////////////////////////////////////////////////////////
    // Button handlers
    //////////////////////////////////////////////////////////////

    public void onBackButtonClick(View view) {
        finish();
        // overridePendingTransition must follow finish() directly for the closing animation to
        // apply; onBackPressed uses the same pair.
        overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
    }

    public void onUpdateButtonClick(View view) {
        // The maintenance check comes before the login check here and in every other guarded
        // action, so its dialog wins when both apply.
        if (ItemRepository.getAccountState().isUnderMaintenance()) {
            DialogHelper.showDialog(321, this);
            return;
        }
        if (!SessionManager.isLoggedIn()) {
            DialogHelper.showDialog(304, this);
            return;
        }

        // For a cached group the cache-delete confirmation comes first. Action type 1 tells
        // GridCacheDeleteConfirmListener, built in onCreateDialog, to continue with an update; the
        // sort and delete buttons pass 2 and 3.
        if (itemGroup.isCached()) {
            Bundle args = new Bundle(1);
            args.putInt("DIALOG_ARG_ACTION_TYPE_AFTER_CONFIRM_DELETE_ALBUM_CACHE", 1);
            DialogHelper.showDialog(211, args, this);
        } else {
            reload();
        }
    }

    public void onSortButtonClick(View view) {
        if (ItemRepository.getAccountState().isUnderMaintenance()) {
            DialogHelper.showDialog(321, this);
            return;
        }
        if (!SessionManager.isLoggedIn()) {
            DialogHelper.showDialog(304, this);
            return;
        }

        // Action type 2 makes the confirmation continue with the sort screen.
        if (itemGroup.isCached()) {
            Bundle args = new Bundle(1);
            args.putInt("DIALOG_ARG_ACTION_TYPE_AFTER_CONFIRM_DELETE_ALBUM_CACHE", 2);
            DialogHelper.showDialog(211, args, this);
        } else {
            openSortActivity();
        }
    }

    public void onBookButtonClick(View view) {
        // The book and map screens get both the parent group and this group so they can look up
        // the same data. This screen finishes and the zero transition replaces it without
        // animation.
        Intent mapIntent = new Intent(this, AlbumBookActivity.class);
        mapIntent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 0));
        mapIntent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID"));
        mapIntent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType());
        mapIntent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId());
        // The page id is derived from this screen's own page id, which is -1 when the extra is
        // missing.
        mapIntent.putExtra("EXTRA_PAGE_ID", Analytics.toBookPageId(getIntent().getIntExtra("EXTRA_PAGE_ID", -1)));
        startActivity(mapIntent);
        finish();
        overridePendingTransition(0, 0);
    }

    public void onMapButtonClick(View view) {
        Intent mapIntent = new Intent(this, AlbumMapActivity.class);
        mapIntent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 0));
        mapIntent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID"));
        mapIntent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType());
        mapIntent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId());
        mapIntent.putExtra("EXTRA_PAGE_ID", Analytics.toMapPageId(getIntent().getIntExtra("EXTRA_PAGE_ID", -1)));
        startActivity(mapIntent);
        finish();
        overridePendingTransition(0, 0);
    }

    public void onActionButtonClick(View view) {
        enterSelectMode();
    }

    public void onActionCancelButtonClick(View view) {
        resetToNormalMode();
    }

    public void onDeleteButtonClick(View view) {
        // A cached group again goes through the cache confirmation, with action type 3. Otherwise
        // albums get dialog 109, handled by AlbumItemDeleteChoiceListener, and other groups get
        // 108, handled by DeleteItemsDialogListener.
        if (itemGroup.isCached()) {
            Bundle args = new Bundle(1);
            args.putInt("DIALOG_ARG_ACTION_TYPE_AFTER_CONFIRM_DELETE_ALBUM_CACHE", 3);
            DialogHelper.showDialog(211, args, this);
        } else {
            DialogHelper.showDialog(itemGroup.isAlbum() ? 109 : 108, this);
        }
    }

    public void onMoveButtonClick(View view) {
        openSelectAlbumActivity();
    }

    public void onShareButtonClick(View view) {
        // Dialog 150 lists the apps from ShareTargets, and its listener receives that same list.
        DialogHelper.showDialog(150, this);
    }

    public void onShareCancelButtonClick(View view) {
        resetToNormalMode();
    }

    public void onShareOkButtonClick(View view) {
        // Groups that need it get confirmation dialog 245, handled by HiddenGroupShareListener,
        // before the share screen opens.
        if (itemGroup.requiresShareConfirmation()) {
            DialogHelper.showDialog(245, this);
        } else {
            openShareActivity();
        }
    }

    public void onDownloadButtonClick(View view) {
        if (CacheStore.isPublicStorageReady()) {
            // The longest side among the selected items picks one of four size dialogs. For items
            // of 800x600 and 300x200, longestSide is 800, which falls in the 641–1024 range and
            // gives dialog 103. An empty selection leaves 0 and gives 105.
            int longestSide = 0;

            for (Object index : selectedIndexes) {
                Item item = getItem((Integer) index);
                longestSide = Math.max(longestSide, Math.max(item.getWidth(), item.getHeight()));
                // Once any side exceeds 1024 the largest bracket is certain, so the scan stops
                // early.
                if (longestSide > 1024) break;
            }
            if (longestSide <= 320) {
                DialogHelper.showDialog(105, this);
            } else if (longestSide <= 640) {
                DialogHelper.showDialog(104, this);
            } else if (longestSide <= 1024) {
                DialogHelper.showDialog(103, this);
            } else {
                DialogHelper.showDialog(102, this);
            }
        } else {
            // When public storage is not ready, dialog 203 is shown and no size is chosen.
            DialogHelper.showDialog(203, this);
        }
    }

    //////////////////////////////////////////////////////////////
    // OnItemClickListener
    //////////////////////////////////////////////////////////////

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Any tap hides the fast-scroll guide, whatever the mode.
        fastScrollGuideView.hide();

        switch (mode) {
            case Mode.NORMAL:
                openItem(position);
                break;
            case Mode.SELECT:
                toggleSelection(position);
                break;
            case Mode.SHARE:
                toggleShareSelection(position);
                break;
        }
    }

    //////////////////////////////////////////////////////////////
    // OnItemLongClickListener
    //////////////////////////////////////////////////////////////

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        // Returning true consumes the long press, so it does not also fire as a tap; no other
        // action is taken.
        return true;
    }

    //////////////////////////////////////////////////////////////
    // AccountListener
    //////////////////////////////////////////////////////////////

    @Override
    public void onDataChanged(boolean succeeded) {
        // A failed data change is ignored. On success an unloaded group is fully reloaded, and a
        // loaded group just rebinds its visible cells and continues loading.
        if (succeeded) {
            if (!itemGroup.isLoaded()) {
                reload();
            } else {
                loadVisibleThumbnails();
            }
        }
    }

    //////////////////////////////////////////////////////////////
    // Loader callbacks
    //////////////////////////////////////////////////////////////

    @Override
    public void onImageLoaded(ImageLoader loader, Item item, int imageType, int resultCode, BitmapDrawable drawable) {
        // Frees the slot holding this item, matched with equals, so requestThumbnailLoad can reuse
        // it.
        for (int i = 0; i < loadingItems.length; i++) {
            if (item.equals(loadingItems[i])) {
                loadingItems[i] = null;
                break;
            }
        }

        // For result -3 the repository cache is cleared before the grid is rebound below.
        if (resultCode == -3) {
            ItemRepository.clearCache();
        }

        // For results -2 and -9, the grid is not rebound and no further loads start.
        // onItemsDeleted maps these same codes to the login and blocked dialogs.
        if (resultCode != -2 && resultCode != -9) {
            int firstVisible = gridView.getFirstVisiblePosition();
            int lastVisible = gridView.getLastVisiblePosition();

            // Only the cell currently showing this item is rebound. If it has scrolled out of
            // view, nothing is redrawn here.
            for (int i = firstVisible; i <= lastVisible; i++) {
                // The child index is relative to the first visible position, and each child is
                // expected to carry a ItemViewHolder tag.
                View view = gridView.getChildAt(i - firstVisible);
                ItemViewHolder holder = (ItemViewHolder) view.getTag();
                if (item.equals(holder.item)) {
                    adapter.bindView(i, view, drawable);
                    // If the loaded item sits under the cell being dragged, the drag handler gets
                    // that cell's image view so the dragged image shows the new thumbnail.
                    if (drawable != null && dragHandler != null && dragHandler.getFromPosition() == i) {
                        dragHandler.setImageView(holder.imageView);
                    }
                    break;
                }
            }

            // Calling this again fills the freed slot with the next missing visible thumbnail and
            // continues block loading.
            loadVisibleThumbnails();
        }
    }

    @Override
    public void onItemGroupLoaded(ImageLoader loader, ItemGroup itemGroup, int startIndex, int count, int resultCode) {
        // Cleared whatever the result, so loadVisibleThumbnails can request the next block.
        pendingLoadStart = -1;

        // Result 16 shows dialog 323, which onCreateDialog wires to GridReloginListener and
        // DialogNegativeListener; the update, sort, move and delete callbacks handle 16 the same
        // way.
        if (resultCode == 16) {
            DialogHelper.showDialog(323, this);
        } else if (resultCode == -2 || resultCode == -9) {
            ; // do nothing
        } else {
            loadVisibleThumbnails();
            int firstVisible = fastScrollGuideView.getFirstVisiblePosition();
            // The guide is refreshed only when the loaded range covers its first visible position.
            // A block at 1200 with count 1200 covers 1200–2399, so position 1500 triggers a
            // refresh and position 300 does not.
            if (firstVisible != -1 && startIndex <= firstVisible && firstVisible < startIndex + count) {
                fastScrollGuideView.refresh();
            }
        }
    }

    @Override
    public void onItemMoved(ImageLoader loader, ItemGroup itemGroup, int index, int order, int resultCode) {
        if (resultCode == 16) {
            DialogHelper.showDialog(323, this);
        } else {
            bottomView.showNormalMode();
        }
    }

    @Override
    public void onItemGroupUpdated(ImageLoader loader, ItemGroup oldItemGroup, ItemGroup newItemGroup, int resultCode) {
        // Dismisses progress dialog 2, which reload() shows before asking for the update.
        DialogHelper.dismissDialog(2, this);

        // The group is looked up again by type and id rather than taken from the callback
        // arguments, and both bars get the new instance.
        itemGroup = ItemRepository.getItemGroup(itemGroup.getType(), itemGroup.getId());
        topView.setItemGroup(itemGroup);
        bottomView.setItemGroup(itemGroup);

        if (resultCode == 16) {
            DialogHelper.showDialog(323, this);
        } else if (itemGroup.getItemCount() > 0) {
            updateSelectionState(itemGroup.getItemCount());
        }
    }

    @Override
    public void onSortChanged(ImageLoader loader, ItemGroup itemGroup, String sortedBy, String sortedOrder, boolean useCache, int resultCode) {
        if (resultCode == 16) {
            DialogHelper.showDialog(323, this);
        } else if (useCache) {
            reload();
        }
    }

    @Override
    public void onItemsDeleted(ImageLoader loader, ItemGroup itemGroup, String[] itemIds, boolean reload, int errorCode) {
        // Dismisses progress dialog 18, shown by deleteSelectedItems. Each error code then shows
        // exactly one dialog, and 0 gives dialog 301, handled by DeleteCompletedDialogListener.
        DialogHelper.dismissDialog(18, this);

        switch (errorCode) {
            case -9:
                DialogHelper.showDialog(321, this);
                break;
            case -2:
                DialogHelper.showDialog(304, this);
                break;
            case 0:
                DialogHelper.showDialog(301, this);
                break;
            case 16:
                DialogHelper.showDialog(323, this);
                break;
            default:
                DialogHelper.showDialog(308, this);
                break;
        }
    }

    //////////////////////////////////////////////////////////////
    // FastScrollGuideListener
    //////////////////////////////////////////////////////////////

    @Override
    public String getGuideText(FastScrollGuideView fastScrollGuideView, int position) {
        // Returns null for a missing item or for a date of 0. When sorting by taken date, the
        // shooting date is formatted with flag true, uploaded dates use false, and any other sort
        // shows the title.
        String text = null;

        Item item = getItem(position);
        if (item != null) {
            if (itemGroup.isSortedByTakenDate()) {
                if (item.getShootingDate() != 0) {
                    text = DateUtil.formatDateLocalized(item.getShootingDate(), true);
                }
            } else if (itemGroup.isSortedByUploadedDate()) {
                if (item.getUploadedDate() != 0) {
                    text = DateUtil.formatDateLocalized(item.getUploadedDate(), false);
                }
            } else {
                text = item.getTitle();
            }
        }

        return text;
    }

    @Override
    public void onFastScrollShown(FastScrollGuideView fastScrollGuideView) {
        // The bars are shown while the fast scroller is active and removed with GONE when it
        // hides.
        topView.setVisibility(View.VISIBLE);
        bottomView.setVisibility(View.VISIBLE);

        // When the guide is visible and the last item is already on screen, the scroll to the end
        // is posted, so it runs on a later turn of the UI thread after the visibility changes
        // above.
        if (fastScrollGuideView.getVisibility() == View.VISIBLE && gridView.getLastVisiblePosition() == adapter.getCount() - 1) {
            gridView.post(scrollToEndTask);
        }
    }

    @Override
    public void onFastScrollHidden(FastScrollGuideView fastScrollGuideView) {
        topView.setVisibility(View.GONE);
        bottomView.setVisibility(View.GONE);
    }

    //////////////////////////////////////////////////////////////
    // TransitionListener
    //////////////////////////////////////////////////////////////

    @Override
    public ImageView getTransitionView(ItemTransitionHelper helper) {
        ImageView res = null;

        // Returns null in select and share modes, and whenever one of the dialogs below is shown
        // instead of starting a drag.
        if (mode == Mode.NORMAL) {
            if (ItemRepository.getAccountState().isUnderMaintenance()) {
                DialogHelper.showDialog(321, this);
            } else if (!SessionManager.isLoggedIn()) {
                DialogHelper.showDialog(304, this);
            } else if (loadedBlockCount < (itemGroup.getItemCount() + 1200 - 1) / 1200) {
                DialogHelper.showDialog(223, this);
            } else {
                int offset = gridView.getFirstVisiblePosition();
                View view = gridView.getChildAt(helper.getFromPosition() - offset);
                res = ((ItemViewHolder) view.getTag()).imageView;
                // The source cell is hidden while its image is dragged; onTransitionEnded and
                // onTransitionCancelled make it visible again.
                view.setVisibility(View.INVISIBLE);
            }
        }

        return res;
    }

    @Override
    public void onTransitionEnded(ItemTransitionHelper helper) {
        int offset = gridView.getFirstVisiblePosition();
        gridView.getChildAt(helper.getFromPosition() - offset).setVisibility(View.VISIBLE);
        // A drop at a new position asks the loader to move the item and re-sort in user order;
        // notifying the adapter redraws the grid at once.
        reorderItem(helper.getFromPosition(), helper.getToPosition());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTransitionCancelled(ItemTransitionHelper helper) {
        int offset = gridView.getFirstVisiblePosition();
        gridView.getChildAt(helper.getFromPosition() - offset).setVisibility(View.VISIBLE);
    }

    //////////////////////////////////////////////////////////////
    // Content Loading & Update UI
    //////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_grid);

        // The group type defaults to 13 when the extra is missing.
        itemGroup = ItemRepository.getItemGroup(getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", 13), getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID"));
        topView = (AlbumGridTopView) findViewById(R.id.top);
        bottomView = (AlbumGridBottomView) findViewById(R.id.bottom);
        gridView = (GridView) findViewById(R.id.grid);
        fastScrollGuideView = (FastScrollGuideView) findViewById(R.id.fast_scroll_guide);
        adapter = new GridAdapter(this);
        // Drag reordering exists only for reorderable groups; otherwise no transition callbacks
        // can arrive.
        dragHandler = itemGroup.isReorderable() ? new ItemTransitionHelper(this, gridView, this) : null;

        mode = Mode.NORMAL;
        selectedIndexes = new ArrayList();
        pendingLoadStart = -1;
        // Four slots means at most four thumbnail requests at a time.
        loadingItems = new Item[4];

        // setupGrid attaches the adapter and listeners before resetToNormalMode sets the bars and
        // clears the selection.
        setupGrid();
        resetToNormalMode();

        // The adapter count and the action buttons start from the group's current item count.
        updateSelectionState(itemGroup.getItemCount());

        // After recreation, the saved mode is re-entered and the saved positions are replayed
        // through the toggle methods. These skip positions whose item is not available yet and
        // still enforce the 100 limit.
        if (savedInstanceState != null) {
            int mode = savedInstanceState.getInt("STATE_KEY_MODE");
            switch (mode) {
                case Mode.SELECT:
                    enterSelectMode();
                    for (Object index : savedInstanceState.getIntegerArrayList("STATE_KEY_SELECTED_INDEXES")) {
                        toggleSelection((Integer) index);
                    }
                    break;
                case Mode.SHARE:
                    // Share mode also restores the chosen app, which may be null.
                    enterShareMode((ResolveInfo) savedInstanceState.getParcelable("STATE_KEY_RESOLVE_INFO"));
                    for (Object index : savedInstanceState.getIntegerArrayList("STATE_KEY_SELECTED_INDEXES")) {
                        toggleShareSelection((Integer) index);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.trackPage(getIntent().getIntExtra("EXTRA_PAGE_ID", -1));

        // Returning to this screen allows a new child activity to start.
        activityStarting = false;

        // Refresh itemGroup
        itemGroup = ItemRepository.getItemGroup(itemGroup.getType(), itemGroup.getId());

        // An unloaded group goes through the full reload; a loaded one rebinds its visible cells,
        // which also applies any needsRefresh set in onActivityResult.
        if (!itemGroup.isLoaded()) {
            reload();
        } else {
            loadVisibleThumbnails();
        }

        // Paired with SessionManager.removeListener in onPause.
        SessionManager.addListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        activityStarting = false;

        switch (requestCode) {
            // Request 1 is the item screen. Result 1 switches to the map screen for the group and
            // index it returned, and finishes this screen.
            case 1:
                if (resultCode == 1) {
                    Intent mapIntent = new Intent(this, AlbumMapActivity.class);
                    mapIntent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 0));
                    mapIntent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID"));
                    mapIntent.putExtra("EXTRA_ITEM_GROUP_TYPE", data.getIntExtra("EXTRA_ITEM_GROUP_TYPE", 13));
                    mapIntent.putExtra("EXTRA_ITEM_GROUP_ID", data.getStringExtra("EXTRA_ITEM_GROUP_ID"));
                    mapIntent.putExtra("EXTRA_ITEM_INDEX", data.getIntExtra("EXTRA_ITEM_INDEX", 0));
                    mapIntent.putExtra("EXTRA_PAGE_ID", Analytics.toMapPageId(getIntent().getIntExtra("EXTRA_PAGE_ID", -1)));
                    startActivity(mapIntent);
                    finish();
                    overridePendingTransition(0, 0);
                } else {
                    this.needsRefresh = true; // apply changes onResume()
                }
                break;
            // Request 2 is the sort screen. On RESULT_OK the grid is emptied and the sort runs
            // with useCache true, so onSortChanged then reloads the group.
            case 2:
                if (resultCode == RESULT_OK) {
                    updateSelectionState(0);
                    reloadWithSort(data.getStringExtra("EXTRA_SORT_BY"), data.getStringExtra("EXTRA_SORT_ORDER"), true); // apply changes immediately
                }
                break;
            // Requests 3, 4 and 5 are the move, download and share screens; success returns the
            // grid to normal mode and clears the selection.
            case 3:
            case 4:
            case 5:
                if (resultCode == RESULT_OK) {
                    resetToNormalMode();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the listener stops loader callbacks. Resetting pendingLoadStart and the slots
        // lets onResume issue fresh requests instead of waiting for answers that will not arrive.
        ImageLoader.getInstance().removeListener(this);
        pendingLoadStart = -1;
        Arrays.fill(loadingItems, null);
        SessionManager.removeListener(this);
        fastScrollGuideView.hide();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Visible images are dropped while stopped; onResume rebinds the visible cells through
        // loadVisibleThumbnails.
        clearVisibleThumbnails();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any drag in progress is reset. setupGrid then applies the new column count, but the item
        // size is not recomputed because the adapter is already attached.
        if (dragHandler != null) {
            dragHandler.reset();
        }
        setupGrid();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending scroll task is removed before the adapter is detached and the views are
        // released.
        gridView.removeCallbacks(scrollToEndTask);
        gridView.setAdapter(adapter = null);
        ViewUtils.releaseViews(findViewById(R.id.root));
    }

    @Override
    public void onBackPressed() {
        // In select or share mode, Back returns to normal mode instead of leaving.
        if (mode != Mode.NORMAL) {
            resetToNormalMode();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog res = null;
        // The action type passed with dialog 211 arrives in args; without args it is 0.
        int actionTypeAfterConfirmDeleteAlbumCache = (args != null) ? args.getInt("DIALOG_ARG_ACTION_TYPE_AFTER_CONFIRM_DELETE_ALBUM_CACHE") : 0;

        // Dialog ids not listed here return null.
        switch (id) {
            case 2:
            case 18:
            case 203:
            case 223:
            case 225:
            case 226:
            case 304:
            case 308:
            case 321:
                res = DialogHelper.createDialog(id, this);
                break;
            case 102:
            case 103:
            case 104:
            case 105:
                res = DialogHelper.createDialog(id, this, new DownloadSizeDialogListener(this, id));
                break;
            case 108:
                res = DialogHelper.createDialog(id, this, new DeleteItemsDialogListener(this));
                break;
            case 109:
                res = DialogHelper.createDialog(id, this, new AlbumItemDeleteChoiceListener(this));
                break;
            case 150:
                ArrayList pickerItems = ShareTargets.getShareTargets();
                res = DialogHelper.createDialog(id, this, pickerItems, false, new ShareTargetDialogListener(this, pickerItems));
                break;
            case 211:
                res = DialogHelper.createDialog(id, this, new GridCacheDeleteConfirmListener(this, actionTypeAfterConfirmDeleteAlbumCache));
                break;
            case 216:
                res = DialogHelper.createDialog(id, this, new ConfirmDialogListener(this));
                break;
            case 245:
                res = DialogHelper.createDialog(id, this, new HiddenGroupShareListener(this));
                break;
            case 301:
                res = DialogHelper.createDialog(id, this, new DeleteCompletedDialogListener(this));
                break;
            case 323:
                res = DialogHelper.createDialog(id, this, new GridReloginListener(this), new DialogNegativeListener(this));
                break;
        }

        return res;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Progress dialog 2 is dismissed before state is saved.
        DialogHelper.dismissDialog(2, this);
        super.onSaveInstanceState(outState);
        outState.putInt("STATE_KEY_MODE", mode);
        outState.putParcelable("STATE_KEY_RESOLVE_INFO", shareTarget);
        outState.putIntegerArrayList("STATE_KEY_SELECTED_INDEXES", selectedIndexes);
    }

    void setupGrid() {
        topView.setItemGroup(itemGroup);
        bottomView.setItemGroup(itemGroup);

        // The item size is computed only on the first call, before the adapter is attached. On a
        // 1080x1920 portrait screen this gives min((1080-50)/4, (1920-50)/6) = min(257, 311) = 257
        // px.
        if (gridView.getAdapter() == null) {
            // Item size that fits the grid on the screen
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int itemSizeWithoutSpace;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { // 4 x 6 grid
                itemSizeWithoutSpace = Math.min((dm.widthPixels - 50) / 4, (dm.heightPixels - 50) / 6);
            } else { // 6 x 4 grid
                itemSizeWithoutSpace = Math.min((dm.widthPixels - 50) / 6, (dm.heightPixels - 50) / 4);
            }
            adapter.setItemSize(itemSizeWithoutSpace);
            gridView.setAdapter(adapter);
        }

        // Portrait uses 4 columns and landscape uses 6, matching the size calculation above; the
        // drag handler needs the same count.
        int numColumns = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 4 : 6;
        if (dragHandler != null) {
            dragHandler.setNumColumns(numColumns);
        }

        // Listeners are attached only once, even though setupGrid runs again on each configuration
        // change.
        if (gridView.getOnItemClickListener() == null) {
            gridView.setOnItemClickListener(this);
            gridView.setOnItemLongClickListener(this);
        }

        // The first visible position is restored after changing the column count, so the view
        // stays near the same items.
        int position = gridView.getFirstVisiblePosition();
        gridView.setNumColumns(numColumns);
        gridView.setSelection(position);

        // The guide is linked to the grid and listener on every call.
        fastScrollGuideView.setGridView(gridView);
        fastScrollGuideView.setFastScrollGuideListener(this);
    }

    void resetToNormalMode() {
        mode = Mode.NORMAL;
        shareTarget = null;
        selectedIndexes.clear();
        topView.showNormalMode();
        bottomView.showNormalMode();
        fastScrollGuideView.hide();
        // Notifying the adapter makes every cell rebind for the new mode; the other mode changes
        // do the same.
        adapter.notifyDataSetChanged();
    }

    void enterSelectMode() {
        mode = Mode.SELECT;
        shareTarget = null;
        selectedIndexes.clear();
        topView.showActionMode();
        bottomView.showActionMode();
        adapter.notifyDataSetChanged();
    }

    void enterShareMode(ResolveInfo shareTarget) {
        mode = Mode.SHARE;
        this.shareTarget = shareTarget;
        selectedIndexes.clear();
        topView.showShareMode();
        // Share mode hides the whole bottom bar, and only the top bar changes.
        bottomView.hideAll();
        adapter.notifyDataSetChanged();
    }

    void toggleSelection(int index) {
        Item item = getItem(index);
        // Positions whose item is not available yet are ignored.
        if (item == null) return;

        boolean update = true;
        if (selectedIndexes.contains(index)) {
            // Integer.valueOf makes remove() delete by value; remove(int) would delete by list
            // position.
            selectedIndexes.remove(Integer.valueOf(index));
        } else if (selectedIndexes.size() < 100) {
            selectedIndexes.add(index);
        } else {
            // At 100 selections a further add shows dialog 225 and leaves the title and buttons
            // unchanged.
            DialogHelper.showDialog(225, this);
            update = false;
        }

        if (update) {
            topView.setActionModeTitle(selectedIndexes.size());
            // All three bottom action buttons are enabled exactly when the selection is non-empty.
            bottomView.setActionEnabled(!selectedIndexes.isEmpty(), !selectedIndexes.isEmpty(), !selectedIndexes.isEmpty());
            loadVisibleThumbnails();
        }
    }

    void toggleShareSelection(int index) {
        Item item = getItem(index);
        if (item == null) return;

        boolean update = true;
        // When an app is chosen, unsupported items cannot be selected and dialog 226 is shown.
        // update stays true, so the title is refreshed with the unchanged count.
        if (shareTarget != null && item.isUnsupported()) {
            DialogHelper.showDialog(226, this);
        } else if (selectedIndexes.contains(index)) {
            selectedIndexes.remove(Integer.valueOf(index));
        } else if (selectedIndexes.size() < 100) {
            selectedIndexes.add(index);
        } else {
            DialogHelper.showDialog(225, this);
            update = false;
        }

        if (update) {
            topView.setShareModeTitle(selectedIndexes.size());
            loadVisibleThumbnails();
        }
    }

    void openSelectAlbumActivity() {
        Intent intent = new Intent(this, SelectAlbumActivity.class);
        // Mode 1 and the selected ids go to the album picker; its result arrives as request 3.
        intent.putExtra("EXTRA_MODE", 1);
        intent.putExtra("EXTRA_ITEM_ID_LIST", getSelectedItemIds());
        startActivityForResult(intent, 3);
    }

    void openShareActivity() {
        Intent intent = new Intent(this, ShareManagerActivity.class);
        intent.putExtra("EXTRA_SHARE_SERVICE_TYPE", 1);
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType());
        intent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId());
        intent.putExtra("EXTRA_ITEM_ID_LIST", getSelectedItemIds());
        // Without a chosen app, package, activity and label are sent as empty strings; the result
        // arrives as request 5.
        intent.putExtra("EXTRA_SHARE_PACKAGE_NAME", shareTarget != null ? shareTarget.activityInfo.packageName : "");
        intent.putExtra("EXTRA_SHARE_ACTIVITY_NAME", shareTarget != null ? shareTarget.activityInfo.name : "");
        intent.putExtra("EXTRA_SHARE_APP_NAME", shareTarget != null ? shareTarget.loadLabel(getPackageManager()).toString() : "");
        startActivityForResult(intent, 5);
    }

    void openDownloadActivity(int largestSize) {
        Intent intent = new Intent(this, DownloadActivity.class);
        intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 0));
        intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID"));
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType());
        intent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId());
        intent.putExtra("EXTRA_SHOULD_ENCACHE", false);
        intent.putExtra("EXTRA_ITEM_ID_LIST", getSelectedItemIds());
        // The chosen size is passed as the image type, and the result arrives as request 4.
        intent.putExtra("EXTRA_IMAGE_TYPE", largestSize);
        startActivityForResult(intent, 4);
    }

    void openItem(int index) {
        Intent intent = new Intent(this, ItemActivity.class);
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType());
        intent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId());
        // The tapped position becomes the item index; the result arrives as request 1 and may
        // redirect to the map.
        intent.putExtra("EXTRA_ITEM_INDEX", index);
        intent.putExtra("EXTRA_CAN_MOVE_MAPVIEW", true);
        intent.putExtra("EXTRA_PAGE_ID", Analytics.toItemPageId(getIntent().getIntExtra("EXTRA_PAGE_ID", -1)));
        startActivityForResult(intent, 1);
    }

    void openSortActivity() {
        Intent intent = new Intent(this, SelectAlbumSortActivity.class);
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType());
        intent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId());
        startActivityForResult(intent, 2);
    }

    void reloadWithSort(String sortedBy, String sortedOrder, boolean useCache) {
        // The result comes back to onSortChanged.
        ImageLoader.getInstance().sortItems(itemGroup, sortedBy, sortedOrder, useCache, this);
    }

    void reorderItem(int position, int newposition) {
        // A drop on the same position does nothing. Otherwise the move is sent, the group is
        // re-sorted by UserOrder ascending without cache, and event 28 is tracked.
        if (position != newposition) {
            ImageLoader.getInstance().moveItem(itemGroup, position, newposition, (ItemOrderListener) this);
            reloadWithSort("UserOrder", "asc", false);
            Analytics.trackEvent(28);
        }
    }

    void updateSelectionState(int itemCount) {
        // The grid count and all item-dependent buttons follow this one number. reload passes 0 to
        // empty the grid until the update arrives.
        adapter.setItemCount(itemCount);
        topView.setActionButtonsEnabled(itemCount > 0, itemCount > 0);
        bottomView.setNormalModeButtonEnabled(itemCount > 0);
    }

    Item getItem(int index) {
        // May return null for a position whose data is not available; the toggle methods and
        // getGuideText check for this.
        return ItemRepository.getItem(itemGroup, index);
    }

    void requestPage(int position) {
        if (pendingLoadStart == -1) {
            // The request starts at the block boundary: position 2500 becomes 2500/1200*1200 =
            // 2400, covering 2400–3599. Nothing is sent while another block is pending.
            ImageLoader.getInstance().loadItems(itemGroup, position / 1200 * 1200, 1200, this);
            pendingLoadStart = position / 1200 * 1200;
        }
    }

    BitmapDrawable loadThumbnail(Item item) {
        return ItemRepository.getThumbnail(item);
    }

    void requestThumbnailLoad(Item item) {
        // Takes the first free slot. When all four are busy, no request is made and nothing is
        // recorded, so a later call has to ask again.
        for (int i = 0; i < loadingItems.length; i++) {
            if (loadingItems[i] == null) {
                ImageLoader.getInstance().loadImage(item, 0, this);
                loadingItems[i] = item;
                break;
            }
        }
    }

    void loadVisibleThumbnails() {
        int firstVisible = gridView.getFirstVisiblePosition();
        int lastVisible = gridView.getLastVisiblePosition();

        for (int i = firstVisible; i <= lastVisible; i++) {
            View view = gridView.getChildAt(i - firstVisible);
            // After the item screen returns, each visible holder loses its item and image so the
            // cell is bound from scratch.
            if (needsRefresh) {
                ((ItemViewHolder) view.getTag()).item = null; // Ensure thumbnail downloads
                ((ItemViewHolder) view.getTag()).imageView.setImageDrawable(null); // Clear thumbnail
            }
            // Each visible cell is rebound with no drawable.
            adapter.bindView(i, view, null);
        }

        // needsRefresh applies only to the first pass after it is set.
        needsRefresh = false;

        // load remaining items
        if (pendingLoadStart == -1) {
            // Number of blocks, rounded up. With 2500 items that is 3. The loop counts past blocks
            // already loaded, requests the first unloaded one, counts it and stops;
            // onItemGroupLoaded calls back in to continue.
            int requiredLoadCount = (itemGroup.getItemCount() + 1200 - 1) / 1200;
            while (loadedBlockCount < requiredLoadCount) {
                if (!ItemRepository.isItemLoaded(itemGroup, loadedBlockCount * 1200)) {
                    requestPage(loadedBlockCount * 1200);
                    ++loadedBlockCount;
                    break; // request next load when current loading has finished
                }
                ++loadedBlockCount;
            }
        }
    }

    void clearVisibleThumbnails() {
        // Only visible cells are cleared, each expected to carry an ItemViewHolder tag.
        int firstVisible = gridView.getFirstVisiblePosition();
        int lastVisible = gridView.getLastVisiblePosition();

        for (int i = firstVisible; i <= lastVisible; i++) {
            View view = gridView.getChildAt(i - firstVisible);
            ((ItemViewHolder) view.getTag()).imageView.setImageDrawable(null);
        }
    }

    void reload() {
        // Returns to normal mode and empties the grid before cancelling any block load and
        // thumbnail loads still in flight, so their callbacks cannot refill the old data.
        resetToNormalMode();
        updateSelectionState(0);

        if (pendingLoadStart != -1) {
            ImageLoader.getInstance().cancelItemGroupLoad(itemGroup, pendingLoadStart, 1200, this);
            pendingLoadStart = -1;
        }
        loadedBlockCount = 0;

        for (int i = 0; i < loadingItems.length; i++) {
            if (loadingItems[i] != null) {
                ImageLoader.getInstance().cancel(loadingItems[i], 0, this);
                loadingItems[i] = null;
            }
        }

        // Progress dialog 2 stays up until onItemGroupUpdated or onSaveInstanceState dismisses it.
        DialogHelper.showDialog(2, this);

        ItemGroup parent = ItemRepository.getItemGroup(getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 0), getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID"));
        // The update is sent with the parent group named by the intent extras, and the answer
        // comes to onItemGroupUpdated.
        ImageLoader.getInstance().updateItemGroup(parent, itemGroup, this);
    }

    void deleteSelectedItems(boolean deleteAlbum) {
        if (deleteAlbum) {
            // Event 13 is tracked before the maintenance and login checks, so it is recorded even
            // when the delete is not sent.
            Analytics.trackEvent(13);
        }

        if (ItemRepository.getAccountState().isUnderMaintenance()) {
            DialogHelper.showDialog(321, this);
        } else if (!SessionManager.isLoggedIn()) {
            DialogHelper.showDialog(304, this);
        } else {
            // Progress dialog 18 is dismissed in onItemsDeleted.
            DialogHelper.showDialog(18, this);
            ImageLoader.getInstance().deleteItems(itemGroup, getSelectedItemIds(), deleteAlbum, this);
        }
    }

    String[] getSelectedItemIds() {
        String[] res = new String[selectedIndexes.size()];
        for (int i = 0; i < selectedIndexes.size(); i++) {
            // Ids follow the order in which positions were selected.
            res[i] = ItemRepository.getItemId(itemGroup, (Integer) selectedIndexes.get(i));
        }

        return res;
    }

    void restartWithDataDeleted() {
        // CLEAR_TOP removes the activities above the splash screen, and EXTRA_DELETE_DATA is set
        // to true.
        startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("EXTRA_DELETE_DATA", true));
        overridePendingTransition(0, 0);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Calls made while another child is starting, or while this activity is finishing, are
        // ignored; onResume and onActivityResult reopen the guard.
        if (!activityStarting && !isFinishing()) {
            activityStarting = true;
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * mode values; each switch on mode uses these three.
     */
    private class Mode {
        static final int NORMAL = 0;
        static final int SELECT = 1;
        static final int SHARE = 2;
    }

}
