/*
 * Shows an item group as a scrolling list beside a map whose overlay pins the items, and keeps the
 * list, the pins and the map centre in step with one selected index. Items arrive in pages of
 * REQUEST_SIZE from the ImageLoader singleton: loadVisibleImages requests one unloaded page, and
 * onItemGroupLoaded clears the pending marker and calls loadVisibleImages again, so pages chain
 * one at a time until every page has been asked for. The overlay receives a window of items around
 * the first visible row or the selected index, recomputed when scrolling stops. A full refresh
 * runs through reloadItems and then the onItemGroupUpdated callback. onPause cancels loader work,
 * onStop clears thumbnails, and onResume reloads either the group or the visible images.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.view.AlbumMapBottomView;
import com.velviro.gadget.mypt.activity.view.AlbumMapTopView;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.loader.ItemGroupLoadListener;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.ImageListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.loader.ItemGroupChangeListener;
import com.velviro.gadget.mypt.loader.ItemRangeListener;
import com.velviro.gadget.mypt.loader.SortListener;
import com.velviro.gadget.mypt.overlay.ItemOverlay;
import com.velviro.gadget.mypt.overlay.OverlayListener;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.support.AccountListener;
import com.velviro.gadget.mypt.support.SessionManager;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;

public class AlbumMapActivity extends MapActivity implements AbsListView.OnScrollListener, OverlayListener, AccountListener, ItemGroupChangeListener, ItemRangeListener, ImageListener, SortListener, ItemGroupLoadListener {

    /**
     * Page size for item loads; page starts are multiples of it, e.g. position 2500 belongs to the
     * page starting at 2400.
     */
    private static final int REQUEST_SIZE = 1200;
    /**
     * Half-width of the overlay window: index 50 gives items 0 to 150, with the lower end clamped
     * at 0.
     */
    private static final int THUMBNAIL_RANGE = 100;
    /**
     * Cap on thumbnail loads in flight; requestThumbnail counts up, onImageLoaded counts down,
     * onPause resets.
     */
    private static final int MAX_THUMBNAIL_REQUEST_COUNT = 4;
    private static final int GO_BACK_FROM_VIEWER = 1;
    private static final int SORT_ITEM_LIST = 2;
    private static final String STATE_KEY_SELECTED_ITEM_INDEX = "STATE_KEY_SELECTED_ITEM_INDEX";
    /**
     * Re-fetched from ItemRepository in onItemGroupUpdated, so code must not keep an older
     * reference after a refresh.
     */
    ItemGroup itemGroup;
    AlbumMapTopView topView;
    AlbumMapBottomView bottomView;
    MapView mapView;
    ListView listView;
    ItemListAdapter adapter;
    ItemOverlay itemOverlay;
    int initialItemIndex;
    /**
     * -1 means no selection; saved and restored across recreation via
     * STATE_KEY_SELECTED_ITEM_INDEX.
     */
    int selectedItemIndex;
    /**
     * While true, the first non-empty overlay window recentres the map once; reloadItems sets it
     * back to true.
     */
    boolean firstLoad;
    /**
     * Set when the viewer returns without relaunching; makes the next loadVisibleImages clear each
     * visible row's item and image so it is fetched again.
     */
    boolean needsImageReload;
    /**
     * Start index, not page number, of the page request in flight, or -1 when none; while it is
     * set, requestPageFor and the paging loop do nothing.
     */
    int pendingPageIndex;
    int thumbnailRequestCount;
    /**
     * Page number the paging loop in loadVisibleImages examines next; only grows until reloadItems
     * resets it to 0.
     */
    int nextPageToLoad;
    /**
     * Blocks repeated starts while one activity launch is under way; cleared in onResume and
     * onActivityResult.
     */
    boolean activityStarting;
    Runnable refreshRunnable;

    public AlbumMapActivity() {
        // A single instance is kept so that onDestroy can remove the same object that selectItem
        // may have posted.
        this.refreshRunnable = new RefreshRunnable(this);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_map);

        // storing views
        this.itemGroup = ItemRepository.getItemGroup(getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", 13),
                getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID"));
        this.topView = (AlbumMapTopView)findViewById(R.id.top);
        this.bottomView = (AlbumMapBottomView)findViewById(R.id.bottom);
        this.mapView = (MapView)findViewById(R.id.map);
        this.listView = (ListView)findViewById(R.id.content);
        this.adapter = new ItemListAdapter(this);

        // generating another objects
        this.itemOverlay = new ItemOverlay(this);

        // initializing member variables
        this.initialItemIndex = getIntent().getIntExtra("EXTRA_ITEM_INDEX", -1);
        this.selectedItemIndex = -1;
        this.firstLoad = true;
        this.pendingPageIndex = -1;

        // initializing views
        setItemCount(this.itemGroup.getItemCount());
        initViews();

        // On recreation the saved selection is re-applied without scrolling the list.
        if (savedInstanceState != null) {
            this.selectedItemIndex = savedInstanceState.getInt(STATE_KEY_SELECTED_ITEM_INDEX);
            if (this.selectedItemIndex != -1) {
                selectItem(ItemRepository.getItem(this.itemGroup, this.selectedItemIndex).getId(), this.selectedItemIndex, false);
            }
        }
    }

    protected void onResume() {
        super.onResume();

        // setting enclosing page
        Analytics.trackPage(getIntent().getIntExtra("EXTRA_PAGE_ID", -1));

        // setting necessary objects
        this.activityStarting = false;
        SessionManager.addListener(this);

        // An unloaded group triggers a full refresh; a loaded one only needs the thumbnails that
        // onStop cleared.
        if (!this.itemGroup.isLoaded()) {
            reloadItems();
        } else {
            loadVisibleImages();
        }
    }

    protected void onPause() {
        super.onPause();

        // canceling dispatched tasks
        ImageLoader.getInstance().cancel(this);
        this.pendingPageIndex = -1;
        this.thumbnailRequestCount = 0;

        // recycling objects
        SessionManager.removeListener(this);
    }

    protected void onStop() {
        super.onStop();

        // Visible rows drop their drawables while stopped; onResume refills them through
        // loadVisibleImages.
        recycleVisibleImages();
    }

    protected void onSaveInstanceState(Bundle outState) {
        // closing dialog
        DialogHelper.dismissDialog(2, this);

        super.onSaveInstanceState(outState);

        outState.putInt(STATE_KEY_SELECTED_ITEM_INDEX, this.selectedItemIndex);
    }

    protected void onDestroy() {
        super.onDestroy();

        // unregistering from list view
        this.listView.removeCallbacks(this.refreshRunnable);
        this.listView.setAdapter(null);
        this.adapter = null;

        // recycling objects
        this.mapView.getOverlays().clear();
        this.itemOverlay = null;

        // releasing view resources
        ViewUtils.releaseViews(findViewById(R.id.root));
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // ignoring further requests while an activity is being started
        if (!this.activityStarting && !isFinishing()) {
            this.activityStarting = true;

            super.startActivityForResult(intent, requestCode);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.activityStarting = false;

        switch (requestCode) {
        case GO_BACK_FROM_VIEWER:
            // Result 1 from the viewer relaunches this screen for the group and index the viewer
            // returned, keeps the parent group, and converts the page id for the map page; finish
            // with no transition replaces the current screen.
            if (resultCode == 1) {
                Intent intent = new Intent(this, AlbumMapActivity.class);
                intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 0));
                intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID"));
                intent.putExtra("EXTRA_ITEM_GROUP_TYPE", data.getIntExtra("EXTRA_ITEM_GROUP_TYPE", 13));
                intent.putExtra("EXTRA_ITEM_GROUP_ID", data.getStringExtra("EXTRA_ITEM_GROUP_ID"));
                intent.putExtra("EXTRA_ITEM_INDEX", data.getIntExtra("EXTRA_ITEM_INDEX", 0));
                intent.putExtra("EXTRA_PAGE_ID", Analytics.toMapPageId(getIntent().getIntExtra("EXTRA_PAGE_ID", -1)));

                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            } else {
                // Any other result keeps this screen and refreshes its visible thumbnails on the
                // next loadVisibleImages.
                this.needsImageReload = true;
            }
            break;
        case SORT_ITEM_LIST:
            // -1 is Activity.RESULT_OK; any other result leaves the list unchanged.
            if (resultCode != -1) {
                break;
            }

            // executing reordering items
            setItemCount(0);
            requestSort(data.getStringExtra("EXTRA_SORT_BY"), data.getStringExtra("EXTRA_SORT_ORDER"));
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId, Bundle args) {
        // Defaults to 0 without args; dialog 211 passes this value to its listener, and the sort
        // and update buttons set it to 2 and 1.
        int actionTypeAfterConfirmDelete = 0;
        if (args != null) {
            actionTypeAfterConfirmDelete = args.getInt("DIALOG_ARG_ACTION_TYPE_AFTER_CONFIRM_DELETE_ALBUM_CACHE");
        }

        Dialog dialog;

        // Ids 304, 2 and 321 need no listener; 211 and 323 get button listeners, and unknown ids
        // yield null.
        switch (dialogId) {
        case 304:
        case 2:
        case 321:
            dialog = DialogHelper.createDialog(dialogId, (Context)this);
            break;
        case 211:
            dialog = DialogHelper.createDialog(dialogId, this, new ConfirmDeleteListener(this, actionTypeAfterConfirmDelete));
            break;
        case 323:
            dialog = DialogHelper.createDialog(dialogId, this, new MapDialogPositiveListener(this), new DialogNegativeListener(this));
            break;
        default:
            dialog = null;
            break;
        }

        return dialog;
    }

    /**
     * Must run after the adapter and overlay are constructed, because it wires both and then
     * applies the initial selection.
     */
    void initViews() {
        // initializing top view
        this.topView.setItemGroup(this.itemGroup);

        // initializing bottom view
        this.bottomView.setItemGroup(this.itemGroup);

        // initializing list view
        this.listView.setAdapter(this.adapter);
        this.listView.setOnScrollListener(this);

        // initializing item overlay
        this.itemOverlay.setListener(this);

        // initializing page
        selectItemAt(this.initialItemIndex);
    }

    void setItemCount(int count) {
        this.adapter.setCount(count);
        this.bottomView.setButtonEnabled(count > 0);
    }

    /**
     * With an index, looks up the item and selects it with scrolling; with -1 it may request the
     * first range, clears the overlay through updateVisibleRange and zooms out via
     * centerMapOn(null). The overlay is added only once, however often this runs.
     */
    void selectItemAt(int index) {
        // getting item
        Item selection = null;
        if (index != -1) {
            selection = ItemRepository.getItem(this.itemGroup, index);
        } else {
            if (isRangeLoaded()) {
                requestFirstPage();
            }
        }

        // updating items
        updateVisibleRange(index);

        // centering map view
        centerMapOn(selection);

        // updating item overlay
        if (!this.mapView.getOverlays().contains(this.itemOverlay)) {
            this.mapView.getOverlays().add(this.itemOverlay);
        }
        if (index != -1) {
            selectItem(selection != null ? selection.getId() : null, index, true);
        }
    }

    /**
     * The loop steps by REQUEST_SIZE (1200) under a bound of 150, so only index 0 is checked, and
     * only when the group has any items; an empty group counts as loaded.
     */
    boolean isRangeLoaded() {
        for (int i = 0; i < 150 && i < this.itemGroup.getItemCount(); i += REQUEST_SIZE) {
            if (!ItemRepository.isItemLoaded(this.itemGroup, i)) {
                return false;
            }
        }

        return true;
    }

    void requestFirstPage() {
        // Asks the loader for the range starting at index 0 with 100 as the count argument; the
        // result arrives through the ItemRangeListener callbacks.
        ImageLoader.getInstance().loadItemRange(this.itemGroup, 0, 100, this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 0 is SCROLL_STATE_IDLE, so the window is recomputed only when scrolling stops, never on
        // each scroll step.
        if (scrollState != 0) {
            return;
        }

        int firstVisibleItemIndex = view.getFirstVisiblePosition();
        if (firstVisibleItemIndex < 0) {
            return;
        }

        // updating items
        updateVisibleRange(firstVisibleItemIndex);
    }

    /**
     * Builds the overlay's item window from ItemRepository's indexes within index ±
     * THUMBNAIL_RANGE; a null index array still reaches setItems, with null items. Index -1 clears
     * the overlay and the selection instead.
     */
    void updateVisibleRange(int index) {
        // getting items
        int[] indexesInPage = null;
        Item[] items = null;
        if (index != -1) {
            indexesInPage = ItemRepository.getItemIndexes(this.itemGroup, Math.max(0, index - THUMBNAIL_RANGE), index + THUMBNAIL_RANGE);
            if (indexesInPage != null) {
                items = new Item[indexesInPage.length];
                for (int i = 0; i < items.length; i++) {
                    items[i] = ItemRepository.getItem(this.itemGroup, indexesInPage[i]);
                }
            }

            // updating item overlay
            this.itemOverlay.setItems(indexesInPage, items);

            // centering map view
            if (items != null && items.length > 0 && this.firstLoad) {
                centerMapOn(items[0]);
                this.firstLoad = false;
            }
        } else {
            // updating item overlay
            this.itemOverlay.clearItems();
            selectItem(null, -1, false);
        }

        // repainting image overlay
        this.mapView.invalidate();

    }

    /**
     * No item gives world-level zoom 3; an item gives street-level zoom 16, and the map moves only
     * if the item has a GeoPoint.
     */
    void centerMapOn(Item item) {
        if (item == null) {
            this.mapView.getController().setZoom(3);
        } else {
            // centering map view
            this.mapView.getController().setZoom(16);

            // focusing at the position
            GeoPoint pin = item.getGeoPoint();
            if (pin != null) {
                this.mapView.getController().animateTo(pin);
            }
        }
    }

    /**
     * Stores the index and highlights the id on the overlay. With scrolls, refreshRunnable runs at
     * once when the list has rows, otherwise it is posted to the list's queue to run later;
     * without scrolls, a visible index just redraws rows, while an off-screen one reloads visible
     * images.
     */
    void selectItem(String hash, int index, boolean scrolls) {
        // updating list view
        this.selectedItemIndex = index;

        // repainting image overlay
        this.itemOverlay.setSelectedId(hash);
        this.mapView.invalidate();

        // refreshing list view
        if (scrolls) {
            if (this.listView.getChildCount() > 0) {
                this.refreshRunnable.run();
            } else {
                this.listView.postDelayed(this.refreshRunnable, 0L);
            }
        } else {
            if (this.listView.getFirstVisiblePosition() <= index && index <= this.listView.getLastVisiblePosition()) {
                this.adapter.notifyDataSetChanged();
            } else {
                loadVisibleImages();
            }
        }
    }

    /**
     * Refreshes each visible row through the adapter, then, with no page pending, walks
     * nextPageToLoad forward and requests the first page whose start index is not loaded,
     * returning after one request. Example: 2500 items give (2500+1199)/1200 = 3 pages, starting
     * at 0, 1200 and 2400.
     */
    void loadVisibleImages() {

        // loading visible thumbnails
        int firstIndex = this.listView.getFirstVisiblePosition();
        int lastIndex = this.listView.getLastVisiblePosition();
        int i;
        for (i = firstIndex; i <= lastIndex; i++) {
            // requesting thumbnail
            View child = this.listView.getChildAt(i - firstIndex);
            if (this.needsImageReload) {
                ((ItemViewHolder)child.getTag()).item = null;
                ((ItemViewHolder)child.getTag()).imageView.setImageDrawable(null);
            }
            this.adapter.updateView(i, child, null);
        }
        this.needsImageReload = false;

        // loading the next page
        if (this.pendingPageIndex == -1) {
            int lastPageIndex = (this.itemGroup.getItemCount() + REQUEST_SIZE - 1) / REQUEST_SIZE;
            while (this.nextPageToLoad < lastPageIndex) {
                if (!ItemRepository.isItemLoaded(this.itemGroup, this.nextPageToLoad * REQUEST_SIZE)) {
                    requestPageFor(this.nextPageToLoad * REQUEST_SIZE);
                    this.nextPageToLoad++;
                    return;
                }
                this.nextPageToLoad++;
            }
        }
    }

    void requestPageFor(int position) {
        if (this.pendingPageIndex == -1) {
            // Rounds position down to its page start, e.g. 1300 becomes 1200, and records that
            // start as pending so no second page request can begin.
            ImageLoader.getInstance().loadItems(this.itemGroup, position / REQUEST_SIZE * REQUEST_SIZE, REQUEST_SIZE, this);
            this.pendingPageIndex = (position / REQUEST_SIZE * REQUEST_SIZE);
        }
    }

    void requestThumbnail(Item item) {
        if (this.thumbnailRequestCount < MAX_THUMBNAIL_REQUEST_COUNT) {
            ImageLoader.getInstance().loadImage(item, 0, this);
            this.thumbnailRequestCount++;
        }
    }

    void requestSort(String sortBy, String sortOrder) {
        ImageLoader.getInstance().sortItems(this.itemGroup, sortBy, sortOrder, true, this);
    }

    /**
     * Drops the visible rows' images; the rows stay bound and loadVisibleImages later refills
     * them.
     */
    void recycleVisibleImages() {
        // recycling visible thumbnails
        int firstIndex = this.listView.getFirstVisiblePosition();
        int lastIndex = this.listView.getLastVisiblePosition();
        for (int i = firstIndex; i <= lastIndex; i++) {
            ((ItemViewHolder)this.listView.getChildAt(i - firstIndex).getTag()).imageView.setImageDrawable(null);
        }
    }

    BitmapDrawable getThumbnail(Item item) {
        return ItemRepository.getThumbnail(item);
    }

    Item getItemAt(int index) {
        return ItemRepository.getItem(this.itemGroup, index);
    }

    /**
     * Order matters: empty the list and overlay, cancel the pending page, reset paging state, show
     * dialog 2, then ask the loader to update this group from the parent group taken from the
     * intent. onItemGroupUpdated completes the cycle.
     */
    void reloadItems() {
        setItemCount(0);
        updateVisibleRange(-1);

        // canceling the pending page request
        if (this.pendingPageIndex != -1) {
            ImageLoader.getInstance().cancelItemGroupLoad(this.itemGroup, this.pendingPageIndex, REQUEST_SIZE, this);
            this.pendingPageIndex = -1;
        }

        this.firstLoad = true;
        this.nextPageToLoad = 0;

        // refreshing server data
        DialogHelper.showDialog(2, this);
        ItemGroup parentItemGroup = ItemRepository.getItemGroup(getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 0),
                getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID"));
        ImageLoader.getInstance().updateItemGroup(parentItemGroup, this.itemGroup, this);

    }

    void startSplashActivity() {
        startActivity(
                new Intent(this, SplashActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("EXTRA_DELETE_DATA", true));
        overridePendingTransition(0, 0);
    }

    void openSortActivity() {
        Intent intent = new Intent(this, SelectAlbumSortActivity.class);
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", this.itemGroup.getType());
        intent.putExtra("EXTRA_ITEM_GROUP_ID", this.itemGroup.getId());
        startActivityForResult(intent, SORT_ITEM_LIST);
    }

    public void onBackButtonClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
    }

    /**
     * Checks run in order: maintenance shows 321, no session shows 304, a cached group asks for
     * confirmation with 211 and action type 2, and otherwise the sort screen opens.
     */
    public void onSortButtonClick(View self) {
        // checking upload state
        if (ItemRepository.getAccountState().isUnderMaintenance()) {
            DialogHelper.showDialog(321, this);
            return;
        }

        //checking authorization state
        if (!SessionManager.isAuthorized()) {
            DialogHelper.showDialog(304, this);
            return;
        }

        if (this.itemGroup.isCached()) {
            Bundle args = new Bundle(1);
            args.putInt("DIALOG_ARG_ACTION_TYPE_AFTER_CONFIRM_DELETE_ALBUM_CACHE", 2);
            DialogHelper.showDialog(211, args, this);
        } else{
            openSortActivity();
        }
    }

    /**
     * Same checks as the sort button, but the confirmation carries action type 1 and the direct
     * path calls reloadItems.
     */
    public void onUpdateButtonClick(View self) {
        // checking upload state
        if (ItemRepository.getAccountState().isUnderMaintenance()) {
            DialogHelper.showDialog(321, this);
            return;
        }

        // checking authorization state
        if (!SessionManager.isAuthorized()) {
            DialogHelper.showDialog(304, this);
            return;
        }

        if (this.itemGroup.isCached()) {
            Bundle args = new Bundle(1);
            args.putInt("DIALOG_ARG_ACTION_TYPE_AFTER_CONFIRM_DELETE_ALBUM_CACHE", 1);
            DialogHelper.showDialog(211, args, this);
        } else{
            reloadItems();
        }
    }

    /**
     * Replaces this screen with the grid view of the same group, carrying the parent group and
     * converting the page id.
     */
    public void onGridButtonClick(View self) {
        Intent intent = new Intent(this, AlbumGridActivity.class);
        intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 0));
        intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID"));
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", this.itemGroup.getType());
        intent.putExtra("EXTRA_ITEM_GROUP_ID", this.itemGroup.getId());
        intent.putExtra("EXTRA_PAGE_ID", Analytics.toGridPageId(getIntent().getIntExtra("EXTRA_PAGE_ID", -1)));

        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    public void onBookButtonClick(View self) {
        Intent intent = new Intent(this, AlbumBookActivity.class);
        intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 0));
        intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID"));
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", this.itemGroup.getType());
        intent.putExtra("EXTRA_ITEM_GROUP_ID", this.itemGroup.getId());
        intent.putExtra("EXTRA_PAGE_ID", Analytics.toBookPageId(getIntent().getIntExtra("EXTRA_PAGE_ID", -1)));

        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The view's tag holds the item index as an Integer. An unloaded item does nothing; an item
     * without a location clears the selection instead of selecting it.
     */
    public void onClickPin(View sender) {
        int itemIndex = (Integer)sender.getTag();
        Item item = ItemRepository.getItem(this.itemGroup, itemIndex);
        if (item != null) {
            if (item.hasLocation()) {
                selectItem(item.getId(), itemIndex, false);
                this.mapView.getController().animateTo(item.getGeoPoint());
            } else {
                selectItem(null, -1, false);
            }
        }
    }

    /**
     * Opened with GO_BACK_FROM_VIEWER so that onActivityResult can relaunch or refresh this screen
     * afterwards.
     */
    public void onClickImage(View sender) {
        int index = (Integer)sender.getTag();
        Intent intent = new Intent(this, ItemActivity.class);
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", this.itemGroup.getType());
        intent.putExtra("EXTRA_ITEM_GROUP_ID", this.itemGroup.getId());
        intent.putExtra("EXTRA_ITEM_INDEX", index);
        intent.putExtra("EXTRA_CAN_MOVE_MAPVIEW", true);
        intent.putExtra("EXTRA_PAGE_ID", Analytics.toItemPageId(getIntent().getIntExtra("EXTRA_PAGE_ID", -1)));

        startActivityForResult(intent, GO_BACK_FROM_VIEWER);
    }

    /**
     * Intentionally empty: work happens only when scrolling settles, in onScrollStateChanged.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        return;
    }

    @Override
    public void onSelectionChanged(ItemOverlay itemOverlay, int index, String imageHash) {
        // A pin chosen on the map scrolls the list to it.
        selectItem(imageHash, index, true);
    }

    @Override
    public void onDataChanged(boolean authorized) {
        // Thumbnails are reloaded only while a session is authorized.
        if (authorized) {
            loadVisibleImages();
        }
    }

    @Override
    public void onSortChanged(ImageLoader source, ItemGroup itemGroup, String sortBy, String sortOrder, boolean result, int resultCode) {
        // Reloads whatever the sort result code is.
        reloadItems();
    }

    @Override
    public void onItemGroupUpdated(ImageLoader source, ItemGroup oldItemGroup, ItemGroup newItemGroup, int resultCode) {
        DialogHelper.dismissDialog(2, this);
        // The group is fetched again by type and id, since the update may have replaced the stored
        // object; both header views get the new reference.
        this.itemGroup = ItemRepository.getItemGroup(this.itemGroup.getType(), this.itemGroup.getId());
        this.topView.setItemGroup(this.itemGroup);
        this.bottomView.setItemGroup(this.itemGroup);
        // 16 shows dialog 323 and skips the list update. Otherwise a zero count leaves the list as
        // is, and an already loaded first item calls onItemGroupLoaded directly for page 0, since
        // no load callback would come.
        if (resultCode == 16) {
            DialogHelper.showDialog(323, this);
        } else {
            if (this.itemGroup.getItemCount() > 0) {
                setItemCount(this.itemGroup.getItemCount());
            }
            if (ItemRepository.isItemLoaded(newItemGroup, 0)) {
                onItemGroupLoaded(ImageLoader.getInstance(), newItemGroup, 0, REQUEST_SIZE, 0);
            }
        }
    }

    @Override
    public void onImageLoaded(ImageLoader source, Item item, int size, int position, BitmapDrawable image) {
        // Counted down for every callback, including the early returns below, so the cap in
        // requestThumbnail frees a slot.
        this.thumbnailRequestCount--;

        if (position == -3) {
            ItemRepository.clearCache();
        }

        if (position == -2 || position == -9) {
            return;
        }

        int firstIndex = this.listView.getFirstVisiblePosition();
        int lastIndex = this.listView.getLastVisiblePosition();
        // Only the row still bound to this item gets the image; a row recycled to another item is
        // skipped.
        for (int i = firstIndex; i <= lastIndex; i++) {
            View child = this.listView.getChildAt(i - firstIndex);
            if (item.equals(((ItemViewHolder)child.getTag()).item)) {
                this.adapter.updateView(i, child, image);
                break;
            }
        }

        // Each finished image re-runs the visible pass, which can also start the next page.
        loadVisibleImages();
    }

    @Override
    public void onItemGroupLoaded(ImageLoader source, ItemGroup itemGroup, int request, int size, int resultCode) {
        // Cleared first so that loadVisibleImages below may request the next page.
        this.pendingPageIndex = -1;

        if (resultCode == 16) {
            DialogHelper.showDialog(323, this);
            return;
        }

        // While waiting for the first load, an idle scroll is simulated to build the overlay
        // window from the current position.
        if (this.firstLoad && isRangeLoaded()) {
            onScrollStateChanged(this.listView, 0);
        }

        if (resultCode != -2 && resultCode != -9) {
            // Clamped to 0 because the list may report a negative position before it has rows.
            int firstVisibleItemIndex = Math.max(0, this.listView.getFirstVisiblePosition());
            updateVisibleRange(firstVisibleItemIndex);

            loadVisibleImages();
        }
    }

    @Override
    public void onItemPositionLoaded(ImageLoader source, ItemGroup itemGroup, int request, int size, int position, int index, Item item) {
        // -1 means the position was not found, so the window stays as it is.
        if (index != -1) {
            updateVisibleRange(index);
        }
    }
}
