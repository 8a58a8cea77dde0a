/*
 * Shows an item group as a grid so the user can pick items, or the whole group, to share, then
 * hands the choice to ShareManagerActivity. Item pages and thumbnails are requested from the
 * ImageLoader singleton, and its callbacks refresh the cells that are on screen. Selection lives
 * in two fields, selectAll and selectedIndexes, which the top and bottom bars mirror after each
 * change. Selection survives recreation through the saved-state bundle, and an OK result from the
 * share screen is passed back to the caller before this screen closes.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.text.TextUtils;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.view.ShareAlbumBottomView;
import com.velviro.gadget.mypt.activity.view.ShareAlbumTopView;
import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.loader.ItemGroupLoadListener;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.ImageListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.support.AccountListener;
import com.velviro.gadget.mypt.support.SessionManager;
import app.util2.DateUtil;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;
import com.velviro.gadget.mypt.view.FastScrollGuideListener;
import com.velviro.gadget.mypt.view.FastScrollGuideView;

import java.util.ArrayList;

public class ShareNeosAlbumActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AccountListener, ImageListener, ItemGroupLoadListener, FastScrollGuideListener {

    /**
     * Dialog ids shared by DialogHelper.showDialog and onCreateDialog; each id must have a case
     * there or no dialog is built.
     */
    private static final int DIALOG_ALBUM_FETCH_ERROR = 323;

    private static final int DIALOG_SHARE_ITEM_OFFICIAL_ATTENTION = 245;

    private static final int DIALOG_SELECTED_ITEM_COUNT_LIMIT_ERROR = 225;

    private static final int DIALOG_SELECTED_OTHER_APP_ERROR = 226;

    private static final String STATE_KEY_SELECTED_ALL = "STATE_KEY_SELECTED_ALL";

    private static final String STATE_KEY_SELECTED_INDEXES = "STATE_KEY_SELECTED_INDEXES";

    ItemGroup itemGroup;

    GridView gridView;

    ShareAlbumTopView topView;

    ShareAlbumBottomView bottomView;

    FastScrollGuideView fastScrollGuide;

    ShareItemGridAdapter adapter;

    /**
     * Grid positions, not item ids, with no duplicates because onItemClick toggles them; empty
     * while selectAll is true. startShareManager turns them into ids.
     */
    ArrayList<Integer> selectedIndexes;

    boolean selectAll;

    int shareServiceType;

    /**
     * Set while one page request is in flight; cleared by onItemGroupLoaded or onPause.
     */
    boolean loading;

    /**
     * Count of thumbnail requests in flight, capped at 4 by requestThumbnail.
     */
    int pendingRequests;

    /**
     * Blocks a second launch of a result activity until onActivityResult or onResume clears it.
     */
    boolean resultPending;

    BitmapDrawable getThumbnail(final Item item) {
        return ItemRepository.getThumbnail(item);
    }

    Item getItem(int position) {
        return ItemRepository.getItem(itemGroup, position);
    }

    @Override
    public String getGuideText(FastScrollGuideView fastScrollGuide, int position) {
        Item item = getItem(position);
        if (item != null) {
            // A zero date counts as absent, so the guide shows no text rather than a formatted
            // zero.
            if (itemGroup.isSortedByTakenDate()) {
                return (item.getShootingDate() != 0) ? DateUtil.formatDateLocalized(item.getShootingDate(), true) : null;
            } else if (itemGroup.isSortedByUploadedDate()) {
                return (item.getUploadedDate() != 0) ? DateUtil.formatDateLocalized(item.getUploadedDate(), false) : null;
            } else {
                return item.getTitle();
            }
        } else {
            return null;
        }
    }

    void refreshViews() {
        topView.setup(shareServiceType);
        // Bars are rebuilt from the current selection, so this can run again after a rotation
        // without losing state.
        bottomView.setBarVisible(itemGroup.isSelectable(), itemGroup.getSelectionMode());
        if (selectAll) {
            topView.setAlbumSelected();
            bottomView.setSelectAllActive();
        } else {
            topView.setSelectedItemCount(selectedIndexes.size());
            bottomView.setButtonsEnabled(itemGroup.getSelectionMode(), selectedIndexes.size());
        }
        if (gridView.getAdapter() == null) {
            // The adapter and its tile size are set only on the first call. Example, portrait
            // 1080x1920: min((1080-50)/4, (1920-50)/6) = min(257, 311) = 257 pixels.
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Tiles fit a 4x6 grid in portrait and a 6x4 grid in landscape.
            int tileSize = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? Math.min((displayMetrics.widthPixels - 50) / 4, (displayMetrics.heightPixels - 50) / 6) : Math.min((displayMetrics.widthPixels - 50) / 6, (displayMetrics.heightPixels - 50) / 4);
            adapter.setTileSize(tileSize);
            adapter.setSelectionMode(itemGroup.getSelectionMode());
            gridView.setAdapter(adapter);
        }
        if (gridView.getOnItemClickListener() == null) {
            gridView.setOnItemClickListener(this);
            gridView.setOnItemLongClickListener(this);
        }
        // The first visible position is read before the column count changes and restored after,
        // so the same items stay in view across a rotation.
        int index = gridView.getFirstVisiblePosition();
        gridView.setNumColumns((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? 4 : 6);
        gridView.setSelection(index);
    }

    @Override
    public void onImageLoaded(ImageLoader ms, Item item, int arg , int result, BitmapDrawable drawable) {
        // Decremented for every result, ignored ones too, so the cap in requestThumbnail does not
        // fill up with finished requests.
        pendingRequests--;
        // Result -3 clears the repository cache and still falls through to the update below, since
        // it is neither -2 nor -9.
        if (result == -3) {
            ItemRepository.clearCache();
        }
        if (result == -2 || result == -9) {
            // Ignore.
        } else {
            int first = gridView.getFirstVisiblePosition();
            int last = gridView.getLastVisiblePosition();
            // Only the cell whose holder shows this item gets the new drawable; the loop stops at
            // the first match.
            for (int i = first; i <= last; i++) {
                View itemView = gridView.getChildAt(i - first);
                ItemViewHolder holder = (ItemViewHolder) itemView.getTag();
                if (item.equals(holder.item)) {
                    adapter.updateView(i, itemView, drawable);
                    break;
                }
            }
            refreshVisibleItems();
        }
    }

    @Override
    public void onItemGroupLoaded(ImageLoader ms, ItemGroup group, int start, int count, int result) {
        loading = false;
        // Result 16 opens the fetch error dialog, whose positive button goes through
        // ShareAlbumReloginListener.
        if (result == 16) {
            DialogHelper.showDialog(DIALOG_ALBUM_FETCH_ERROR, this);
        } else if (result == -2 || result == -9) {
            // Ignore.
        } else {
            refreshVisibleItems();
            int firstVisibleIndex = fastScrollGuide.getFirstVisiblePosition();
            // The guide is refreshed only when its first visible position lies inside the loaded
            // range. Example: start 1200, count 1200 refreshes for positions 1200 to 2399.
            if (firstVisibleIndex != GridView.INVALID_POSITION && (start <= firstVisibleIndex && firstVisibleIndex < start + count)) {
                fastScrollGuide.refresh();
            }
        }
    }

    @Override
    public void onFastScrollShown(FastScrollGuideView fastScrollGuide) {
        topView.setVisibility(View.GONE);
        bottomView.setVisibility(View.GONE);
    }

    @Override
    public void onFastScrollHidden(FastScrollGuideView fastScrollGuide) {
        topView.setVisibility(View.VISIBLE);
        if (itemGroup.isSelectable()) {
            bottomView.setVisibility(View.VISIBLE);
        }
        // The bars come back first; if the guide is still up and the last item is in view,
        // scrollToBottom is posted to run after this layout pass.
        if (fastScrollGuide.getVisibility() == View.VISIBLE && gridView.getLastVisiblePosition() == adapter.getCount() - 1) {
            gridView.post(scrollToBottom);
        }
    }

    /**
     * Posted to the grid; onDestroy removes it so it cannot run after the views are released.
     */
    Runnable scrollToBottom = new ScrollToBottomRunnable(this);

    @Override
    public void onDataChanged(boolean internal) {
        if (internal) {
            refreshVisibleItems();
        }
    }

    void refreshVisibleItems() {
        int first = gridView.getFirstVisiblePosition();
        int last = gridView.getLastVisiblePosition();
        for (int i = first; i <= last; i++) {
            // Passing null as the drawable rebinds each visible cell from its current state,
            // without supplying a new image.
            adapter.updateView(i, gridView.getChildAt(i - first), null);
        }
    }

    void clearVisibleThumbnails() {
        int first = gridView.getFirstVisiblePosition();
        int last = gridView.getLastVisiblePosition();
        for (int i = first; i <= last; i++) {
            ItemViewHolder holder = (ItemViewHolder) gridView.getChildAt(i - first).getTag();
            holder.imageView.setImageDrawable(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        fastScrollGuide.hide();
        Item item = getItem(position);
        if (item == null) {
            return;
        }
        boolean updated = false;
        String targetPackageName = getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME");
        // When a target package is set, movies cannot be picked and the error dialog is shown
        // instead.
        if (!TextUtils.isEmpty(targetPackageName) && item.isMovie()) {
            DialogHelper.showDialog(DIALOG_SELECTED_OTHER_APP_ERROR, this);
        } else if (selectAll) {
            selectAll = false;
            selectedIndexes.add(position);
            updated = true;
        } else if (selectedIndexes.contains(position)) {
            // The Integer cast makes ArrayList remove the matching value, not the element at index
            // position.
            selectedIndexes.remove((Integer) position);
            updated = true;
        } else if (selectedIndexes.size() < 100) {
            selectedIndexes.add(position);
            updated = true;
        } else {
            DialogHelper.showDialog(DIALOG_SELECTED_ITEM_COUNT_LIMIT_ERROR, this);
        }
        if (updated) {
            topView.setSelectedItemCount(selectedIndexes.size());
            bottomView.setButtonsEnabled(itemGroup.getSelectionMode(), selectedIndexes.size());
            refreshVisibleItems();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so it does nothing here.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case DIALOG_ALBUM_FETCH_ERROR:
                return DialogHelper.createDialog(id, this, new ShareAlbumReloginListener(this), new DialogNegativeListener(this));
            case DIALOG_SHARE_ITEM_OFFICIAL_ATTENTION:
                return DialogHelper.createDialog(id, this, new ShareConfirmListener(this));
            case DIALOG_SELECTED_ITEM_COUNT_LIMIT_ERROR:
            case DIALOG_SELECTED_OTHER_APP_ERROR:
                return DialogHelper.createDialog(id, this);
            default:
                return null;
        }
    }

    void requestItemsAt(int position) {
        if (!loading) {
            // Pages are aligned to 1200 items. Example: position 2500 loads items 2400 to 3599. A
            // call made while a page is loading is dropped, not queued.
            ImageLoader.getInstance().loadItems(itemGroup, position / 1200 * 1200, 1200, this);
            loading = true;
        }
    }

    void requestThumbnail(Item item) {
        // Requests past the cap of 4 are dropped, not queued.
        if (pendingRequests < 4) {
            ImageLoader.getInstance().loadImage(item, 0, this);
            pendingRequests++;
        }
    }

    public void onBackButtonClick(View view) {
        onBackPressed();
    }

    public void onSelectAllButtonClick(View view) {
        selectAll = true;
        // selectedIndexes is cleared so the two selection states never hold data at once.
        selectedIndexes.clear();
        topView.setAlbumSelected();
        bottomView.setSelectAllActive();
        adapter.notifyDataSetChanged();
    }

    public void onUnselectAllButtonClick(View view) {
        selectAll = false;
        selectedIndexes.clear();
        topView.setSelectedItemCount(0);
        bottomView.setButtonsEnabled(itemGroup.getSelectionMode(), 0);
        adapter.notifyDataSetChanged();
    }

    public void onShareButtonClick(View view) {
        if (itemGroup.isOfficial()) {
            DialogHelper.showDialog(DIALOG_SHARE_ITEM_OFFICIAL_ATTENTION, this);
        } else {
            startShareManager();
        }
    }

    void startShareManager() {
        String[] selectedItems = null;
        // With select-all on, the id list stays null and is sent as null in EXTRA_ITEM_ID_LIST.
        if (!selectAll) {
            selectedItems = new String[selectedIndexes.size()];
            for (int i = 0; i < selectedIndexes.size(); i++) {
                selectedItems[i] = ItemRepository.getItemId(itemGroup, selectedIndexes.get(i).intValue());
            }
        }
        Intent i = new Intent(this, ShareManagerActivity.class);
        i.putExtra("EXTRA_SHARE_SERVICE_TYPE", shareServiceType)
                .putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType())
                .putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId())
                .putExtra("EXTRA_ITEM_ID_LIST", selectedItems)
                .putExtra("EXTRA_SHARE_PACKAGE_NAME", getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME"))
                .putExtra("EXTRA_SHARE_ACTIVITY_NAME", getIntent().getStringExtra("EXTRA_SHARE_ACTIVITY_NAME"))
                .putExtra("EXTRA_SHARE_APP_NAME", getIntent().getStringExtra("EXTRA_SHARE_APP_NAME"));
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(i, 1);
    }

    void returnToSplash() {
        Intent i = new Intent(this, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("EXTRA_DELETE_DATA", true);
        startActivity(i);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cleared for every result, so a cancelled share can be started again.
        resultPending = false;
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Only RESULT_OK closes this screen and passes the result to its caller; other
                // codes leave the grid open.
                setResult(resultCode);
                finish();
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A second launch before the first returns, or one made while finishing, is dropped
        // silently.
        if (!resultPending && !isFinishing()) {
            resultPending = true;
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_neos_album);
        shareServiceType = getIntent().getIntExtra("EXTRA_SHARE_SERVICE_TYPE", 0);
        // The group type defaults to 13 when the extra is missing.
        itemGroup = ItemRepository.getItemGroup(getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", 13), getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID"));
        gridView = (GridView) findViewById(R.id.grid);
        topView = (ShareAlbumTopView) findViewById(R.id.top);
        bottomView = (ShareAlbumBottomView) findViewById(R.id.bottom);
        fastScrollGuide = (FastScrollGuideView) findViewById(R.id.fast_scroll_guide);
        fastScrollGuide.setGridView(gridView);
        fastScrollGuide.setFastScrollGuideListener(this);
        adapter = new ShareItemGridAdapter(this);
        // The list must exist before refreshViews, which reads its size.
        selectedIndexes = new ArrayList<Integer>();
        refreshViews();
        // State is restored after refreshViews because both restore paths update the bars and
        // adapter. Select-all takes precedence over saved indexes.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(STATE_KEY_SELECTED_ALL)) {
                onSelectAllButtonClick(null);
            } else if (savedInstanceState.containsKey(STATE_KEY_SELECTED_INDEXES)) {
                // Each saved index is replayed as a tap, so it passes the same null, movie and
                // limit checks as a live tap.
                for (int index : savedInstanceState.getIntegerArrayList(STATE_KEY_SELECTED_INDEXES)) {
                    onItemClick(gridView, null, index, 0);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending posts are removed before the adapter and views are released, so none can touch
        // them afterwards.
        gridView.removeCallbacks(scrollToBottom);
        adapter = null;
        gridView.setAdapter(null);
        ViewUtils.releaseViews(findViewById(R.id.root));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_KEY_SELECTED_ALL, selectAll);
        outState.putIntegerArrayList(STATE_KEY_SELECTED_INDEXES, selectedIndexes);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Loader callbacks stop here, so the in-flight counters are reset; otherwise loading and
        // pendingRequests would stay set with no callback left to clear them.
        ImageLoader.getInstance().removeListener(this);
        loading = false;
        pendingRequests = 0;
        SessionManager.removeListener(this);
        fastScrollGuide.hide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on return, so the share button works again even if no result was delivered.
        resultPending = false;
        SessionManager.addListener(this);
        refreshVisibleItems();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the drawables of visible cells while the screen is not shown; onResume then runs
        // refreshVisibleItems over the visible cells.
        clearVisibleThumbnails();
    }

}
