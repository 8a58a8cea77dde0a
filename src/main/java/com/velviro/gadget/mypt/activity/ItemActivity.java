/*
 * Shows the items of one ItemGroup as swipeable full-screen pages, with top and bottom control
 * bars that hide after a delay. A page change goes through onPageSelected and selectPage to
 * updateCurrentView, which asks the shared ImageLoader for images, item chunks or video metadata.
 * Loader results come back through the listener callbacks, which update the page or show a dialog
 * keyed by number. Play, rotate and auto-play check account maintenance first and then login.
 * Slide show, item info and share open other activities, and onActivityResult restores the viewer
 * state afterwards.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.viewpager.widget.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.view.ItemBottomView;
import com.velviro.gadget.mypt.activity.view.ItemPageView;
import com.velviro.gadget.mypt.activity.view.ItemPageViewListener;
import com.velviro.gadget.mypt.activity.view.ItemTopView;
import com.velviro.gadget.mypt.activity.view.ItemViewPager;
import com.velviro.gadget.mypt.activity.view.ItemViewPagerCallback;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.loader.ItemGroupLoadListener;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.ImageListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.loader.ImageTypeListener;
import com.velviro.gadget.mypt.loader.SlideShowCheckListener;
import com.velviro.gadget.mypt.loader.ItemLoadListener;
import com.velviro.gadget.mypt.loader.RotateListener;
import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.support.AccountListener;
import app.broadcast.ScreenUnlockReceiver;
import com.velviro.gadget.mypt.support.SessionManager;
import app.broadcast.ScreenUnlockReceiver.ScreenUnlockListener;
import app.util2.CacheStore;
import com.velviro.gadget.mypt.util.DialogHelper;
import app.util2.LayoutUtil;
import app.util2.ShareTargets;
import com.velviro.gadget.mypt.util.ViewUtils;

import java.util.ArrayList;

public class ItemActivity extends Activity implements ViewPager.OnPageChangeListener, ItemPageViewListener, ItemViewPagerCallback, AccountListener, ScreenUnlockListener, ItemLoadListener, RotateListener, ImageTypeListener, SlideShowCheckListener, ImageListener, ItemGroupLoadListener {

    // フィールド

    ItemGroup itemGroup;
    /**
     * Index of the selected page, or -1 before the first selection; loader callbacks compare
     * against it to act only on the visible page.
     */
    int currentIndex;
    ItemViewPager pager;
    ItemTopView topView;
    ItemBottomView bottomView;
    ItemPagerAdapter adapter;
    Handler handler;
    /**
     * Run at once by scheduleHide(0) or posted with a delay; callers remove pending posts first so
     * only one hide is queued.
     */
    Runnable hideControlsRunnable = new HideControlsRunnable(this);
    /**
     * Share target chosen in the share dialog, kept across recreation in onSaveInstanceState and
     * cleared once startShare launches.
     */
    ResolveInfo resolveInfo;
    /**
     * When true, the slide-show button skips the maintenance and login checks and opens
     * ItemSlideShowActivity; when false, it opens ItemNmsSlideShowActivity after those checks.
     */
    boolean canSlideShow;
    /**
     * When false, updateCurrentView only refreshes a video page's progress instead of starting
     * playback; set false after returning from another activity and true again in resetViewer.
     */
    boolean autoPlay;
    /**
     * Start index of the item chunk being loaded, or -1 when none is pending; it blocks a second
     * loadChunkAround request until onItemGroupLoaded or onPause resets it.
     */
    int pageChunkStart;
    /**
     * Set when an activity is launched for a result, so repeated taps don't start a second one
     * before onActivityResult or resetViewer clears it.
     */
    boolean activityLaunching;

    // 公開メソッド

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the closing slide animation in place of the default back transition.
        overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
    }

    public void onBackButtonClick(View view) {
        onBackPressed();
    }

    public void onStopButtonClick(View view) {
        // Cancels the pending hide before posting a new one, so the bars stay up a full 4000 ms
        // after each tap; every control button below does the same.
        handler.removeCallbacks(hideControlsRunnable);
        scheduleHide(4000);
        ItemPageView page = adapter.getPage(pager.getCurrentItem());
        stopPlayback(page);
    }

    public void onPlayButtonClick(View view) {
        handler.removeCallbacks(hideControlsRunnable);
        scheduleHide(4000);
        // Maintenance is checked before login, so a user who is not logged in during maintenance
        // sees dialog 321, not 304.
        if (ItemRepository.getAccountState().isUnderMaintenance()) {
            DialogHelper.showDialog(321, this);
        } else if (!SessionManager.isLoggedIn()) {
            DialogHelper.showDialog(304, this);
        } else {
            ItemPageView page = adapter.getPage(pager.getCurrentItem());
            playItem(page);
        }
    }

    public void onSlideShowButtonClick(View view) {
        handler.removeCallbacks(hideControlsRunnable);
        scheduleHide(4000);
        // With canSlideShow true, neither check applies and the slide show starts straight away.
        if (!canSlideShow && ItemRepository.getAccountState().isUnderMaintenance()) {
            DialogHelper.showDialog(321, this);
        } else if (!canSlideShow && !SessionManager.isLoggedIn()) {
            DialogHelper.showDialog(304, this);
        } else {
            startSlideShow();
        }
    }

    public void onShareButtonClick(View view) {
        handler.removeCallbacks(hideControlsRunnable);
        scheduleHide(4000);
        Bundle bundle = new Bundle(1);
        // The movie flag travels in the bundle to onCreateDialog, where case 150 reads it back as
        // IS_MOVIE.
        bundle.putBoolean("IS_MOVIE", adapter.getItem(currentIndex).isMovie());
        DialogHelper.showDialog(150, bundle, this);
    }

    public void onRotateButtonClick(View view) {
        handler.removeCallbacks(hideControlsRunnable);
        scheduleHide(4000);
        if (ItemRepository.getAccountState().isUnderMaintenance()) {
            DialogHelper.showDialog(321, this);
        } else if (!SessionManager.isLoggedIn()) {
            DialogHelper.showDialog(304, this);
        } else {
            startRotate();
        }
    }

    public void onDownloadButtonClick(View view) {
        handler.removeCallbacks(hideControlsRunnable);
        scheduleHide(4000);

        // Storage unavailable shows dialog 203; otherwise a size dialog is picked from the item's
        // longer side.
        if (!CacheStore.isPublicStorageReady()) {

            DialogHelper.showDialog(203, this);

        } else {

            Item item = adapter.getItem(currentIndex);
            // For example, an 800x600 item gives 800, which fails the 320 and 640 tests and passes
            // 1024, so dialog 103 is shown.
            int size = Math.max(item.getWidth(), item.getHeight());

            if (size <= 320) {
                DialogHelper.showDialog(105, this);
            } else if (size <= 640) {
                DialogHelper.showDialog(104, this);
            } else if (size <= 1024) {
                DialogHelper.showDialog(103, this);
            } else {
                DialogHelper.showDialog(102, this);
            }

        }
    }

    public void onInfoButtonClick(View view) {
        Intent intent = new Intent(this, ItemInfoActivity.class);
        intent.putExtra("EXTRA_CAN_MOVE_MAPVIEW", getIntent().getBooleanExtra("EXTRA_CAN_MOVE_MAPVIEW", false));
        intent.putExtra("EXTRA_ITEM_ID", getItemAt(pager.getCurrentItem()).getId());
        // Goes through the overridden startActivityForResult, so a second tap while the info
        // screen is opening does nothing; the reply arrives as request 1.
        startActivityForResult(intent, 1);
    }

    public void onPageClick(View view) {
        // A tap shows both bars and restarts the 4000 ms timer when the top bar is hidden, and
        // hides them at once when it is visible.
        if (topView.getVisibility() != View.VISIBLE) {
            topView.fadeIn();
            bottomView.showWithAnimation();
            handler.removeCallbacks(hideControlsRunnable);
            scheduleHide(4000);
        } else {
            scheduleHide(0);
        }
    }

    BitmapDrawable toBitmapDrawable(Item item) {
        // Returns the repository's thumbnail for the item.
        return ItemRepository.getThumbnail(item);
    }

    @Override
    public void onScreenUnlock() {
        // Reached only when onResume found the keyguard locked and registered for the unlock
        // event.
        resetViewer();
    }

    @Override
    public void onPageSelected(int position) {
        selectPage(position);
    }

    // ImageLoader

    @Override
    public void onItemGroupLoaded(ImageLoader loader, ItemGroup itemGroup, int start, int count, int loadResult) {
        // Clearing the pending chunk lets loadChunkAround request another chunk later.
        pageChunkStart = -1;
        // Error dialogs appear only if the current page is loaded and its index falls in the
        // loaded range; with start 1200 and count 1200, index 1500 qualifies and 2400 does not.
        if (adapter.isLoaded(pager.getCurrentItem()) && currentIndex >= start && currentIndex < start + count) {
            // Result 16 returns here before the refresh; outside that range it still falls through
            // and refreshes.
            if (loadResult == 16) {
                DialogHelper.showDialog(323, this);
                return;
            }
            if (loadResult == -2) {
                DialogHelper.showDialog(304, this);
                return;
            }
            if (loadResult == -9) {
                DialogHelper.showDialog(321, this);
                return;
            }
        }
        // Results -2 and -9 never refresh; any other result rebinds the pages and reselects the
        // current one so a page that lacked its item now gets it.
        if (loadResult != -2 && loadResult != -9) {
            refreshViews();
            selectPage(currentIndex);
        }
    }

    @Override
    public void onImageLoaded(ImageLoader loader, Item item, int imageType, int loadResult, BitmapDrawable bitmap) {
        // Result -3 clears the repository cache; the page is still updated below.
        if (loadResult == -3) {
            ItemRepository.clearCache();
        }
        ItemPageView page = adapter.findPage(item);
        // The item's page is no longer held by the adapter, so the image has nowhere to go.
        if (page == null) {
            return;
        }
        // The && binds tighter than ||, so video items always take this branch and other items
        // take it unless the result is -2 or -9.
        if (item.isVideo() || loadResult != -2 && loadResult != -9) {
            switch (imageType) {
                case 0:
                    // Type 0 fills only a page that has no image yet, so it never replaces a
                    // larger image; a null from setImage asks for the same type again.
                    if (!page.hasImage()) {
                        if (page.setImage(bitmap, imageType) == null) {
                            requestImage(item);
                        }
                    }
                    break;
                case 4:
                    // Type 4, the one requestOriginal asks for, is applied only to the visible
                    // page that hasn't failed; a null from setImage retries it.
                    if (page == adapter.getPage(currentIndex) && !page.isFailed()) {
                        if (page.setImage(bitmap, imageType) == null) {
                            requestOriginal(item);
                        }
                    }
                    break;
                default:
                    // Any other type is applied only to the visible page, and a null from setImage
                    // requests the image again through requestFullImage.
                    if (page == adapter.getPage(currentIndex) && !page.isFailed()) {
                        if (page.setImage(bitmap, imageType) == null) {
                            requestFullImage(item);
                        }
                    }
                    break;
            }
        } else {
            // For -2 or -9, a dialog shows only for types 2 or 3 of the visible, loaded item: 304
            // for -2 and 321 for -9.
            if ((imageType == 2 || imageType == 3) && item.equals(adapter.getItem(pager.getCurrentItem())) && adapter.isLoaded(pager.getCurrentItem())) {
                DialogHelper.showDialog(loadResult == -2 ? 304 : 321, this);
            }
        }
    }

    @Override
    public void onItemLoaded(ImageLoader loader, Item item, int loadResult) {
        ItemPageView page = adapter.getPage(currentIndex);
        // Metadata for a page that is no longer current is ignored.
        if (page == null || !item.equals(page.getItem())) {
            return;
        }
        if (loadResult == 0) {
            // Preparing leads to onVideoPrepared, which starts playback if the page is still
            // current.
            page.prepareVideo();
        } else if (loadResult == -9) {
            DialogHelper.showDialog(321, this);
            page.stopVideo();
        } else {
            DialogHelper.showDialog(305, this);
            page.stopVideo();
        }
    }

    @Override
    public void onSlideShowAvailable(ImageLoader loader, ItemGroup itemGroup, int result, boolean hasNonMovie) {
        // The button is enabled in any case; hasNonMovie only decides which slide-show path
        // onSlideShowButtonClick takes.
        bottomView.setCanSlideShow(true);
        canSlideShow = hasNonMovie;
    }

    @Override
    public void onRotateResult(ImageLoader loader, Item item, int rotateResult) {
        // Undoes what startRotate set: the rotating state and dialog 1.
        bottomView.setRotating(false);
        DialogHelper.dismissDialog(1, this);
        if (rotateResult == 16) {
            DialogHelper.showDialog(323, this);
        } else if (rotateResult == 0) {
            // On success, pending loads of types 0, 2, 3 and 4 are cancelled, so no image from
            // before the rotation is applied to the page.
            ImageLoader.getInstance().cancel(item, 0, this);
            ImageLoader.getInstance().cancel(item, 2, this);
            ImageLoader.getInstance().cancel(item, 3, this);
            ImageLoader.getInstance().cancel(item, 4, this);
            if (adapter.indexOf(item) != -1) {
                // Passing true rebinds the current page from the repository before new images are
                // requested.
                updateCurrentView(true);
            }
        } else if (rotateResult == -9) {
            DialogHelper.showDialog(321, this);
        } else if (rotateResult == -2) {
            DialogHelper.showDialog(304, this);
        } else {
            DialogHelper.showDialog(308, this);
        }
    }

    @Override
    public void onItemSaved(ImageLoader loader, Item item, int imageType, int result) {
        // Closes the dialog 19 that started the save and clears the keep-screen-on flag
        // showDialogForType set.
        DialogHelper.dismissDialog(19, this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        switch (result) {
            case -9:
                DialogHelper.showDialog(321, this);
                break;
            case -5:
                DialogHelper.showDialog(203, this);
                break;
            case -4:
                DialogHelper.showDialog(204, this);
                break;
            case -2:
                DialogHelper.showDialog(304, this);
                break;
            case 0:
                DialogHelper.showDialog(301, this);
                // Only a successful save, result 0, is tracked.
                Analytics.trackEvent(10);
                break;
            default:
                DialogHelper.showDialog(303, this);
                break;
        }
    }

    // ItemViewPagerCallback

    @Override
    public boolean canScrollPage(ItemViewPager pager, View v, int dx) {
        // The pager asks the page whether it can still pan by dx before it scrolls; every child is
        // cast to ItemPageView.
        return ((ItemPageView) v).canPanHorizontally(dx);
    }

    // ItemPageViewListener

    @Override
    public void onVideoPrepared(ItemPageView view) {
        // Ignores pages that were swiped away while the video was being prepared.
        if (view == adapter.getPage(currentIndex)) {
            scheduleHide(0);
            view.startVideo();
            // Event 17 is tracked for previewable items and 18 for others, as in playItem.
            Analytics.trackEvent(view.getItem().isPreviewable() ? 17 : 18);
        }
    }

    @Override
    public void onImageZoomed(ItemPageView view) {
        // The type 4 image is requested only when logged in or when the repository already has it
        // in cache.
        if (SessionManager.isLoggedIn() || ItemRepository.isCached(view.getItem(), 4)) {
            requestOriginal(view.getItem());
        }
    }

    @Override
    public void onVideoStopped(ItemPageView view) {
        if (view == adapter.getPage(currentIndex)) {
            bottomView.showPlayButton();
        }
    }

    @Override
    public void onVideoStarted(ItemPageView view) {
        if (view == adapter.getPage(currentIndex)) {
            bottomView.showStopButton();
        }
    }

    @Override
    public void onPageError(ItemPageView view) {
        if (view == adapter.getPage(currentIndex)) {
            DialogHelper.showDialog(310, this);
            stopPlayback(view);
        }
    }

    @Override
    public void onDataChanged(boolean markDirty) {
        if (markDirty) {
            // A change not marked dirty leaves the pages as they are.
            refreshViews();
        }
    }

    // ViewPager.OnPageChangeListener

    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case 0: // 停止
                // Idle: tries to play the settled page if it holds a video.
                tryPlay();
                break;
            case 1: // ドラッグ開始
                // Dragging: stops the current video and hides the bars at once; settling, state 2,
                // is ignored.
                stopCurrent();
                scheduleHide(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // 何もしない
    }

    // Activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item);
        // Group type defaults to 13 when the intent has none.
        itemGroup = ItemRepository.getItemGroup(getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", 13), getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID"));
        // Starting at -1 makes the first selectPage treat any position as a change.
        currentIndex = -1;
        pager = (ItemViewPager) findViewById(R.id.pager);
        topView = (ItemTopView) findViewById(R.id.top);
        bottomView = (ItemBottomView) findViewById(R.id.bottom);
        adapter = new ItemPagerAdapter(this);
        handler = new Handler();
        // These defaults may be changed later by onSlideShowAvailable, onActivityResult and
        // onPause.
        canSlideShow = true;
        autoPlay = true;
        pageChunkStart = -1;
        int index = getIntent().getIntExtra("EXTRA_ITEM_INDEX", 0);
        if (savedInstanceState != null) {
            // A saved index overrides the intent's, so recreation returns to the last page shown.
            index = savedInstanceState.getInt("STATE_KEY_ITEM_INDEX", index);
            resolveInfo = savedInstanceState.getParcelable("STATE_KEY_RESOLVE_INFO");
        }
        setupPager(index);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ImageLoader.getInstance().removeListener(this);
        // Resets the pending chunk so loadChunkAround can issue a new request after resuming.
        pageChunkStart = -1;
        SessionManager.removeListener(this);
        ScreenUnlockReceiver.removeListener(this);
        // Cancels the current page's loads and stops its video before the bars are hidden.
        releaseCurrent();
        topView.hide();
        bottomView.hide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the keyguard is locked, the reset waits for onScreenUnlock; onPause removes that
        // listener again.
        if (!ScreenUnlockReceiver.isKeyguardLocked()) {
            resetViewer();
        } else {
            ScreenUnlockReceiver.addListener((ScreenUnlockListener) this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The adapter releases its pages when the activity is no longer visible.
        adapter.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is dropped and detached from the pager before the view tree under root is
        // released.
        adapter = null;
        pager.setAdapter(null);
        ViewUtils.releaseViews(findViewById(R.id.root));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the selected index field, not the pager's position.
        outState.putInt("STATE_KEY_ITEM_INDEX", currentIndex);
        outState.putParcelable("STATE_KEY_RESOLVE_INFO", resolveInfo);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            // These ids need no listener and share one plain factory call.
            case 1:
            case 203:
            case 204:
            case 301:
            case 302:
            case 303:
            case 304:
            case 305:
            case 308:
            case 310:
            case 321:
                dialog = DialogHelper.createDialog(id, this);
                break;
            case 19:
                int type = args.getInt("IMAGE_TYPE");
                dialog = DialogHelper.createDialog(id, this, new ImageTypeDialogListener(this, type));
                // The save starts here, as dialog 19 is built, using the image type passed in the
                // bundle by showDialogForType.
                saveItemToPhone(type);
                break;
            case 102:
            case 103:
            case 104:
            case 105:
                // Cancels the pending hide so the bars stay up while the size or share dialog is
                // open.
                handler.removeCallbacks(hideControlsRunnable);
                dialog = DialogHelper.createDialog(id, this, new DownloadSizeListener(this, id), new DownloadSizeCancelListener(this));
                break;
            case 150:
                handler.removeCallbacks(hideControlsRunnable);
                boolean isMovie = args.getBoolean("IS_MOVIE");
                ArrayList services = ShareTargets.getShareTargets();
                dialog = DialogHelper.createDialog(id, this, services, isMovie, new ShareChoiceListener(this, services), new ShareCancelListener(this));
                break;
            case 245:
                dialog = DialogHelper.createDialog(id, this, new ItemShareConfirmListener(this));
                break;
            case 323:
                dialog = DialogHelper.createDialog(id, this, new ItemReloginListener(this), new DialogNegativeListener(this));
                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning result lets another activity be launched.
        activityLaunching = false;
        switch (requestCode) {
            case 2:
                autoPlay = false;
                // Reactivates the page that startSlideShow deactivated, then jumps without
                // animation to the index the slide show returns, or stays put if none is given.
                adapter.setPageActive(adapter.getPage(currentIndex), true);
                int pos = data.getIntExtra("EXTRA_ITEM_INDEX", pager.getCurrentItem());
                pager.setCurrentItem(pos, false);
                break;
            case 3:
                autoPlay = false;
                adapter.setPageActive(adapter.getPage(currentIndex), true);
                int nx = data.getIntExtra("EXTRA_ITEM_INDEX", pager.getCurrentItem());
                pager.setCurrentItem(nx, false);
                break;
            case 1:
                // Result 1 from the info screen passes the group and index back to this activity's
                // caller as result 1 and closes without animation; other results just turn off
                // auto-play.
                if (resultCode == 1) {
                    Intent sessionException = new Intent();
                    sessionException.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType());
                    sessionException.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId());
                    sessionException.putExtra("EXTRA_ITEM_INDEX", pager.getCurrentItem());
                    setResult(1, sessionException);
                    finish();
                    overridePendingTransition(0, 0);
                    break;
                }
                autoPlay = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // All launches for a result made by this activity pass through here; a launch during
        // another launch or while finishing is dropped.
        if (!activityLaunching && !isFinishing()) {
            activityLaunching = true;
            super.startActivityForResult(intent, requestCode);
        }
    }

    // 内部メソッド

    void selectPage(int position) {
        // The old page's loads and video are released only when the position actually changes.
        if (currentIndex != position) {
            releaseCurrent();
        }
        currentIndex = position;
        ItemPageView page = adapter.getPage(position);
        Item item = page != null ? page.getItem() : null;
        // The bars are bound even when the item is null and still to be loaded.
        topView.bindPage(position, item);
        bottomView.setCurrentItem(item);
        // Passing false keeps the page's current item instead of rebinding it.
        updateCurrentView(false);
    }

    void updateCurrentView(boolean setItem) {
        ItemPageView page = adapter.getPage(currentIndex);
        if (page == null) {
            return;
        }
        // Only onRotateResult passes true, to rebind the rotated item.
        if (setItem) {
            page.setItem(getItemAt(currentIndex));
        }
        Item item = page.getItem();
        // A page without an item starts a chunk load, and onItemGroupLoaded reselects the page
        // when it arrives.
        if (item == null) {
            loadChunkAround(currentIndex);
            return;
        }
        // The full image is requested only while none is ready and the page hasn't failed, so
        // repeated calls don't stack requests.
        if (!page.isImageReady() && !page.isFailed()) {
            requestFullImage(item);
        }
        if (!item.isVideo()) {
            return;
        }
        // With auto-play off, a video page only refreshes its progress; otherwise the same
        // maintenance and login checks as the play button apply.
        if (!autoPlay) {
            page.updateProgress();
        } else if (ItemRepository.getAccountState().isUnderMaintenance()) {
            DialogHelper.showDialog(321, this);
        } else if (!SessionManager.isLoggedIn()) {
            DialogHelper.showDialog(304, this);
        } else {
            playItem(page);
        }
    }

    Item getItemAt(int index) {
        // The repository may return null for an index whose chunk is not loaded yet.
        return ItemRepository.getItem(itemGroup, index);
    }

    /**
     * Runs on resume or unlock: tracks the page from EXTRA_PAGE_ID, shows the bars and refreshes,
     * turns auto-play back on and hides the bars after 4000 ms.
     */
    void resetViewer() {
        Analytics.trackPage(getIntent().getIntExtra("EXTRA_PAGE_ID", -1));
        activityLaunching = false;
        SessionManager.addListener(this);
        topView.show();
        bottomView.show();
        refreshViews();
        autoPlay = true;
        handler.removeCallbacks(hideControlsRunnable);
        scheduleHide(4000);
    }

    void refreshViews() {
        adapter.refresh();
        updateCurrentView(false);
    }

    void stopCurrent() {
        ItemPageView page = adapter.getPage(currentIndex);
        if (page == null) {
            return;
        }
        Item item = page.getItem();
        // Only videos are stopped; image loads continue, unlike in releaseCurrent.
        if (item != null && item.isVideo()) {
            stopPlayback(page);
        }
    }

    void releaseCurrent() {
        ItemPageView page = adapter.getPage(currentIndex);
        if (page == null) {
            return;
        }
        Item item = page.getItem();
        if (item == null) {
            return;
        }
        // Preview loads of types 2 and 3 are cancelled for every item; type 4 only for non-videos.
        cancelPreviewLoads(item);
        if (item.isVideo()) {
            stopPlayback(page);
        } else {
            cancelOriginal(item);
        }
    }

    void scheduleHide(int delay) {
        // A zero delay drops any queued hide and hides at once on this thread.
        if (delay == 0) {
            handler.removeCallbacks(hideControlsRunnable);
            hideControlsRunnable.run();
        } else {
            handler.postDelayed(hideControlsRunnable, delay);
        }
    }

    void tryPlay() {
        ItemPageView page = adapter.getPage(currentIndex);
        if (page != null) {
            Item item = page.getItem();
            // Plays on scroll idle with the same checks as updateCurrentView, but without looking
            // at autoPlay.
            if (item != null && item.isVideo()) {
                if (ItemRepository.getAccountState().isUnderMaintenance()) {
                    DialogHelper.showDialog(321, this);
                } else if (!SessionManager.isLoggedIn()) {
                    DialogHelper.showDialog(304, this);
                } else {
                    playItem(page);
                }
            }
        }
    }

    void playItem(ItemPageView page) {
        if (page == null || page.getItem() == null) {
            return;
        }
        if (page.getItem().isVideo()) {
            // Without metadata, a request is sent and onItemLoaded continues from there.
            if (page.getItem().getMetadata() == null) {
                page.showProgress();
                requestMetadata(page.getItem());
            } else if (!page.isVideoActive()) {
                if (!page.isVideoReady()) {
                    page.prepareVideo();
                } else {
                    scheduleHide(0);
                    page.startVideo();
                    Analytics.trackEvent(page.getItem().isPreviewable() ? 17 : 18);
                }
            }
        }
    }

    void stopPlayback(ItemPageView page) {
        if (page == null || page.getItem() == null) {
            return;
        }
        if (page.getItem().isVideo()) {
            // Without metadata only a metadata request can be running, so that request is
            // cancelled instead of the video being stopped.
            if (page.getItem().getMetadata() == null) {
                cancelMetadata(page.getItem());
            } else {
                page.stopVideo();
            }
        }
    }

    void startRotate() {
        bottomView.setRotating(true);
        // Dialog 1 and the rotating state stay until onRotateResult clears them.
        DialogHelper.showDialog(1, this);
        ImageLoader.getInstance().rotate(adapter.getItem(currentIndex), (RotateListener) this);
    }

    void startSlideShow() {
        if (canSlideShow) {
            Intent intent = new Intent(this, ItemSlideShowActivity.class);
            intent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType());
            intent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId());
            intent.putExtra("EXTRA_ITEM_INDEX", pager.getCurrentItem());
            startActivityForResult(intent, 2);
            // The current page is deactivated while the slide show runs; onActivityResult for
            // request 2 or 3 reactivates it.
            adapter.setPageActive(adapter.getPage(currentIndex), false);
        } else {
            Intent intent = new Intent(this, ItemNmsSlideShowActivity.class);
            intent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType());
            intent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId());
            intent.putExtra("EXTRA_ITEM_INDEX", pager.getCurrentItem());
            startActivityForResult(intent, 3);
            adapter.setPageActive(adapter.getPage(currentIndex), false);
        }
    }

    void returnToSplash() {
        // Clears the activities above SplashActivity and asks it to delete data, with no
        // transition.
        Intent intent = new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("EXTRA_DELETE_DATA", true);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    void loadChunkAround(int index) {
        if (pageChunkStart == -1) {
            // Rounds down to a multiple of 1200; index 2500 gives 2400, so items 2400 to 3599 are
            // loaded.
            pageChunkStart = (index / 1200) * 1200;
            ImageLoader.getInstance().loadItems(itemGroup, pageChunkStart, 1200, this);
        }
    }

    void showDialogForType(int type) {
        // Keeps the screen on while dialog 19 is open. onItemSaved and cancelSaveItemToPhone clear
        // it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The type reaches onCreateDialog case 19, which starts the save with it.
        Bundle bundle = new Bundle(1);
        bundle.putInt("IMAGE_TYPE", type);
        DialogHelper.showDialog(19, bundle, this);
    }

    int getCurrentIndex() {
        // Returns the pager's position, which can differ from currentIndex until onPageSelected
        // runs.
        return pager.getCurrentItem();
    }

    void setupPager(int index) {
        Item item = getItemAt(index);
        // A null item counts as a non-movie, so the slide-show button starts enabled.
        boolean hasNonMovie = item == null || !item.isVideo();
        if (!hasNonMovie) {
            // For a video item, availability is checked asynchronously and onSlideShowAvailable
            // sets the button later.
            checkSlideShow();
        }
        topView.setCurrentItemGroup(itemGroup);
        bottomView.setCanSlideShow(hasNonMovie);
        adapter.setItemGroup(itemGroup);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        // Converts a 30 dp margin to pixels; at a density of 2.0 this is 60 px.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0F, getResources().getDisplayMetrics()));
        pager.setItemViewPagerCallback(this);
        pager.setCurrentItem(index);
    }

    void startShare() {
        Intent intent = new Intent(this, ShareManagerActivity.class);
        intent.putExtra("EXTRA_SHARE_SERVICE_TYPE", 1);
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType());
        intent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId());
        intent.putExtra("EXTRA_ITEM_ID_LIST", new String[]{adapter.getItem(currentIndex).getId()});
        // With no target selected, the package, activity and label extras are sent as empty
        // strings.
        intent.putExtra("EXTRA_SHARE_PACKAGE_NAME", resolveInfo != null ? resolveInfo.activityInfo.packageName : "");
        intent.putExtra("EXTRA_SHARE_ACTIVITY_NAME", resolveInfo != null ? resolveInfo.activityInfo.name : "");
        intent.putExtra("EXTRA_SHARE_APP_NAME", resolveInfo != null ? resolveInfo.loadLabel(getPackageManager()).toString() : "");
        startActivity(intent);
        // The target is used once, so a later share needs a new choice.
        resolveInfo = null;
    }

    void setShareTarget(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
        // A group that needs confirmation shows dialog 245 first and keeps resolveInfo for later;
        // otherwise the share starts at once.
        if (itemGroup.requiresConfirmation()) {
            DialogHelper.showDialog(245, this);
        } else {
            startShare();
        }
    }

    void saveItemToPhone(int imageType) {
        ImageLoader loader = ImageLoader.getInstance();
        // The result is reported to onItemSaved.
        loader.saveItemToPhone(adapter.getItem(currentIndex), imageType, (ImageTypeListener) this);
    }

    void requestImage(Item item) {
        ImageLoader loader = ImageLoader.getInstance();
        // Type 0 images land in onImageLoaded's case 0 and fill only a page without an image.
        loader.loadImage(item, 0, this);
    }

    void requestFullImage(Item item) {
        ImageLoader loader = ImageLoader.getInstance();
        // The type comes from LayoutUtil for this item, and onImageLoaded handles the result under
        // that type.
        loader.loadImage(item, LayoutUtil.getImageType(item, true), this);
    }

    void requestOriginal(Item item) {
        ImageLoader loader = ImageLoader.getInstance();
        loader.loadImage(item, 4, this);
    }

    void requestMetadata(Item item) {
        ImageLoader loader = ImageLoader.getInstance();
        // Metadata arrives in onItemLoaded.
        loader.requestItem(item, (ItemLoadListener) this);
    }

    void checkSlideShow() {
        ImageLoader loader = ImageLoader.getInstance();
        // The result arrives in onSlideShowAvailable.
        loader.checkSlideShow(itemGroup, this);
    }

    void cancelRequest(Item item) {
        ImageLoader loader = ImageLoader.getInstance();
        loader.cancel(item, 0, this);
    }

    void cancelSaveItemToPhone(int imageType) {
        // Closes the progress dialog, shows dialog 302, cancels the save and clears
        // keep-screen-on, mirroring what onItemSaved does when a save ends.
        DialogHelper.dismissDialog(19, this);
        DialogHelper.showDialog(302, this);
        ImageLoader loader = ImageLoader.getInstance();
        loader.cancelSaveItemToPhone(adapter.getItem(currentIndex), imageType, (ImageTypeListener) this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void cancelPreviewLoads(Item item) {
        ImageLoader loader = ImageLoader.getInstance();
        // Types 2 and 3 are the ones onImageLoaded shows -2 and -9 error dialogs for.
        loader.cancel(item, 2, this);
        loader.cancel(item, 3, this);
    }

    void cancelOriginal(Item item) {
        ImageLoader loader = ImageLoader.getInstance();
        // Cancels the type 4 request made by requestOriginal.
        loader.cancel(item, 4, this);
    }

    void cancelMetadata(Item item) {
        ImageLoader loader = ImageLoader.getInstance();
        // Cancels the request made by requestMetadata, used by stopPlayback before metadata
        // arrives.
        loader.cancelItem(item, this);
    }

}
