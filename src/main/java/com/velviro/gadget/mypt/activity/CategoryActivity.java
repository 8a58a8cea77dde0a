/*
 * Shows the child groups of one parent group, read from the launching intent, as a list, and the
 * items of the chosen child group as a thumbnail grid. The grid can be in browse, action or share
 * mode, and the user can select up to 100 grid positions to move, download, delete or share them.
 * Groups load from onResume through loadGroups and ImageLoader.loadAlbums into onAlbumLoaded,
 * which calls setGroups and selectGroup. requestChunk and requestThumbnail start the item and
 * image loads that end in onItemGroupLoaded and onImageLoaded, and both of these redraw the
 * visible cells through refreshVisibleItems. The fields mode, shareTarget and selectedIndexes are
 * kept in step by resetMode, enterActionMode and enterShareMode, and onSaveInstanceState saves
 * them for onCreate to replay.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.velviro.gadget.mypt.R;

import app.util2.ShareTargets;
import com.velviro.gadget.mypt.activity.view.CategoryBottomView;
import com.velviro.gadget.mypt.activity.view.CategoryTopView;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.loader.ItemGroupLoadListener;
import com.velviro.gadget.mypt.loader.AlbumListLoadListener;
import com.velviro.gadget.mypt.loader.DeleteListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.ImageListener;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.support.AccountListener;
import com.velviro.gadget.mypt.support.SessionManager;
import app.util2.CacheStore;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;
import com.velviro.gadget.mypt.view.FastScrollGuideListener;
import com.velviro.gadget.mypt.view.FastScrollGuideView;

import java.util.ArrayList;

/**
 * Activity to view categories and their items.
 */
public class CategoryActivity extends Activity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AccountListener,
                   ImageListener, AlbumListLoadListener, DeleteListener, ItemGroupLoadListener, FastScrollGuideListener {

    /**
     * The grid holds the items of the current child group, and the list holds the child groups of
     * parentItemGroup.
     */
    GridView gridView;
    ListView listView;
    CategoryTopView topView;
    CategoryBottomView bottomView;
    FastScrollGuideView fastScrollGuideView;
    /**
     * Both adapters are created in onCreate before setupViews and resetMode use them, and
     * onDestroy sets them to null.
     */
    GroupListAdapter groupListAdapter;
    ThumbnailGridAdapter thumbnailGridAdapter;

    /**
     * Set true only when onAlbumLoaded receives error 0 and cleared again by loadGroups. onResume
     * and onDataChanged use it to decide between loading groups again and only redrawing cells,
     * and it is saved across recreation.
     */
    boolean mHasReadAllGroups;
    /**
     * Set when ItemActivity returns (request 1), then read and reset by the next
     * refreshVisibleItems.
     */
    boolean clearThumbnails;    // Whether to clear visible thumbnails on the next refresh

    /**
     * The mode decides what a grid click does, whether the back key leaves the activity, and
     * whether the bottom bar is restored after a fast scroll.
     */
    int mode;                   // 0: browse, 1: action, 2: share
    /**
     * Position in the group list of the current child group, or -1 when there is none. It is saved
     * and restored with the instance state.
     */
    int selectedIndex;

    /**
     * Set only by enterShareMode and cleared by the other two modes. While it is non-null,
     * unsupported items cannot be selected, and its package, activity name and label are passed to
     * ShareManagerActivity.
     */
    ResolveInfo shareTarget;
    /**
     * Holds Integer grid positions in the order they were selected, at most 100 of them. It is
     * created in onCreate and must exist before resetMode runs.
     */
    ArrayList selectedIndexes;

    /**
     * Both in-flight markers are reset to zero or false by selectGroup and onPause, because those
     * methods cancel every load this activity has requested.
     */
    boolean chunkLoadPending;
    int pendingImageRequests;

    /**
     * parentItemGroup is fixed in onCreate from the intent extras. itemGroup changes with each
     * selectGroup call that has a valid index.
     */
    ItemGroup parentItemGroup;
    ItemGroup itemGroup;

    /*
     * Runnables posted to the grid view.
     */
    Runnable scrollToSelectionTask = new ScrollToSelectionTask(this);
    /**
     * scrollToSelectionTask is posted by selectGroup and scrollToBottomTask by onFastScrollShown;
     * onDestroy removes both from the grid's queue.
     */
    Runnable scrollToBottomTask = new ScrollToBottomTask(this);

    // Guards against launching activities twice
    boolean activityLaunching;

    /*-------------*/
    /*- UI Events -*/
    /*-------------*/

    /**
     * Listens back button clicks.
     */
    public void onBackButtonClick(View root) {
        // overridePendingTransition is called right after finish so the closing animation applies
        // to this exit.
        finish();
        overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
    }

    /**
     * Listens action button clicks.
     */
    public void onActionButtonClick(View root) {
        enterActionMode();
    }

    /**
     * Listens action's cancel button clicks.
     */
    public void onActionCancelButtonClick(View root) {
        resetMode();
    }

    /**
     * Listens share button clicks.
     */
    public void onShareButtonClick(View root) {
        // onCreateDialog builds dialog 150 from the current share targets and a
        // ShareTargetDialogListener.
        DialogHelper.showDialog(150, this);
    }

    /**
     * Listens share's cancel button clicks.
     */
    public void onShareCancelButtonClick(View root) {
        resetMode();
    }

    /**
     * Listens share's OK button clicks.
     */
    public void onShareOkButtonClick(View root) {
        startShare();
    }

    /**
     * Listens move button clicks.
     */
    public void onMoveButtonClick(View root) {
        // The selected item IDs go to SelectAlbumActivity. A RESULT_OK for request 2 returns the
        // grid to browse mode.
        startSelectAlbum();
    }

    /**
     * Listens download button clicks.
     */
    public void onDownloadButtonClick(View root) {
        // When public storage is not ready, dialog 203 is shown instead of a size choice.
        if (CacheStore.isPublicStorageReady()) {
            // get max size to select optimal image type
            int maxWidth = 0;
            // Finds the largest long side among the selected items and stops early once it passes
            // 1024, because later items cannot change the choice. For example, items of 300x200
            // and 800x600 give 800, which is above 640 and not above 1024, so dialog 103 is shown.
            for (Integer index : (ArrayList<Integer>) selectedIndexes) {
                Item item = getItemAt(index.intValue());
                maxWidth = Math.max(maxWidth, Math.max(item.getWidth(), item.getHeight()));
                if (maxWidth > 1024) {
                    break;
                }
            }
            // Each of dialogs 102 to 105 gets a DownloadSizeDialogListener that carries its own
            // dialog id.
            if (maxWidth <= 320) {
                DialogHelper.showDialog(105, this);
            } else if (maxWidth <= 640) {
                DialogHelper.showDialog(104, this);
            } else if (maxWidth <= 1024) {
                DialogHelper.showDialog(103, this);
            } else {
                DialogHelper.showDialog(102, this);
            }
        } else {
            DialogHelper.showDialog(203, this);
        }
    }

    /**
     * Listens delete button clicks.
     */
    public void onDeleteButtonClick(View root) {
        // Dialog 108 is built with a DeleteDialogListener in onCreateDialog.
        DialogHelper.showDialog(108, this);
    }

    /**
     * scrollPosition is an index into the current group. The method returns null when no group is
     * selected or the repository returns no item at that position.
     */
    @Override
    public String getGuideText(FastScrollGuideView view, int scrollPosition) {
        Item item = itemGroup != null ? ItemRepository.getItem(itemGroup, scrollPosition) : null;
        return item != null ? item.getTitle() : null;
    }

    /*--------------*/
    /*- Core logic -*/
    /*--------------*/

    /**
     * Resets mode to browse.
     */
    void resetMode() {
        // Needs selectedIndexes, both bars and both adapters to exist, so onCreate creates them
        // before it calls this method. notifyDataSetChanged makes the list and grid redraw without
        // selection marks.
        mode = 0;
        shareTarget = null;
        selectedIndexes.clear();

        topView.showNormalMode();
        bottomView.hideActions();
        fastScrollGuideView.hide();

        groupListAdapter.notifyDataSetChanged();
        thumbnailGridAdapter.notifyDataSetChanged();
    }

    /*
     * Prepares and starts ItemActivity.
     */
    void startItemActivity(int position) {
        // The group type, group ID and clicked position are enough for ItemActivity to find the
        // item. Its page ID is derived from this activity's own page ID, which is -1 when the
        // extra is missing.
        Intent intent = new Intent(this, ItemActivity.class);
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType());
        intent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId());
        intent.putExtra("EXTRA_ITEM_INDEX", position);
        intent.putExtra("EXTRA_CAN_MOVE_MAPVIEW", false);
        intent.putExtra("EXTRA_PAGE_ID", Analytics.toChildPageId(getIntent().getIntExtra("EXTRA_PAGE_ID", -1)));
        // Request code 1 makes onActivityResult set clearThumbnails.
        startActivityForResult(intent, 1);
    }

    /*
     * Prepares and starts SelectAlbumActivity to select move destination.
     */
    void startSelectAlbum() {
        // A RESULT_OK for request 2 resets the mode; any other result keeps the selection.
        Intent intent = new Intent(this, SelectAlbumActivity.class);
        intent.putExtra("EXTRA_MODE", 1);
        intent.putExtra("EXTRA_ITEM_ID_LIST", getSelectedItemIds());
        startActivityForResult(intent, 2);
    }

    /*
     * Prepares and starts DownloadActivity to download selected items.
     */
    void startDownload(int imageType) {
        // Request code 3 is handled like requests 2 and 4: only RESULT_OK leaves the current mode.
        Intent intent = new Intent(this, DownloadActivity.class);
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType());
        intent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId());
        intent.putExtra("EXTRA_SHOULD_ENCACHE", false);
        intent.putExtra("EXTRA_ITEM_ID_LIST", getSelectedItemIds());
        intent.putExtra("EXTRA_IMAGE_TYPE", imageType);
        startActivityForResult(intent, 3);
    }

    /*
     * Prepares and starts ShareManagerActivity to share selected items.
     */
    void startShare() {
        Intent intent = new Intent(this, ShareManagerActivity.class);
        intent.putExtra("EXTRA_SHARE_SERVICE_TYPE", 1);
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType());
        intent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId());
        intent.putExtra("EXTRA_ITEM_ID_LIST", getSelectedItemIds());
        // With no share target, the package name, activity name and label are sent as empty
        // strings.
        intent.putExtra("EXTRA_SHARE_PACKAGE_NAME", shareTarget != null ? shareTarget.activityInfo.packageName : "");
        intent.putExtra("EXTRA_SHARE_ACTIVITY_NAME", shareTarget != null ? shareTarget.activityInfo.name : "");
        intent.putExtra("EXTRA_SHARE_APP_NAME", shareTarget != null ? shareTarget.loadLabel(getPackageManager()).toString() : "");
        startActivityForResult(intent, 4);
    }

    /*
     * Returns to SplashActivity and asks it to delete stored data.
     */
    void returnToSplash() {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing SplashActivity in the task to the front and
        // closes the activities above it. overridePendingTransition(0, 0) turns off the animation.
        startActivity(
                new Intent(this, SplashActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("EXTRA_DELETE_DATA", true));
        overridePendingTransition(0, 0);
    }

    /*
     * Wrapper for utility method.
     */
    BitmapDrawable toBitmapDrawable(Item item) {
        return ItemRepository.getThumbnail(item);
    }

    /**
     * Toggle item selection state for action.
     */
    void toggleSelection(int position) {
        // Positions for which the repository returns no item are ignored. The cast to Integer
        // makes remove use ArrayList.remove(Object) and not remove(int). For example, with [3, 7],
        // removing position 7 as an index would fail instead of removing the value 7.
        Item item = ItemRepository.getItem(itemGroup, position);
        if (item != null) {
            boolean isModeChanged = true;
            if (selectedIndexes.contains(position)) {
                selectedIndexes.remove((Integer) position);
            } else {
                // The 101st selection is refused with dialog 225, and the title, buttons and cells
                // are left as they were.
                if (selectedIndexes.size() < 100) {
                    selectedIndexes.add(position);
                } else {
                    DialogHelper.showDialog(225, this);
                    isModeChanged = false;
                }
            }
            if (isModeChanged) {
                topView.setActionModeTitle(selectedIndexes.size());
                // Move, download and delete are all enabled together only while at least one item
                // is selected.
                bottomView.setActionEnabled(!selectedIndexes.isEmpty(), !selectedIndexes.isEmpty(), !selectedIndexes.isEmpty());
                refreshVisibleItems();
            }
        }
    }

    /**
     * Toggle item selection state for sharing.
     */
    void toggleShareSelection(int position) {
        // Uses the same 100-item limit and the same Integer-cast removal as toggleSelection, but
        // updates the share-mode title and leaves the bottom bar alone.
        Item item = ItemRepository.getItem(itemGroup, position);
        if (item != null) {
            boolean isModeChanged = true;
            // When a share target is set and the item is unsupported, dialog 226 is shown and the
            // selection is unchanged. isModeChanged stays true, so the title and cells are still
            // redrawn.
            if (shareTarget != null && item.isUnsupported()) {
                DialogHelper.showDialog(226, this);
            } else {
                if (selectedIndexes.contains(position)) {
                    selectedIndexes.remove((Integer) position);
                } else {
                    if (selectedIndexes.size() < 100) {
                        selectedIndexes.add(position);
                    } else {
                        DialogHelper.showDialog(225, this);
                        isModeChanged = false;
                    }
                }
            }
            if (isModeChanged) {
                topView.setShareModeTitle(selectedIndexes.size());
                refreshVisibleItems();
            }
        }
    }

    /**
     * Switch to action mode.
     */
    void enterActionMode() {
        // Entering action mode drops any earlier selection and share target, so the counts start
        // at zero.
        mode = 1;
        shareTarget = null;
        selectedIndexes.clear();

        topView.showActionMode();
        bottomView.showActions();

        groupListAdapter.notifyDataSetChanged();
        thumbnailGridAdapter.notifyDataSetChanged();
    }

    /**
     * Switch to share mode.
     */
    void enterShareMode(ResolveInfo resolveInfo) {
        // resolveInfo may be null. startShare then sends empty target strings, and
        // toggleShareSelection then skips the unsupported-item check.
        mode = 2;
        shareTarget = resolveInfo;
        selectedIndexes.clear();

        topView.showShareMode();
        bottomView.hide();

        groupListAdapter.notifyDataSetChanged();
        thumbnailGridAdapter.notifyDataSetChanged();
    }

    /*
     * Change group content.
     */
    void selectGroup(int index, ItemGroup itemGroup) {
        // Cancelling this activity's outstanding loads and resetting both markers keeps cancelled
        // requests from blocking requestChunk and the limit of four in requestThumbnail.
        ImageLoader srv = ImageLoader.getInstance();
        srv.cancel(this);

        chunkLoadPending = false;
        pendingImageRequests = 0;

        selectedIndex = index;
        // With index -1 the grid is emptied, but itemGroup keeps its previous value.
        if (index != -1) {
            this.itemGroup = itemGroup;
            listView.setItemChecked(index, true);
            thumbnailGridAdapter.setCount(itemGroup.getCount());
            // Posting the scroll makes it run from the grid's message queue, after the new count
            // has been applied.
            gridView.post(scrollToSelectionTask);
        } else {
            thumbnailGridAdapter.setCount(0);
        }
    }

    /*
     * Initializes group list.
     */
    void setGroups(ItemGroup itemGroup) {
        // A null or empty parent group empties the list, disables both top buttons and clears the
        // grid. Otherwise the adapter's default position picks the first group shown.
        if (itemGroup != null && itemGroup.getCount() > 0) {
            groupListAdapter.setCount(itemGroup.getCount());
            topView.setButtonsEnabled(true, true);
            int index = groupListAdapter.getDefaultPosition();
            selectGroup(index, getChildGroup(index));
        } else {
            groupListAdapter.setCount(0);
            topView.setButtonsEnabled(false, false);
            selectGroup(-1, null);
        }
    }

    /*
     * Retrieves the child group with given index.
     */
    ItemGroup getChildGroup(int index) {
        return ItemRepository.getChildGroup(parentItemGroup, index);
    }

    /*
     * Retrieves the item with given index.
     */
    Item getItemAt(int index) {
        return ItemRepository.getItem(itemGroup, index);
    }

    /*
     * Retrieves item ID list of selected items.
     */
    String[] getSelectedItemIds() {
        // The IDs follow the order in which positions were selected, not their order in the grid.
        String[] ids = new String[selectedIndexes.size()];
        for (int i = 0; i < selectedIndexes.size(); i++) {
            ids[i] = ItemRepository.getItemId(itemGroup, (Integer) selectedIndexes.get(i));
        }
        return ids;
    }

    void loadGroups() {
        // Clears the mode and the groups before the request so stale content is not shown during
        // the load. onAlbumLoaded dismisses loading dialog 2.
        mHasReadAllGroups = false;
        resetMode();
        setGroups((ItemGroup) null);

        // load from server
        DialogHelper.showDialog(2, this);
        ImageLoader loader = ImageLoader.getInstance();
        loader.loadAlbums(parentItemGroup, this);
    }

    void deleteSelected() {
        // The event is tracked before the checks, so it is also recorded when the delete is
        // refused.
        Analytics.trackEvent(13);

        // The maintenance check comes before the session check, so dialog 321 takes priority over
        // dialog 304. Dialog 18 stays up until onItemsDeleted dismisses it.
        if (ItemRepository.getAccountState().isUnderMaintenance()) {
            DialogHelper.showDialog(321, this);
        } else if (!SessionManager.hasSession()) {
            DialogHelper.showDialog(304, this);
        } else {
            DialogHelper.showDialog(18, this);
            ImageLoader srv = ImageLoader.getInstance();
            srv.deleteItems(itemGroup, getSelectedItemIds(), true, this);
        }
    }

    /*
     * Executes chunk-loading to prepare thumbnails.
     */
    void requestChunk(int firstVisibleItem) {
        // Only one chunk load runs at a time. The flag is cleared by onItemGroupLoaded,
        // selectGroup and onPause, and until then further calls do nothing.
        if (!chunkLoadPending) {
            ImageLoader srv = ImageLoader.getInstance();
            // Integer division aligns the start to a multiple of 1200. For example,
            // firstVisibleItem 2500 gives 2 * 1200 = 2400, so items 2400 to 3599 are requested.
            int index = ((firstVisibleItem / 1200) * 1200);
            srv.loadItems(itemGroup, index, 1200, this);
            chunkLoadPending = true;
        }
    }

    /*
     * Load thumbnail to visible grid items.
     */
    void requestThumbnail(Item item) {
        // make sure not to request too many queries at the same time
        if (pendingImageRequests < 4) {
            // Calls made after the limit is reached do nothing and are not queued, so the
            // thumbnail must be requested again later. onImageLoaded frees a slot by decrementing
            // the counter.
            ImageLoader loader = ImageLoader.getInstance();
            loader.loadImage(item, 0, this);
            pendingImageRequests++;
        }
    }

    /**
     * Manually refreshes grid items with pooled thumbnails.
     */
    void refreshVisibleItems() {
        // Grid children are indexed from the first visible position, so child - firstPosition maps
        // a position to its view. For example, positions 12 to 23 map to children 0 to 11.
        int firstPosition = gridView.getFirstVisiblePosition();
        int lastPosition = gridView.getLastVisiblePosition();
        for (int child = firstPosition; child <= lastPosition; child++) {
            View view = gridView.getChildAt(child - firstPosition);
            // Clearing the holder's itemId and image first makes updateView redraw each cell from
            // scratch.
            if (clearThumbnails) {
                ((ThumbnailViewHolder) view.getTag()).itemId = null;
                ((ThumbnailViewHolder) view.getTag()).imageView.setImageDrawable(null);
            }
            thumbnailGridAdapter.updateView(child, view, null);
        }
        // The flag is consumed by this single pass.
        clearThumbnails = false;
    }

    /*
     * Clear the thumbnails of grid views to free memory.
     */
    void clearVisibleThumbnails() {
        // Only the drawables are dropped. The holders keep their itemId, so onImageLoaded can
        // still match them.
        int firstPosition = gridView.getFirstVisiblePosition();
        int lastPosition = gridView.getLastVisiblePosition();
        for (int child = firstPosition; child <= lastPosition; child++) {
            View view = gridView.getChildAt(child - firstPosition);
            ((ThumbnailViewHolder) view.getTag()).imageView.setImageDrawable(null);
        }
    }

    /*
     * Initializes views.
     */
    void setupViews() {
        topView.setItemGroup(parentItemGroup);

        // Group list view
        listView.setAdapter(groupListAdapter);
        listView.setOnItemClickListener(this);

        // Thumbnail grid view
        int w;
        // Takes widthPixels in portrait and heightPixels otherwise.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            w = getResources().getDisplayMetrics().widthPixels;
        } else {
            w = getResources().getDisplayMetrics().heightPixels;
        }
        // The side minus 50 pixels is split into four columns. For example, 1080 gives (1080 - 50)
        // / 4 = 257 after integer division.
        thumbnailGridAdapter.setThumbnailSize((w - 50) / 4);
        gridView.setAdapter(thumbnailGridAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        fastScrollGuideView.setGridView(gridView);
        fastScrollGuideView.setFastScrollGuideListener(this);
    }

    /*--------------------------------*/
    /*- Override Android SDK methods -*/
    /*--------------------------------*/

    /*
     * Initializes activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category);

        Intent intent = getIntent();
        // The group type defaults to 13 when the extra is missing, and the parent group is looked
        // up in the repository from type and ID.
        int type = intent.getIntExtra("EXTRA_ITEM_GROUP_TYPE", 13);
        String id = intent.getStringExtra("EXTRA_ITEM_GROUP_ID");
        parentItemGroup = ItemRepository.getItemGroup(type, id);

        gridView = (GridView) findViewById(R.id.grid);
        listView = (ListView) findViewById(R.id.content);
        topView = (CategoryTopView) findViewById(R.id.top);
        bottomView = (CategoryBottomView) findViewById(R.id.bottom);
        fastScrollGuideView = (FastScrollGuideView) findViewById(R.id.fast_scroll_guide);

        // These must exist before setupViews and resetMode, because both use them.
        groupListAdapter = new GroupListAdapter(this);
        thumbnailGridAdapter = new ThumbnailGridAdapter(this);
        selectedIndexes = new ArrayList();
        mode = 0;
        selectedIndex = -1;

        setupViews();
        resetMode();

        // State is restored only when all groups had loaded before. Otherwise onResume starts a
        // new load.
        if (savedInstanceState != null) {
            mHasReadAllGroups = savedInstanceState.getBoolean("STATE_KEY_HAS_READ_ALL_GROUPS");

            if (mHasReadAllGroups) {
                // restore state

                int selectedIdx = savedInstanceState.getInt("STATE_KEY_SELECTED_INDEX");
                // setGroups first selects the default group, and selectGroup then replaces it with
                // the saved position.
                setGroups(parentItemGroup);
                selectGroup(selectedIdx, getChildGroup(selectedIdx));

                int previousMode = savedInstanceState.getInt("STATE_KEY_MODE");
                // The saved mode is entered again and the saved positions are replayed through the
                // toggle methods, so the 100-item limit, the title and the buttons are all
                // rebuilt.
                switch (previousMode) {
                    case 1:
                        enterActionMode();
                        ArrayList<Integer> selectedItems = savedInstanceState.getIntegerArrayList("STATE_KEY_SELECTED_INDEXES");
                        for (Integer i : selectedItems) {
                            toggleSelection(i);
                        }
                        break;
                    case 2:
                        enterShareMode((ResolveInfo) savedInstanceState.getParcelable("STATE_KEY_RESOLVE_INFO"));
                        selectedItems = savedInstanceState.getIntegerArrayList("STATE_KEY_SELECTED_INDEXES");
                        for (Integer i : selectedItems) {
                            toggleShareSelection(i);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Shows dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle dialogArgs) {
        // Ids not listed here return null. Every listed id is built by DialogHelper with this
        // activity as context.
        Dialog dialog = null;
        switch (id) {
            case 2:
            case 18:
            case 203:
            case 225:
            case 226:
            case 304:
            case 308:
            case 321:
                dialog = DialogHelper.createDialog(id, this);
                break;
            case 150:
                // The same resolved target list is given both to the dialog and to its listener.
                ArrayList resolved = ShareTargets.getShareTargets();
                dialog = DialogHelper.createDialog(id, this, resolved, false, new ShareTargetDialogListener(this, resolved));
                break;
            case 301:
                dialog = DialogHelper.createDialog(id, this, new DeleteSuccessDialogListener(this));
                break;
            case 102:
            case 103:
            case 104:
            case 105:
                dialog = DialogHelper.createDialog(id, this, new DownloadSizeDialogListener(this, id));
                break;
            case 108:
                dialog = DialogHelper.createDialog(id, this, new DeleteDialogListener(this));
                break;
            case 216:
                dialog = DialogHelper.createDialog(id, this, new ErrorDialogListener(this));
                break;
            case 323:
                // Dialog 323, shown for error 16 in every load callback, gets both a confirm
                // listener and a negative listener.
                dialog = DialogHelper.createDialog(id, this, new CategoryConfirmListener(this), new DialogNegativeListener(this));
                break;
        }
        return dialog;
    }

    /*
     * Guard against multiple activities being launched.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Only the first launch goes through until onActivityResult or onResume clears the flag,
        // and nothing is launched while the activity is finishing.
        if (!activityLaunching && !isFinishing()) {
            activityLaunching = true;
            super.startActivityForResult(intent, requestCode);
        }
    }

    /*
     * Processes results from launched activities.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared before handling the result so that launches from the result handling are
        // allowed.
        activityLaunching = false;

        switch (requestCode) {
            case 1: // from item activity
                // onResume runs after this, and its refreshVisibleItems uses the flag to clear the
                // visible thumbnails.
                clearThumbnails = true;
                break;
            case 2: // from album selection during move
            case 3: // from download activity
            case 4: // from share activity
                // A cancelled move, download or share keeps the current selection.
                if (resultCode == RESULT_OK) {
                    resetMode();
                }
                break;
            default:
                break;
        }
    }

    /*
     * Handles hardware back key.
     */
    @Override
    public void onBackPressed() {
        // In action or share mode, the back key returns to browse mode and does not leave the
        // activity.
        if (mode != 0) {
            resetMode();
        } else {
            super.onBackPressed();

            // use transition effect
            overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
        }
    }

    /*
     * Resumes activity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The page ID is -1 when the launching intent did not supply one.
        Analytics.trackPage(getIntent().getIntExtra("EXTRA_PAGE_ID", -1));

        // unlock activity-launch protection
        activityLaunching = false;

        // Groups load on the first resume and after any failed load; once loaded, only the visible
        // cells are redrawn.
        if (!mHasReadAllGroups) {
            loadGroups();
        } else {
            refreshVisibleItems();
        }

        // Registered here and removed in onPause, so onDataChanged arrives only while the activity
        // is in the foreground.
        SessionManager.addListener(this);
    }

    /*
     * Pauses activity.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // clear requests
        ImageLoader srv = ImageLoader.getInstance();
        // Cancelled requests may not call back, so both markers are reset here. Otherwise
        // requestChunk or the four-request limit could stay blocked after resuming.
        srv.cancel(this);
        chunkLoadPending = false;
        pendingImageRequests = 0;

        SessionManager.removeListener(this);

        fastScrollGuideView.hide();
    }

    /*
     * Saves activity state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read in onCreate. The selected indexes go in as an Integer list.
        outState.putInt("STATE_KEY_MODE", mode);
        outState.putInt("STATE_KEY_SELECTED_INDEX", selectedIndex);
        outState.putParcelable("STATE_KEY_RESOLVE_INFO", shareTarget);
        outState.putIntegerArrayList("STATE_KEY_SELECTED_INDEXES", selectedIndexes);
        outState.putBoolean("STATE_KEY_HAS_READ_ALL_GROUPS", mHasReadAllGroups);
    }

    /*
     * Destroys activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The posted runnables are removed so they do not run against a destroyed activity. The
        // adapters are then detached and dropped.
        gridView.removeCallbacks(scrollToSelectionTask);
        gridView.removeCallbacks(scrollToBottomTask);
        listView.setAdapter(null);
        groupListAdapter = null;
        gridView.setAdapter(null);
        thumbnailGridAdapter = null;

        // release views
        final View root = this.findViewById(R.id.root);
        ViewUtils.releaseViews(root);
    }

    @Override
    protected void onStop() {
        // The thumbnails cleared here are repainted through refreshVisibleItems when onResume runs
        // again.
        super.onStop();

        // clear thumbnails to free up memory
        clearVisibleThumbnails();
    }

    /*------------------------*/
    /*- Event-Listener Glue -*/
    /*------------------------*/

    /*
     * Handles thumbnail load results.
     */
    @Override
    public void onImageLoaded(ImageLoader loader, Item item, int resId, int error, BitmapDrawable thumbnail) {
        // The counter drops for every callback, failures included, so a failed image still frees
        // one of the four slots. Error -3 clears the repository cache.
        pendingImageRequests--;
        if (error == -3) {
            ItemRepository.clearCache();
        }
        // Codes -2 and -9 leave the grid untouched. onAlbumLoaded answers these same codes with
        // dialogs 304 and 321.
        if (error != -2 && error != -9) {
            int firstPosition = gridView.getFirstVisiblePosition();
            int lastPosition = gridView.getLastVisiblePosition();
            for (int child = firstPosition; child <= lastPosition; child++) {
                View view = gridView.getChildAt(child - firstPosition);
                ThumbnailViewHolder tvh = (ThumbnailViewHolder) view.getTag();
                // Only cells whose holder still shows this item ID receive the thumbnail. A cell
                // reused for another item is skipped.
                if (item.getId().equals(tvh.itemId)) {
                    thumbnailGridAdapter.updateView(child, view, thumbnail);
                }
            }
            refreshVisibleItems();
        }
    }

    /*
     * Handles group load results.
     */
    @Override
    public void onAlbumLoaded(ImageLoader loader, ItemGroup itemGroup, int error) {
        // Loading dialog 2 from loadGroups is dismissed first. Any code other than 0 leaves
        // mHasReadAllGroups false, so the next resume or session update tries the load again.
        DialogHelper.dismissDialog(2, this);
        switch (error) {
            case 0:
                mHasReadAllGroups = true;
                setGroups(itemGroup);
                break;
            case -9:
                DialogHelper.showDialog(321, this);
                break;
            case -2:
                DialogHelper.showDialog(304, this);
                break;
            case 16:
                DialogHelper.showDialog(323, this);
                break;
            default:
                // Codes not handled above, other than 0, all show dialog 308.
                DialogHelper.showDialog(308, this);
                break;
        }
    }

    /*
     * Not implemented.
     */
    @Override
    public void onAlbumLoadProgress(ImageLoader service, ItemGroup itemGroup, int index, int itemSize) {
    }

    /*
     * Handles chunk load results.
     */
    @Override
    public void onItemGroupLoaded(ImageLoader service, ItemGroup itemGroup, int index, int chunkSize, int error) {
        // Cleared before the error is checked, so requestChunk can start a new chunk even after a
        // failure.
        chunkLoadPending = false;
        switch (error) {
            case 16:
                DialogHelper.showDialog(323, this);
                break;
            case -2:
            case -9:
                break;
            default:
                refreshVisibleItems();

                // refresh the guide when its position lies inside the loaded chunk
                int scrollTo = fastScrollGuideView.getFirstVisiblePosition();
                // For example, with index 1200, chunkSize 1200 and the guide at 1500, 1200 <= 1500
                // < 2400 holds, so the guide text is refreshed.
                if (scrollTo != -1 && index <= scrollTo && scrollTo < index + chunkSize) {
                    fastScrollGuideView.refresh();
                }
                break;
        }
    }

    /*
     * Handles delete results.
     */
    @Override
    public void onItemsDeleted(ImageLoader service, ItemGroup itemGroup, String[] itemIds, boolean isDelete, int error) {
        // Dialog 18 from deleteSelected is dismissed. Success shows dialog 301, whose
        // DeleteSuccessDialogListener handles the follow-up.
        DialogHelper.dismissDialog(18, this);
        switch (error) {
            case 0:
                DialogHelper.showDialog(301, this);
                break;
            case -9:
                DialogHelper.showDialog(321, this);
                break;
            case -2:
                DialogHelper.showDialog(304, this);
                break;
            case 16:
                DialogHelper.showDialog(323, this);
                break;
            default:
                DialogHelper.showDialog(308, this);
                break;
        }
    }

    /*
     * Handles list clicks.
     * @see AdapterView.OnItemClickListener
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        fastScrollGuideView.hide();

        // A list row carries its ItemGroup as the view tag, so the click selects that group. Grid
        // clicks act according to the mode.
        if (parent == listView) {
            fastScrollGuideView.hide();
            selectGroup(position, (ItemGroup) view.getTag());
        } else {
            switch (mode) {
                case 0:
                    startItemActivity(position);
                    break;
                case 1:
                    toggleSelection(position);
                    break;
                case 2:
                    toggleShareSelection(position);
                    break;
            }
        }
    }

    /*
     * Handles long-clicks on the items.
     * @see AdapterView.OnItemLongClickListener
     */
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        // Returning true consumes the long click, so no normal click is delivered after it.
        return true;
    }

    /*
     * Handles account state changes.
     */
    @Override
    public void onDataChanged(boolean isSessionUpdate) {
        // Only session updates cause a reload or a redraw; other changes are ignored.
        if (isSessionUpdate) {
            if (!mHasReadAllGroups) {
                loadGroups();
            } else {
                refreshVisibleItems();
            }
        }
    }

    /**
     * Shows the top and bottom bars again and scrolls to the end when the grid shows its last item.
     */
    @Override
    public void onFastScrollShown(FastScrollGuideView view) {
        topView.setVisibility(View.VISIBLE);
        // The bottom bar is restored only in action mode, because share mode keeps it hidden.
        if (mode == 1) {
            bottomView.setVisibility(View.VISIBLE);
        }
        if (view.getVisibility() == View.VISIBLE) {
            final int pos = gridView.getLastVisiblePosition();
            final int size = thumbnailGridAdapter.getCount();
            // For example, with 40 items and position 39 visible, the grid is scrolled to the
            // bottom once it has laid out.
            if (pos == size - 1) {
                gridView.post(scrollToBottomTask);
            }
        }
    }

    /**
     * Hides the top and bottom bars.
     */
    @Override
    public void onFastScrollHidden(FastScrollGuideView view) {
        this.topView.setVisibility(View.GONE);
        // Matches onFastScrollShown: the bottom bar is hidden here only in action mode.
        if (mode == 1) {
            this.bottomView.setVisibility(View.GONE);
        }
    }
}
