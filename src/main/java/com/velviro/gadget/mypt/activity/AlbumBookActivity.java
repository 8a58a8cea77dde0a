/*
 * Displays one item group as a paged book in a ViewPager, with a top bar, a bottom bar and a
 * scroll guide over it. A PageIndexer maps each pager page and slot to an item index, and it is
 * sorted or shuffled according to the saved shuffle setting. Pages fill lazily: showPage and
 * refreshPages call loadPageImages, which asks the shared ImageLoader for item blocks or
 * thumbnails, and the answers return through onItemGroupLoaded and onImageLoaded to fill the page
 * views. In slide show mode the next page is preloaded and advanceSlideShow posts the following
 * slide on the shared Handler, which also carries the auto-scroll task that touches and the scroll
 * guide reschedule.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.viewpager.widget.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.view.AlbumBookBottomView;
import com.velviro.gadget.mypt.activity.view.AlbumBookPageView;
import com.velviro.gadget.mypt.activity.view.AlbumBookTopView;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.data.ShuffleSettings;
import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.loader.ItemGroupLoadListener;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.ItemGroupChangeListener;
import com.velviro.gadget.mypt.loader.ImageListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.support.AccountListener;
import com.velviro.gadget.mypt.support.SessionManager;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.PageIndexer;
import com.velviro.gadget.mypt.util.ViewUtils;
import com.velviro.gadget.mypt.view.ScrollGuideListener;
import com.velviro.gadget.mypt.view.ScrollGuideView;

import app.util2.LayoutUtil;

/**
 * Registers itself as the pager, account, image, group-change, group-load and scroll-guide
 * listener, so all loader results and UI events come back into this one object on the calling
 * thread.
 */
public class AlbumBookActivity extends Activity implements
        ViewPager.OnPageChangeListener, AccountListener, ImageListener, ItemGroupChangeListener, ItemGroupLoadListener, ScrollGuideListener {

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; they must stay in step
     * across both methods.
     */
    private static final String STATE_KEY_INDEXER = "STATE_KEY_INDEXER";
    private static final String STATE_KEY_CURRENT_POSITION = "STATE_KEY_CURRENT_POSITION";
    private static final String STATE_KEY_SLIDE_SHOW_START_POSITION = "STATE_KEY_SLIDE_SHOW_START_POSITION";

    AlbumBookTopView topView;
    AlbumBookBottomView bottomView;
    ScrollGuideView scrollGuide;
    ViewPager pager;
    AlbumBookPagerAdapter pagerAdapter;

    /**
     * Set when startActivityForResult launches something and cleared in onActivityResult and
     * onResume, so a second launch before either of those is ignored.
     */
    boolean launchingActivity;
    boolean needsRefresh;
    /**
     * Stays -1 from onCreate until showPage runs for the first time, so early calls on it pass -1
     * as a pager index.
     */
    int currentPosition;
    ItemGroup itemGroup;
    /**
     * Blocks requestPageItems while one item-block request is outstanding; cleared in
     * onItemGroupLoaded and in onPause.
     */
    boolean loadingPage;
    Handler handler;
    PageIndexer indexer;
    /**
     * -1 means no slide show is running; any other value means one is, and that value is saved and
     * restored with the instance state.
     */
    int slideShowStart;
    /**
     * Timestamp from setSlideShowStart that advanceSlideShow subtracts from the current time to
     * shorten the next delay; -1 while stopped.
     */
    long slideShowStartTime;
    /**
     * Last error code from a loader callback, reset to 0 on resume and on valid data.
     */
    int lastErrorCode;

    /**
     * Both tasks run on the handler field, and onDestroy removes them from it so neither can fire
     * after teardown.
     */
    Runnable autoScrollRunnable = new AutoScrollTask(this);
    Runnable slideShowRunnable = new SlideShowTask(this);

    @Override
    public void onDataChanged(boolean valid) {
        // Invalid data is ignored here; only valid data closes dialogs 306 and 318 and rebuilds
        // the pages.
        if (valid) {
            DialogHelper.dismissDialog(306, this);
            DialogHelper.dismissDialog(318, this);
            this.lastErrorCode = 0;
            this.refreshPages();
        }
    }

    @Override
    public void onPageSelected(int position) {
        this.showPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Starting a drag runs the auto-scroll task at once, but only when the scroll guide is
        // idle, because scheduleAutoScroll checks that state.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            this.scheduleAutoScroll(0);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onActionButtonClick(View v) {
        DialogHelper.showDialog(110, this);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The guard drops repeat launches, for instance a double tap on an item, and any launch
        // while the activity is finishing.
        if (this.launchingActivity || this.isFinishing()) {
            return;
        }
        this.launchingActivity = true;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.launchingActivity = false;
        // Request code 1 comes from openItemDetail; result code 1 switches to the map screen using
        // the group and item index returned in data, keeping the parent group from this activity's
        // intent.
        if (requestCode == 1) {
            if (resultCode == 1) {
                Intent intent = new Intent(this, AlbumMapActivity.class);
                intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", this.getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 0));
                intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", this.getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID"));
                intent.putExtra("EXTRA_ITEM_GROUP_TYPE", data.getIntExtra("EXTRA_ITEM_GROUP_TYPE", 13));
                intent.putExtra("EXTRA_ITEM_GROUP_ID", data.getStringExtra("EXTRA_ITEM_GROUP_ID"));
                intent.putExtra("EXTRA_ITEM_INDEX", data.getIntExtra("EXTRA_ITEM_INDEX", 0));
                intent.putExtra("EXTRA_PAGE_ID", Analytics.toMapPageId(this.getIntent().getIntExtra("EXTRA_PAGE_ID", -1)));
                this.startActivity(intent);
                this.finish();
                overridePendingTransition(0, 0);
            } else {
                // Any other result from the item screen only sets needsRefresh.
                this.needsRefresh = true;
            }
        }
    }

    public void onBackButtonClick(View v) {
        finish();
        overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
    }

    @Override
    public void onBackPressed() {
        // A back press during a slide show stops the show and leaves the activity open; a second
        // press then exits with the close animation.
        if (this.slideShowStart != -1) {
            this.stopSlideShow();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields below must be set before setupViews, which reads itemGroup, the views and the
        // adapter.
        this.setContentView(R.layout.album_book);
        this.itemGroup     = ItemRepository.getItemGroup(
                this.getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", 13),
                this.getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID"));
        // The scroll guide is taken from the bottom view, so the bottom view has to be found
        // first.
        this.currentPosition = -1;
        this.topView         = (AlbumBookTopView) this.findViewById(R.id.top);
        this.bottomView      = (AlbumBookBottomView) this.findViewById(R.id.bottom);
        this.pager           = (ViewPager) this.findViewById(R.id.pager);
        this.scrollGuide     = this.bottomView.getScrollGuideView();
        this.pagerAdapter    = new AlbumBookPagerAdapter(this);
        this.handler         = new Handler();
        this.slideShowStart  = -1;
        this.setupViews();
        // On restore the page count is set before setCurrentItem, because setPageCount re-attaches
        // the adapter and resets the scroll guide to position 0.
        if (savedInstanceState != null) {
            this.indexer = (PageIndexer) savedInstanceState.getParcelable(STATE_KEY_INDEXER);
            this.setPageCount(this.indexer.getPageCount());
            this.pager.setCurrentItem(savedInstanceState.getInt(STATE_KEY_CURRENT_POSITION));
            // The saved start value is -1 when no show was running, so a show restarts only if one
            // was active at save time.
            if (savedInstanceState.getInt(STATE_KEY_SLIDE_SHOW_START_POSITION) != -1) {
                this.startSlideShow(savedInstanceState.getInt(STATE_KEY_SLIDE_SHOW_START_POSITION));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Dialogs 304 and 306 share one retry and cancel pair, 323 gets relogin handlers, 211 the
        // cache reload handler and 110 the action handler; 2, 318 and 321 get no listeners, and
        // unknown ids return null.
        switch (id) {
            case 304:
            case 306:
                return DialogHelper.createDialog(id, this,
                        new RetryDialogListener(this),
                        new BookLoadErrorCancelListener(this));
            case 323:
                return DialogHelper.createDialog(id, this,
                        new BookReloginListener(this),
                        new BookReloginCancelListener(this));
            case 211:
                return DialogHelper.createDialog(id, this,
                        new BookCacheReloadListener(this));
            case 110:
                return DialogHelper.createDialog(id, this,
                        new ActionDialogListener(this));
            case 2:
            case 318:
            case 321:
                return  DialogHelper.createDialog(id, this);
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending auto-scroll and slide tasks are removed before the adapter is detached and the
        // views released, so no task touches a destroyed pager.
        this.handler.removeCallbacks(this.autoScrollRunnable);
        this.handler.removeCallbacks(this.slideShowRunnable);
        this.pager.setAdapter(null);
        this.pagerAdapter = null;
        ViewUtils.releaseViews(this.findViewById(R.id.root));
    }

    @Override
    public void onScrollGuidePositionChanged(ScrollGuideView source, int position, int previousPosition) {
        this.pager.setCurrentItem(position, true);
    }

    @Override
    public void onScrollGuideStateChanged(ScrollGuideView source, int state) {
        // State 0 is the idle state that scheduleAutoScroll requires; it rearms the timer for 4000
        // ms, while state 1 cancels any pending run.
        switch (state) {
            case 0:
                this.scheduleAutoScroll(4000);
                break;
            case 1:
                this.handler.removeCallbacks(this.autoScrollRunnable);
                break;
        }
    }

    /**
     * Hands the current group and the parent group from the intent to the grid screen and finishes
     * this one, with no transition animation.
     */
    public void onGridButtonClick(View v) {
        Intent intent = new Intent(this, AlbumGridActivity.class);
        intent.putExtra(
                "EXTRA_PARENT_ITEM_GROUP_TYPE", this.getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 0));
        intent.putExtra(
                "EXTRA_PARENT_ITEM_GROUP_ID", this.getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID"));
        intent.putExtra(
                "EXTRA_ITEM_GROUP_TYPE", this.itemGroup.getType());
        intent.putExtra(
                "EXTRA_ITEM_GROUP_ID", this.itemGroup.getId());
        intent.putExtra("EXTRA_PAGE_ID", Analytics.toGridPageId(this.getIntent().getIntExtra("EXTRA_PAGE_ID", -1)));
        this.startActivity(intent);
        this.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Same hand-off as the grid button, but to the map screen with a map page id for analytics.
     */
    public void onMapButtonClick(View v) {
        Intent intent = new Intent(this, AlbumMapActivity.class);
        intent.putExtra(
                "EXTRA_PARENT_ITEM_GROUP_TYPE", this.getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 0));
        intent.putExtra(
                "EXTRA_PARENT_ITEM_GROUP_ID", this.getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID"));
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", this.itemGroup.getType());
        intent.putExtra("EXTRA_ITEM_GROUP_ID", this.itemGroup.getId());
        intent.putExtra("EXTRA_PAGE_ID", Analytics.toMapPageId(this.getIntent().getIntExtra("EXTRA_PAGE_ID", -1)));
        this.startActivity(intent);
        this.finish();
        overridePendingTransition(0, 0);
    }

    public void onPageItemClick(AlbumBookPageView source, int index) {
        // Index -1 is handled apart from item slots: a tap while the bars are hidden fades them in
        // and restarts the 4000 ms timer, and a tap while they show runs the auto-scroll task at
        // once; other indexes open the item they map to on the current page.
        switch (index) {
            case -1:
                if (this.topView.getVisibility() != View.VISIBLE) {
                    this.topView.fadeIn();
                    this.bottomView.fadeIn();
                    this.handler.removeCallbacks(this.autoScrollRunnable);
                    this.scheduleAutoScroll(4000);
                } else {
                    this.scheduleAutoScroll(0);
                }
                break;
            default:
                this.openItemDetail(this.toItemIndex(this.currentPosition, index));
                break;
        }
        // Any tap on a page, whether on an item or not, ends a running slide show.
        this.stopSlideShow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ImageLoader.getInstance().removeListener(this);
        // Clears the flag so requestPageItems can send a new block request after resume, even if
        // the last one never reported back.
        this.loadingPage = false;
        SessionManager.removeListener(this);
        // Cancels outstanding image requests for the visible page while the activity is not in
        // front.
        this.releasePageImages(this.currentPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.trackPage(this.getIntent().getIntExtra("EXTRA_PAGE_ID", -1));
        this.launchingActivity = false;
        this.lastErrorCode     = 0;
        SessionManager.addListener(this);
        // The indexer is checked against the group's item count before pages load, so page-to-item
        // mapping matches the current group size.
        this.refreshIndexer();
        if (!this.itemGroup.isLoaded()) {
            this.loadItemGroup();
        }
        else {
            this.refreshPages();
        }
        this.topView.showNow();
        this.bottomView.showNow();
        // Removing first keeps a single pending auto-scroll post instead of stacking one per
        // resume.
        this.handler.removeCallbacks(this.autoScrollRunnable);
        this.scheduleAutoScroll(4000);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These dialogs are closed before saving so they are not restored with the activity.
        DialogHelper.dismissDialog(306, this);
        DialogHelper.dismissDialog(318, this);
        DialogHelper.dismissDialog(2, this);
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_KEY_INDEXER, this.indexer);
        // The pager's own current item is saved rather than currentPosition, which can still be -1
        // before any page was shown.
        outState.putInt(STATE_KEY_CURRENT_POSITION, this.pager.getCurrentItem());
        outState.putInt(STATE_KEY_SLIDE_SHOW_START_POSITION, this.slideShowStart);
    }

    public void onShuffleButtonClick(View v) {
        ShuffleSettings s = ItemRepository.getShuffleSettings();
        // The toggled setting is saved, shown on the bottom button and applied to the indexer;
        // resetIndexer resets the page count, which sends the guide back to page 0.
        s.setShuffle(!s.isShuffle());
        ItemRepository.saveShuffleSettings(s);
        this.bottomView.setButtonEnabled(s.isShuffle());
        this.resetIndexer();
        this.scheduleAutoScroll(0);
        // Event 30 is sent when shuffle turns on and 31 when it turns off.
        Analytics.trackEvent(s.isShuffle() ? 30 : 31);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.pagerAdapter.release();
    }

    public void onUpdateButtonClick(View v) {
        // The checks run in order: maintenance shows 321, logged out shows 304, a cached group
        // asks through 211, and only otherwise is the group reloaded at once.
        if (ItemRepository.getAccountState().isUnderMaintenance()) {
            DialogHelper.showDialog(321, this);
            return;
        }
        if (!SessionManager.isLoggedIn()) {
            DialogHelper.showDialog(304, this);
            return;
        }
        if (this.itemGroup.isCached()) {
            DialogHelper.showDialog(211, this);
        }
        else {
            this.loadItemGroup();
            this.scheduleAutoScroll(0);
        }
    }

    /**
     * Shows the next slide only when both the current page and the next one (wrapping to 0) have
     * finished loading. Otherwise it returns, and onImageLoaded calls it again when a
     * thumbnail lands on either page. Example of the delay: 3200 ms after the start gives 1800 ms,
     * and 4500 ms gives 1000 ms.
     */
    void advanceSlideShow() {
        if (this.slideShowStart == -1) {
            return;
        }
        int senderIndex   = this.currentPosition;
        int receiverIndex = senderIndex + 1 < this.pagerAdapter.getCount() ? senderIndex + 1 : 0;
        if (receiverIndex == 0) {
            this.pagerAdapter.updateItem(null, 0);
        }
        this.loadPageImages(receiverIndex);
        if (!this.pagerAdapter.isPageLoaded(senderIndex) || !this.pagerAdapter.isPageLoaded(receiverIndex)) {
            return;
        }
        // Keeps at least one second between slides, five seconds when loading was fast
        this.handler.postDelayed(this.slideShowRunnable, Math.max(1000L, 5000L - (System.currentTimeMillis() - this.slideShowStartTime)));
    }

    /**
     * Cancels the type 0 request, the one that requestImage issues for a full image.
     */
    void cancelImageRequest(Item item) {
        ImageLoader.getInstance().cancel(item, 0, this);
    }

    /**
     * Cancels requests of types 2 and 3 for the item, which releasePageImages uses for slots that
     * have not finished loading.
     */
    void cancelImageRequests(Item item) {
        ImageLoader.getInstance().cancel(item, 2, this);
        ImageLoader.getInstance().cancel(item, 3, this);
    }

    Item getItemAt(int itemIndex, int position) {
        Item item = ItemRepository.getItem(this.itemGroup, itemIndex);
        // Items come straight from the repository; prefetching is tried only during a slide show
        // and past the first half block of pages.
        if (item == null || this.slideShowStart == -1 || position <= PageIndexer.patternWidth / 2) {
            return item;
        }
        // During a slide show, prefetch the items of the next block of pages
        int nextIndex = (PageIndexer.patternWidth / 2 + position) / PageIndexer.patternWidth * PageIndexer.patternWidth;
        if (nextIndex < this.indexer.getPageCount()) {
            int startIndex = this.toItemIndex(nextIndex, 0);
            // The first slot of that block's first page is checked; if its item is missing the
            // whole block containing it is requested.
            if (!ItemRepository.isItemLoaded(this.itemGroup, startIndex)) {
                this.requestPageItems(startIndex);
            }
        }
        return item;
    }

    BitmapDrawable loadBitmap(Item item) {
        return ItemRepository.getThumbnail(item);
    }

    @Override
    public void onItemGroupLoaded(ImageLoader source, ItemGroup previousItemGroup, int type, int param, int errorCode) {
        this.loadingPage = false;
        // lastErrorCode equals errorCode from here on, so the slide-show checks below test the
        // same value.
        this.lastErrorCode = errorCode;
        // Code 16 always shows the relogin dialog and stops, whether or not a slide show is
        // running.
        if (errorCode == 16) {
            DialogHelper.showDialog(323, this);
            return;
        }
        // During a slide show, codes -9, -3 and -2 each show their dialog and stop; outside one,
        // -2 and -9 only stop below, and -3 still refreshes the pages.
        if (this.slideShowStart != -1) {
            if (errorCode == -9) {
                DialogHelper.showDialog(321, this);
                return;
            }
            if (this.lastErrorCode == -3) {
                DialogHelper.showDialog(318, this);
                return;
            }
            if (this.lastErrorCode == -2) {
                DialogHelper.showDialog(306, this);
                return;
            }
        }
        if (errorCode == -2 || errorCode == -9) {
            return;
        }
        // An empty adapter means loadItemGroup set the page count to 0, so the indexer is applied
        // again to restore the real page count.
        if (this.pagerAdapter.getCount() == 0) {
            this.resetIndexer();
        }
        this.refreshPages();
    }

    @Override
    public void onItemGroupUpdated(ImageLoader source, ItemGroup previousItemGroup, ItemGroup currentItemGroup, int errorCode) {
        // Dialog 2 is the one loadItemGroup shows before the update starts.
        DialogHelper.dismissDialog(2, this);
        // The group is fetched again by type and id so this activity holds the repository's
        // current object, not the one it started with.
        this.itemGroup = ItemRepository.getItemGroup(this.itemGroup.getType(), this.itemGroup.getId());
        this.topView.setItemGroup(this.itemGroup);
        if (errorCode == 16) {
            DialogHelper.showDialog(323, this);
            return;
        }
        // Only a successful update rebuilds the indexer from the new item count; other non-16
        // codes keep the old mapping.
        if (errorCode == 0) {
            this.indexer = new PageIndexer(this.itemGroup.getItemCount(), false);
            this.resetIndexer();
        }
    }

    @Override
    public void onImageLoaded(ImageLoader source, Item item, int type, int param, BitmapDrawable bitmap) {
        this.lastErrorCode = param;
        // Code -3 clears the repository cache before any other check, in or out of a slide show.
        if (param == -3) {
            ItemRepository.clearCache();
        }
        if (this.slideShowStart != -1) {
            if (param == -9) {
                DialogHelper.showDialog(321, this);
                return;
            }
            if (this.lastErrorCode == -3) {
                DialogHelper.showDialog(318, this);
                return;
            }
            if (this.lastErrorCode == -2) {
                DialogHelper.showDialog(306, this);
                return;
            }
        }
        if (param == -2 || param == -9) {
            return;
        }
        AlbumBookPageView view   = this.pagerAdapter.findPage(item);
        if (view != null) {
            // Only the first slot holding this item is handled; every path inside the match
            // returns.
            for (int i = 0, count = view.getItemCount(); i < count; i++) {
                if (!item.equals(view.getItem(i))) {
                    continue;
                }
                if (view.isLoaded(i)) {
                    return;
                }
                // A null result from setThumbnail leads to a new request of the same kind: type 0
                // asks for the full image again, any other type for a thumbnail.
                if (view.setThumbnail(i, bitmap, type) != null) {
                    int nextPagerIndex = this.currentPosition + 1 < this.pagerAdapter.getCount() ?
                            this.currentPosition + 1 : 0;
                    // A new thumbnail on the current or next page may complete both, so
                    // advanceSlideShow is tried; it returns at once when no show is running.
                    if (view == this.pagerAdapter.getPage(this.currentPosition) || view == this.pagerAdapter.getPage(nextPagerIndex)) {
                        this.advanceSlideShow();
                    }
                }
                else {
                    if (type == 0) {
                        this.requestImage(item);
                    }
                    else {
                        this.requestThumbnail(item);
                    }
                }
                return;
            }
        }
    }

    void loadItemGroup() {
        // Emptying the pager first makes onItemGroupLoaded see zero pages and call resetIndexer.
        this.setPageCount(0);
        DialogHelper.showDialog(2, this);
        ItemGroup parent = ItemRepository.getItemGroup(
                this.getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 0),
                this.getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID"));
        ImageLoader.getInstance().updateItemGroup(parent, this.itemGroup, this);
    }

    /**
     * Skips loaded slots and requests thumbnails for the rest; the first slot with no item yet
     * triggers a block request for its item index and ends the loop, so later slots wait for that
     * block.
     */
    void loadPageImages(int pagerIndex) {
        AlbumBookPageView view = this.pagerAdapter.getPage(pagerIndex);
        if (view == null) {
            return;
        }
        for (int i = 0, count = view.getItemCount(); i < count; i++) {
            Item item = view.getItem(i);
            if (item == null) {
                this.requestPageItems(this.toItemIndex(pagerIndex, i));
                break;
            }
            else if (view.isLoaded(i)) {
                continue;
            }
            this.requestThumbnail(item);
        }
    }

    void openItemDetail(int itemIndex) {
        Intent intent = new Intent(this, ItemActivity.class);
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", this.itemGroup.getType());
        intent.putExtra("EXTRA_ITEM_GROUP_ID", this.itemGroup.getId());
        intent.putExtra("EXTRA_ITEM_INDEX", itemIndex);
        intent.putExtra("EXTRA_CAN_MOVE_MAPVIEW", true);
        intent.putExtra("EXTRA_PAGE_ID", Analytics.toItemPageId(getIntent().getIntExtra("EXTRA_PAGE_ID", -1)));
        // Goes through the overridden startActivityForResult, so the launch guard applies, and
        // request code 1 is the one onActivityResult checks.
        this.startActivityForResult(intent, 1);
    }

    void refreshIndexer() {
        // The indexer is rebuilt only when missing or when its total differs from the group size,
        // for example after a group grows from 40 to 45 items.
        if (this.indexer == null || this.indexer.getTotal() != this.itemGroup.getItemCount()) {
            this.indexer = new PageIndexer(this.itemGroup.getItemCount(), false);
            this.resetIndexer();
        }
    }

    void refreshPages() {
        // The adapter is cleared, then the current page and, during a show, the next page reload.
        this.pagerAdapter.clear();
        this.needsRefresh = false;
        this.loadPageImages(this.currentPosition);
        if (this.slideShowStart != -1) {
            this.loadPageImages(this.currentPosition + 1 < this.pagerAdapter.getCount() ?
                    this.currentPosition + 1 : 0);
        }
    }

    void releasePageImages(int pagerIndex) {
        AlbumBookPageView view = this.pagerAdapter.getPage(pagerIndex);
        if (view == null) {
            return;
        }
        // Stops at the first empty slot, like loadPageImages; a non-blank slot has its full-image
        // request cancelled and an unfinished one its type 2 and 3 requests.
        for (int i = 0, count = view.getItemCount(); i < count; i++) {
            Item item = view.getItem(i);
            if (item == null) {
                break;
            }
            if (!view.isBlank(i)) {
                this.cancelImageRequest(item);
            }
            if (!view.isLoaded(i)) {
                this.cancelImageRequests(item);
            }
        }
    }

    void requestImage(Item item) {
        ImageLoader.getInstance().loadImage(item, 0, this);
    }

    void requestPageItems(int startIndex) {
        if (this.loadingPage) {
            return;
        }
        // Items are requested in blocks of 1200
        ImageLoader.getInstance().loadItems(this.itemGroup, startIndex / 1200 * 1200, 1200, this);
        // Set after the request is sent and cleared when onItemGroupLoaded reports back.
        this.loadingPage = true;
    }

    void requestThumbnail(Item item) {
        ImageLoader.getInstance().loadImage(item, LayoutUtil.getImageType(item, true), this);
    }

    void resetIndexer() {
        // Both branches end in setPageCount, which re-attaches the adapter and returns the scroll
        // guide to position 0.
        if (ItemRepository.getShuffleSettings().isShuffle()) {
            this.indexer.shuffle();
        }
        else {
            this.indexer.sort();
        }
        this.setPageCount(this.indexer.getPageCount());
    }

    void scheduleAutoScroll(int delay) {
        // Does nothing unless the scroll guide is idle; a delay of 0 runs the task on this call
        // instead of posting it.
        if (this.scrollGuide.getState() != 0) {
            return;
        }
        if (delay == 0) {
            this.autoScrollRunnable.run();
        }
        else {
            this.handler.postDelayed(this.autoScrollRunnable, delay);
        }
    }

    void setPageCount(int count) {
        this.pagerAdapter.setCount(count);
        this.scrollGuide.setCurrentPosition(0);
        // The guide's maximum is the last page index, floored at 0: 5 pages give 4, and 0 pages
        // give 0.
        this.scrollGuide.setMaxPosition(Math.max(0, count - 1));
        // Setting the adapter again makes the pager rebuild its pages for the new count.
        this.pager.setAdapter(this.pagerAdapter);
    }

    void setSlideShowStart(int slideShowStart) {
        this.slideShowStart = slideShowStart;
        // Starting records the time for advanceSlideShow, keeps the screen on and sends event 29.
        if (slideShowStart != -1) {
            this.slideShowStartTime = System.currentTimeMillis();
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Analytics.trackEvent(29);
        }
        else {
            this.slideShowStartTime = -1L;
            // Stopping releases the preloaded next page, which showPage keeps during a show.
            this.releasePageImages(this.currentPosition + 1 < this.pagerAdapter.getCount() ? this.currentPosition + 1 : 0);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    void setupViews() {
        this.topView.setItemGroup(this.itemGroup);
        // The top button is enabled only when the group has at least one item.
        this.topView.setButtonEnabled(this.itemGroup.getItemCount() > 0);
        this.bottomView.setButtonEnabled(ItemRepository.getShuffleSettings().isShuffle());
        this.scrollGuide.setScrollGuideViewListener(this);
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        // The 30 dp page margin is converted to pixels for the current screen density.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0F, this.getResources().getDisplayMetrics()));
    }

    void showPage(int pagerIndex) {
        // Outside a slide show, leaving a page cancels its outstanding requests; during one,
        // nothing is released here and the next page is preloaded.
        if (this.currentPosition != pagerIndex && this.slideShowStart == -1) {
            this.releasePageImages(this.currentPosition);
        }
        this.currentPosition = pagerIndex;
        this.scrollGuide.setCurrentPosition(pagerIndex);
        this.loadPageImages(pagerIndex);
        if (this.slideShowStart != -1) {
            this.loadPageImages(pagerIndex + 1 < this.pagerAdapter.getCount() ? pagerIndex + 1 : 0);
        }
    }

    /**
     * The argument is stored as slideShowStart, so any value other than -1 starts a show; onCreate
     * passes the saved value back in.
     */
    void startSlideShow(int startTimes) {
        this.setSlideShowStart(startTimes);
        int pageIndex = this.currentPosition + 1 < this.pagerAdapter.getCount() ? this.currentPosition + 1 : 0;
        // Wrapping to page 0 mirrors advanceSlideShow, which makes the same updateItem call before
        // preloading.
        if (pageIndex == 0) {
            this.pagerAdapter.updateItem(null, 0);
        }
        this.loadPageImages(pageIndex);
        this.advanceSlideShow();
        // Runs the auto-scroll task immediately, if the scroll guide is idle.
        this.scheduleAutoScroll(0);
    }

    void stopSlideShow() {
        this.setSlideShowStart(-1);
        // Removes a slide that advanceSlideShow already posted, so no further page change fires.
        this.handler.removeCallbacks(this.slideShowRunnable);
    }

    /**
     * Both mappings go through the indexer, so they follow its current sorted or shuffled order.
     */
    int toItemIndex(int pagerIndex, int pageItemIndex) {
        return this.indexer.mapPage(pagerIndex, pageItemIndex);
    }

    int toPageIndex(int itemIndex) {
        return this.indexer.getPageOfItem(itemIndex);
    }

    void returnToSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        // Clears activities above the splash screen and sets the data-deletion extra for it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_DELETE_DATA", true);
        this.startActivity(intent);
        overridePendingTransition(0, 0);
    }

}
