/*
 * Shows the items of one local media group in a swipeable pager, one page per item, and lets the
 * user open an info panel, upload the current item to an album, start a slideshow or compare
 * items. Item records are read from DataCache per page; when a page finds none, getItems asks
 * RequestDispatcher for the block of items around it, and onGetItemsEnd refreshes the pages.
 * Images come back through onGetItemImageEnd and are routed by image type to the matching page.
 * Upload runs in order: menu, album selection, optional new-album naming, checkUploadInfo, then
 * onCheckUploadInfoEnd starts the upload. Each request first shows a progress dialog tagged
 * "TAG_PROGRESS", and its end callback dismisses it.
 */
package com.velviro.gadget.mypt.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.HomeActivity;
import com.velviro.gadget.mypt.activity.LocalCompareItemActivity;
import com.velviro.gadget.mypt.activity.LoginActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialog;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ReactiveAccountDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ReactiveAccountErrorDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.RenameAlbumDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.SelectAlbumDialogFragment;
import com.velviro.gadget.mypt.view.ItemViewPager;
import com.velviro.gadget.mypt.view.LocalItemPageView;

import app.broadcast.ConnectivityReceiver;

import api.nis.RequestDispatcher;

import java.util.ArrayList;

import app.util2.UploadServiceHelper;
import app.util2.ErrorDialogs;
import app.util2.LayoutUtil;

import app.model.ApiResult;
import app.model2.MediaItem;
import app.model2.MediaObject;
import app.model3.LocalMediaItem;

import api.task.ResumeAccountTask;

/**
 * Implements the dispatcher and dialog listener interfaces so that request results and dialog
 * choices call back into this fragment; onPause unregisters it from RequestDispatcher.
 */
public class LocalItemDetailFragment extends AbstractItemDetailFragment implements OnBackPressedListener, MessageDialogFragment.OnDialogResultListener,
        RequestDispatcher.ItemGroupInfoListener, ConnectivityReceiver.NetworkStateListener, ViewPager.OnPageChangeListener, RequestDispatcher.ItemsListener,
        RequestDispatcher.ItemImageListener, ItemViewPager.CanScrollCallback, LocalItemPageView.PageListener,
        ListDialogFragment.OnItemClickListener, LocalItemSlideShowFragment.OnSlideShowListener,
        LocalItemBookViewSlideShowFragment.OnBookViewSlideShowListener,
        RequestDispatcher.AlbumAddListener, RenameAlbumDialogFragment.OnRenameAlbumListener,
        RequestDispatcher.AddItemGroupListener, RequestDispatcher.CheckUploadInfoListener,
        ReactiveAccountDialogFragment.OnReactiveAccountListener, ReactiveAccountErrorDialogFragment.OnReactiveAccountErrorListener,
        SelectAlbumDialogFragment.OnItemClickListener {

    /**
     * Created and shown once by onResume, then shown again by onReactiveAccountError when a
     * reactivation attempt fails.
     */
    private ReactiveAccountDialogFragment reactiveAccountDialogFragment;

    /**
     * Argument keys. The parent group type and id load the parent list passed to getItemGroupInfo,
     * and the item group type and id reload mGroup after that request ends. All four are also
     * forwarded to the compare screen.
     */
    public static final String ARGUMENT_PARENT_ITEM_GROUP_TYPE = "ARGUMENT_PARENT_ITEM_GROUP_TYPE";
    public static final String ARGUMENT_PARENT_ITEM_GROUP_ID = "ARGUMENT_PARENT_ITEM_GROUP_ID";
    public static final String ARGUMENT_ITEM_GROUP_TYPE = "ARGUMENT_ITEM_GROUP_TYPE";
    public static final String ARGUMENT_ITEM_GROUP_ID = "ARGUMENT_ITEM_GROUP_ID";
    public static final String ARGUMENT_ITEM_INDEX = "ARGUMENT_ITEM_INDEX";

    /**
     * Child fragment that sits in R.id.item_info. onCreateView reuses it after recreation or adds
     * it hidden.
     */
    private LocalItemInfoFragment mItemInfoFragment;
    private ItemPagerAdapter mAdapter;
    /**
     * Set only when a slideshow starts, then asked first in onBackPressed.
     */
    private LocalItemSlideShowFragment mItemSlideShowFragment;
    private LocalItemBookViewSlideShowFragment mItemBookViewSlideShowFragment;

    private int convertRotation(int rotation) {
        switch (rotation) {
            case 90:
                return 1;
            case 180:
                return 3;
            case 270:
                return 2;
            default:
                return 0;
        }
    }

    private Long getLocalItemFileSize(MediaItem item) {
        // Returns the item's getFileLength value when it is at most 2000000000, otherwise null. A
        // null makes checkUploadInfo show the over-2GB error instead of starting the check.
        if (item.getFileLength() <= 2000000000L) {
            return item.getFileLength();
        }
        return null;
    }

    /**
     * Sends a one-element size list for the current item to the dispatcher. A null group together
     * with needsRenameAlbum true comes from the new-album path in onRenameAlbum. The result
     * arrives in onCheckUploadInfoEnd, which dismisses the progress dialog shown here.
     */
    private void checkUploadInfo(MediaObject group, boolean needsRenameAlbum) {
        Long[] fileSizes = getSelectedFileSizeList();
        if (fileSizes != null) {
            ProgressDialogFragment.newInstance(this, 0).show(getParentFragmentManager(), "TAG_PROGRESS");
            RequestDispatcher.getInstance().checkUploadInfo(group, needsRenameAlbum, fileSizes, this);
        } else {
            AutoDismissMessageDialogFragment.newInstance(new AutoDismissMessageDialogFragmentInfo(
                            AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_FILE_SIZE_OVER_2GB),
                    this, 0).show(getParentFragmentManager(), null);
        }
    }

    /**
     * Reads straight from DataCache. Callers treat a null item as not yet loaded and call
     * getItems.
     */
    MediaItem getItem(int index) {
        return DataCache.loadItemAt(mGroup, index);
    }

    /**
     * Dropping the count to zero leaves the pager with the single placeholder page from getCount.
     * onGetItemGroupInfoEnd restores the real count.
     */
    private void update() {
        mAdapter.setCount(0);
        getItemGroupInfo();
    }

    /**
     * The parent group is rebuilt from the fragment arguments on every call, so it must not run
     * before the arguments are set.
     */
    private void getItemGroupInfo() {
        ProgressDialogFragment.newInstance(this, 1).show(getParentFragmentManager(), "TAG_PROGRESS");
        MediaObject parentGroup = DataCache.loadList(
                getArguments().getInt(ARGUMENT_PARENT_ITEM_GROUP_TYPE),
                getArguments().getString(ARGUMENT_PARENT_ITEM_GROUP_ID));
        RequestDispatcher.getInstance().getItemGroupInfo(parentGroup, mGroup, this);
    }

    /**
     * mLastRequestedIndex of -1 means no block request is pending, so only one runs at a time.
     * onGetItemsEnd and onPause reset it. Example: index 2500 gives 2500 / 1200 * 1200 = 2400, so
     * items 2400 to 3599 are requested.
     */
    void getItems(int index) {
        if (mLastRequestedIndex == -1) {
            // Request the block of 1200 items that contains the index
            mLastRequestedIndex = index / 1200 * 1200;
            RequestDispatcher.getInstance().getItems(mGroup, mLastRequestedIndex, 1200, this);
        }
    }

    BitmapDrawable getImage(MediaItem item) {
        return DataCache.getItemBitmap(item);
    }

    /**
     * Asks for the image type that LayoutUtil picks for this item. The result lands in the default
     * branch of onGetItemImageEnd, which applies it only to the current page.
     */
    void getImageAsync(MediaItem item) {
        RequestDispatcher.getInstance().getItemImage(item, LayoutUtil.getLocalImageType(item, true), this);
    }

    /**
     * Type 0 is the thumbnail. onGetItemImageEnd applies it only to pages that have no image yet.
     */
    void getThumbnailImageAsync(MediaItem item) {
        RequestDispatcher.getInstance().getItemImage(item, 0, this);
    }

    /**
     * Type 4 is the print image, requested from onScale and re-requested when setImage rejects a
     * delivered one.
     */
    void getPrintImageAsync(MediaItem item) {
        RequestDispatcher.getInstance().getItemImage(item, 4, this);
    }

    private void saveItemInfoIfNeeded() {
        LocalItemPageView view = mAdapter.getView(mIndex);
        if (view != null) {
            view.getItem();
        }
    }

    /**
     * Adds only the current page's item, by its key. onAddItemGroupEnd calls this after a new
     * album is created, and the result arrives in onAddItemsToAlbumEnd.
     */
    private void addItemsToAlbum(MediaObject group) {
        ProgressDialogFragment.newInstance(this, 0).show(getParentFragmentManager(), "TAG_PROGRESS");
        RequestDispatcher.getInstance().addItemsToAlbum(group, null, new String[]{getItem(mIndex).getKey()}, this);
    }

    /**
     * Feeds the info panel the flags and key of the current page's item, and clears the panel when
     * that page is not built or its item is not loaded.
     */
    private void updateItemInfo() {
        LocalItemPageView view = mAdapter.getView(mIndex);
        MediaItem item = (view != null) ? view.getItem() : null;
        if (item != null) {
            mItemInfoFragment.setItemInfo(item.getFlags(), item.getKey());
        } else {
            mItemInfoFragment.clearItemInfo();
        }
    }

    /**
     * cancelCurrentView must run before mIndex changes, because it cancels the image loads of the
     * page at mIndex, the one being left. Example: index 4 in a group whose getWidthValue is 10
     * passes 5 and 10 to the title string. Invalidating the menu makes onPrepareOptionsMenu run
     * again for the new page.
     */
    void updatePage(int index) {
        if (mIndex != index) cancelCurrentView();
        mIndex = index;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.integer_slash_integer, mIndex + 1, mGroup.getWidthValue()));
        getActivity().supportInvalidateOptionsMenu();
        updateCurrentView(false);
    }

    void updateCurrentView(boolean reload) {
        updateView(mIndex, reload);
    }

    /**
     * Lets the adapter refresh every live page from the cache, then requests the current page's
     * full image.
     */
    void updateAllViews() {
        mAdapter.updateAllViews();
        updateCurrentView(false);
    }

    /**
     * With reload true the page's item is re-read from DataCache first. An unloaded item starts a
     * block request instead of an image request. A page that already shows its full or print image
     * gets no new request.
     */
    void updateView(final int index, boolean reload) {
        LocalItemPageView view = mAdapter.getView(index);
        if (view == null) return;

        if (reload) {
            view.setItem(getItem(index));
        }

        MediaItem item = view.getItem();
        if (item == null) {
            getItems(index);
            return;
        }

        if (!view.isFullImage() && !view.isPrint()) {
            getImageAsync(item);
        }
    }

    /**
     * Cancels the full image types 2 and 3 and the print type 4 for the current page. Thumbnail
     * requests are left running.
     */
    void cancelCurrentView() {
        LocalItemPageView view = mAdapter.getView(mIndex);
        if (view != null) {
            MediaItem item = view.getItem();
            if (item == null) return;

            cancelGetImage(item);
            cancelGetPrintImage(item);
        }
    }

    void cancelGetThumbnailImage(MediaItem item) {
        RequestDispatcher.getInstance().cancelItemImage(item, 0, this);
    }

    /**
     * Cancels both type 2 and type 3, because getImageAsync may have asked for either, depending
     * on LayoutUtil.
     */
    void cancelGetImage(MediaItem item) {
        RequestDispatcher dispatcher = RequestDispatcher.getInstance();
        dispatcher.cancelItemImage(item, 2, this);
        dispatcher.cancelItemImage(item, 3, this);
    }

    void cancelGetPrintImage(MediaItem item) {
        RequestDispatcher.getInstance().cancelItemImage(item, 4, this);
    }

    private void setupActionBar(ActionBar actionBar) {
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
    }

    /**
     * Creates the album in the list from DataCache.getAddAlbumList. onAddItemGroupEnd then adds
     * the current item to it.
     */
    private void addAlbum(String name) {
        ProgressDialogFragment.newInstance(this, 0).show(getParentFragmentManager(), "TAG_PROGRESS");
        RequestDispatcher.getInstance().addItemGroup(DataCache.getAddAlbumList(), name, false, this);
    }

    /**
     * Reads the pager's own position rather than mIndex. The adapter uses it to decide whether a
     * page it has just built is the current one.
     */
    int getCurrentIndex() {
        return mPager.getCurrentItem();
    }

    /**
     * Returns a one-element array, or null when the item exceeds the size limit or memory runs out
     * while reading it. The cast assumes every item in this group is a LocalMediaItem.
     */
    private Long[] getSelectedFileSizeList() {
        try {
            LocalMediaItem item = (LocalMediaItem) getItem(mIndex);
            Long fileSize = getLocalItemFileSize(item);
            if (fileSize != null) {
                return new Long[]{fileSize};
            }
        } catch (OutOfMemoryError e) {
            Toast.makeText(getActivity(), R.string.out_of_memory_upload_stop, Toast.LENGTH_SHORT).show();
            return null;
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Go back to the home screen when media access is not granted
        boolean needsPermission = true;
        // On Android 13 and later, both READ_MEDIA_VIDEO and READ_MEDIA_IMAGES must be granted.
        // The OR across the loop sets needsPermission if either one is missing. Older versions
        // check only WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            needsPermission = false;
            for(String permission: new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES}) {
                needsPermission |= PermissionChecker.checkSelfPermission(getActivity(), permission) != PermissionChecker.PERMISSION_GRANTED;
            }
        } else {
            needsPermission = PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED;
        }
        if (needsPermission) {
            // FLAG_ACTIVITY_CLEAR_TOP returns to an existing HomeActivity and removes the
            // activities above it, instead of stacking a new home screen.
            startActivity(new Intent(getActivity(), HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    /**
     * The adapter count is set before setAdapter so the pager sees every item. The page-change
     * listener is added after setCurrentItem(mIndex), so the first positioning does not go through
     * onPageSelected. The 30 dp page margin is converted to pixels for the current display
     * density.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item, container, false);

        mItemBlock = (LinearLayout) view.findViewById(R.id.item_block);
        mItemInfo = (FrameLayout) view.findViewById(R.id.item_info);
        mPager = (ItemViewPager) view.findViewById(R.id.pager);

        mAdapter = new ItemPagerAdapter(getActivity().getLayoutInflater(), mGroup, mRotation);
        mHandler = new Handler();

        mItemInfoFragment = (LocalItemInfoFragment) getChildFragmentManager().findFragmentById(R.id.item_info);
        if (mItemInfoFragment == null) {
            mItemInfoFragment = LocalItemInfoFragment.newInstance(mGroup.getFlags(), mGroup.getKey());
            getChildFragmentManager().beginTransaction().add(R.id.item_info, mItemInfoFragment).hide(mItemInfoFragment).commit();
        }

        mAdapter.setCount(mGroup.getWidthValue());
        mPager.setAdapter(mAdapter);
        mPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                30.0F,
                getResources().getDisplayMetrics()));
        mPager.setItemViewPagerCallback(this);
        mPager.setCurrentItem(mIndex);
        mPager.addOnPageChangeListener(this);

        setLayoutParams();

        return view;
    }

    /**
     * Reapplies the layout and reads the info panel direction from resources again, since both can
     * depend on the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setLayoutParams();
        mItemInfoFragment.setDirection(getResources().getString(R.string.item_info_direction));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        mAdapter.getView(mIndex);
        menuInflater.inflate(R.menu.gallery_item, menu);
    }

    /**
     * Info shows the panel and restarts the 4000 ms auto-hide of the action bar. Upload returns
     * early while a dialog tagged "TAG_KEEP_ACTION_MODE" is showing or login is needed, checks
     * upload capacity, then opens album selection with request code 13. Slideshow opens a list
     * dialog with code 30. Compare starts an activity with code 31, which onActivityResult
     * handles.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_detail_info) {
            updateItemInfo();
            mItemInfoFragment.showItemInfo(200L);
            mHandler.removeCallbacks(mDismisser);
            dismissActionBar(4000);
        } else if (item.getItemId() == R.id.action_upload) {
            if (getParentFragmentManager().findFragmentByTag("TAG_KEEP_ACTION_MODE") != null) {
                return true;
            }
            if (FragmentUtil.shouldLogin()) {
                startActivity(new Intent(getActivity(), LoginActivity.class).putExtra("EXTRA_MODE", 3));
                return true;
            }
            if (!UploadServiceHelper.hasCapacity()) {
                MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_RESERVE_COUNT), this, 0)
                        .show(getParentFragmentManager(), null);
            } else {
                mUploadInfo = new UploadServiceHelper.FileUploadRequest();
                SelectAlbumDialogFragment.newInstance(this, 13, "uploaded_local_photos_mode", null).show(getParentFragmentManager(), null);
            }
        } else if (item.getItemId() == R.id.action_slideshow) {
            ListDialogFragment.newInstance(new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.SLIDESHOW), this, 30).show(getParentFragmentManager(), null);
        } else if (item.getItemId() == R.id.action_compare) {
            Intent intent = new Intent(getActivity(), LocalCompareItemActivity.class);
            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", getArguments().getInt(ARGUMENT_PARENT_ITEM_GROUP_TYPE));
            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", getArguments().getString(ARGUMENT_PARENT_ITEM_GROUP_ID));
            intent.putExtra("EXTRA_ITEM_GROUP_TYPE", getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE));
            intent.putExtra("EXTRA_ITEM_GROUP_ID", getArguments().getString(ARGUMENT_ITEM_GROUP_ID));
            intent.putExtra("EXTRA_ITEM_INDEX", mIndex);
            startActivityForResult(intent, 31);
            return false;
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Only request code 2 has an effect here: the user is logged out. The message dialogs this
     * class creates directly use code 0 and are ignored.
     */
    @Override
    public void onDialogResult(MessageDialogFragment fragment, int requestCode, int resultCode, Bundle configArgument) {
        if (requestCode == 2) FragmentUtil.logout(getActivity());
    }

    /**
     * The reactivation dialog appears at most once per fragment instance: only when no login is
     * needed and the member's item delete flag equals "1". Its "TAG_KEEP_ACTION_MODE" tag makes
     * the upload menu do nothing while it is showing.
     */
    @Override
    public void onResume() {
        super.onResume();
        mItemInfoFragment.setDirection(getResources().getString(R.string.item_info_direction));
        showActionBar();

        if (FragmentUtil.shouldLogin()) return;
        if (!DataCache.getMemberInfo().getItemDelFlg().equals("1")) return;

        if (reactiveAccountDialogFragment == null) {
            reactiveAccountDialogFragment = ReactiveAccountDialogFragment.newInstance(this, 32);
            reactiveAccountDialogFragment.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
        }
    }

    /**
     * When not detached, this marks any open action mode as canceled before finishing it, stops
     * dispatcher callbacks, and dismisses the progress dialog. dismissAllowingStateLoss avoids a
     * failure if state has already been saved. mLastRequestedIndex goes back to -1 so a block
     * request can be sent again after resuming.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!isDetached()) {
            if (mActionMode != null) {
                ActionModeInfo info = (ActionModeInfo) mActionMode.getTag();
                info.setCanceled(true);
                mActionMode.finish();
            }
            RequestDispatcher.getInstance().removeListener(this);
            Fragment fragment = getParentFragmentManager().findFragmentByTag("TAG_PROGRESS");
            if (fragment != null) ((ProgressDialogFragment) fragment).dismissAllowingStateLoss();

            mRequestedRotation = 0;
            mLastRequestedIndex = -1;
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().removeOnMenuVisibilityListener(mOnMenuVisibilityListener);
        mHandler.removeCallbacks(mDismisser);
        ConnectivityReceiver.removeListener(this);
        cancelCurrentView();
    }

    /**
     * Passed as the last argument to every ErrorDialogs call in this class.
     */
    @Override
    public boolean isNetwork() {
        return false;
    }

    /**
     * When connectivity comes back, every live page is refreshed and the current page's image is
     * requested again.
     */
    @Override
    public void onNetworkStateChanged(boolean isNetwork) {
        if (isNetwork) updateAllViews();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Leaving a page ends any action mode and resets rotation to 0. updatePage then moves mIndex
     * to the new position, and the info panel follows only when it is visible.
     */
    @Override
    public void onPageSelected(int position) {
        if (mActionMode != null) {
            mRotation = 0;
            mActionMode.finish();
        }
        saveItemInfoIfNeeded();
        updatePage(position);
        if (!mItemInfoFragment.isHidden()) updateItemInfo();
    }

    /**
     * Dragging hides the action bar at once (delay 0). Settling only pauses the page, and idle
     * resumes the now-current page.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                resumeCurrentView();
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                pauseCurrentView();
                dismissActionBar(0);
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                pauseCurrentView();
                break;
        }
    }

    void pauseCurrentView() {
        LocalItemPageView view = mAdapter.getView(mIndex);
        if (view != null) {
            view.getItem();
        }
    }

    void resumeCurrentView() {
        LocalItemPageView view = mAdapter.getView(mIndex);
        if (view != null) {
            view.getItem();
        }
    }

    /**
     * Result codes 16 and 108 show an error dialog with code 2, which onDialogResult turns into a
     * logout. Otherwise mGroup is reloaded and the index is clamped to the new size. Example:
     * index 9 in a group that now has 7 items moves to 6. An empty group closes the activity.
     */
    @Override
    public void onGetItemGroupInfoEnd(RequestDispatcher dispatcher, MediaObject parentGroup, MediaObject group, int resultCode) {
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
        if (resultCode == 16 || resultCode == 108) {
            ErrorDialogs.showApiErrorDialog(this, resultCode, 2, isNetwork());
            return;
        }

        int index = mIndex;
        mGroup = DataCache.loadList(getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE),
                getArguments().getString(ARGUMENT_ITEM_GROUP_ID));
        if (mGroup.getWidthValue() > 0) {
            mAdapter.setCount(mGroup.getWidthValue());
            mPager.setAdapter(mAdapter);
            if (index >= mGroup.getWidthValue()) {
                index = mGroup.getWidthValue() - 1;
            }
            mPager.setCurrentItem(index);
            updatePage(index);
            if (!mItemInfoFragment.isHidden()) updateItemInfo();
        } else {
            getActivity().finish();
        }
    }

    /**
     * The pending-request guard is cleared first, whatever the result. An error dialog appears
     * only when the current page has no image and mIndex lies in the returned block. Example:
     * index 1200, count 1200 and mIndex 1500 qualify. Codes 16 and 108 return early. Codes -2 and
     * -9 show a dialog and skip the page refresh.
     */
    @Override
    public void onGetItemsEnd(RequestDispatcher dispatcher, MediaObject group, int index, int count, int resultCode) {
        mLastRequestedIndex = -1;

        if (mAdapter.hasNoImage(mPager.getCurrentItem())) {
            if (mIndex >= index && mIndex < index + count) {
                if ((resultCode == 16) || (resultCode == 108)) {
                    FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
                    ErrorDialogs.showApiErrorDialog(this, resultCode, 2, isNetwork());
                    return;
                } else if ((resultCode == -2) || (resultCode == -9)) {
                    FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
                    ErrorDialogs.showApiErrorDialog(this, resultCode, 0, isNetwork());
                }
            }
        }

        if (resultCode != -2 && resultCode != -9) {
            updateAllViews();
            updatePage(mIndex);
        }

        if (!mItemInfoFragment.isHidden()) updateItemInfo();
    }

    /**
     * The page is found by item among live pages only, so an image for a page that is gone is
     * dropped. For codes -2, -9 and -7, an item that is not read-only stops here. The dialog
     * appears only for types 2 or 3, when the item is on the current page and that page still has
     * no image. For a read-only item the image is still passed to the switch below.
     */
    @Override
    public void onGetItemImageEnd(RequestDispatcher dispatcher, MediaItem item, int imageType, int resultCode, BitmapDrawable image) {
        LocalItemPageView view = mAdapter.getView(item);
        if (view == null) return;

        if (resultCode == -3) {
            DataCache.clearCache();
            AutoDismissMessageDialogFragment.newInstance(
                    new AutoDismissMessageDialogFragmentInfo(
                            AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_LOCAL), LocalItemDetailFragment.this, 0)
                    .show(getParentFragmentManager(), null);
            mAdapter.getView(item).hideProgress();
        }

        if ((resultCode == -2) ||
                (resultCode == -9) ||
                (resultCode == -7)) {
            view.hideProgress();
            if (!item.isReadOnly()) {
                if ((imageType == 2) || (imageType == 3)) {
                    if (item.equals(mAdapter.getItem(mPager.getCurrentItem()))) {
                        if (mAdapter.hasNoImage(mPager.getCurrentItem())) {
                            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
                            ErrorDialogs.showApiErrorDialog(this, resultCode, 0, isNetwork());
                        }
                    }
                }
                return;
            }
        }

        // When setImage returns null the same image type is requested again. Thumbnails (0) are
        // applied only to pages without an image. Print (4) and other types are applied only to
        // the current page and never to a page already showing the print image.
        switch (imageType) {
            case 0:
                if (!view.hasImage()) {
                    if (view.setImage(image, 0) == null) {
                        getThumbnailImageAsync(item);
                    }
                }
                break;
            case 4:
                if (view == mAdapter.getView(mIndex) && !view.isPrint()) {
                    if (view.setImage(image, 4) == null) {
                        getPrintImageAsync(item);
                    }
                }
                break;
            default:
                if (view == mAdapter.getView(mIndex) && !view.isPrint()) {
                    if (view.setImage(image, imageType) == null) {
                        getImageAsync(item);
                    }
                }
                break;
        }
    }

    @Override
    public boolean canScroll(ItemViewPager pager, View view, int direction) {
        return ((LocalItemPageView) view).canNavigate(direction);
    }

    @Override
    public void onDoubleTap(LocalItemPageView view, MotionEvent e) {

    }

    /**
     * The print image is requested only when the device is connected or a type 4 image for the
     * item is already cached.
     */
    @Override
    public void onScale(LocalItemPageView view) {
        if (ConnectivityReceiver.isConnected() || DataCache.isThumbCached(view.getItem(), 4)) {
            getPrintImageAsync(view.getItem());
        }
    }

    @Override
    public void onTouchEvent(LocalItemPageView view, MotionEvent event) {

    }

    @Override
    public void onItemClick(ListDialogFragment fragment, int requestCode, int index, Bundle configArgument) {
        if (requestCode == 30) startSlideShow(index);
    }

    /**
     * Hides the info panel and the current page, and cancels its image loads before the swap. Type
     * 3 opens the book-view slideshow with callback code 29, and any other type opens the plain
     * slideshow with code 27. Both replace this fragment's container and go on the back stack, so
     * Back returns to the pager.
     */
    void startSlideShow(int slideShowType) {
        mItemInfoFragment.hideItemInfo(0L);
        saveItemInfoIfNeeded();
        mAdapter.setVisiblity(mAdapter.getView(mIndex), false);
        cancelCurrentView();
        FragmentTransaction transaction;
        if (slideShowType == 3) {
            mItemBookViewSlideShowFragment = LocalItemBookViewSlideShowFragment.newInstance(LocalItemDetailFragment.this,
                    getArguments().getInt(ARGUMENT_PARENT_ITEM_GROUP_TYPE),
                    getArguments().getString(ARGUMENT_PARENT_ITEM_GROUP_ID),
                    mGroup.getFlags(),
                    mGroup.getKey(),
                    mIndex, 29);
            transaction = getParentFragmentManager().beginTransaction();
            transaction.replace(getId(), mItemBookViewSlideShowFragment).addToBackStack(null).commit();
        } else {
            mItemSlideShowFragment = LocalItemSlideShowFragment.newInstance(LocalItemDetailFragment.this, mGroup.getFlags(), mGroup.getKey(), mIndex, slideShowType, 27);
            transaction = getParentFragmentManager().beginTransaction();
            transaction.replace(getId(), mItemSlideShowFragment).addToBackStack(null).commit();
        }
    }

    @Override
    public void onSlideShow(int requestCode, int lastIndex) {
        if (requestCode == 27) {
            mSlideShowLastIndex = lastIndex;
        }
    }

    @Override
    public void onBookViewSlideShow(int requestCode, int lastIndex) {
        if (requestCode == 29)
            mSlideShowLastIndex = lastIndex;
    }

    @Override
    public boolean onBackPressed() {
        if (mItemSlideShowFragment != null) {
            if (mItemSlideShowFragment.onBackPressed()) return true;
        }
        if (mItemBookViewSlideShowFragment != null) {
            if (mItemBookViewSlideShowFragment.onBackPressed()) return true;
        }
        return mItemInfoFragment != null && mItemInfoFragment.onBackPressed();
    }

    @Override
    public void dismissActionBarFinished() {

    }

    @Override
    public void onAddItemGroupEnd(RequestDispatcher dispatcher, MediaObject group, String name, boolean isDefault, int resultCode, String key) {
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
        if (resultCode != 0) {
            ErrorDialogs.showApiErrorDialog(this, resultCode, 0, isNetwork());
        } else {
            addItemsToAlbum(DataCache.getNamedList(key));
        }
    }

    @Override
    public void onCheckUploadInfoEnd(RequestDispatcher dispatcher, MediaObject group, boolean isDuplicated, Long[] fileSizeLists, int resultCode) {
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
        switch (resultCode) {
            case 0:
                mUploadInfo.setFilePaths(new String[]{((LocalMediaItem) getItem(mIndex)).getPath()});
                mUploadInfo.setFileUris(new String[]{((LocalMediaItem) getItem(mIndex)).getUri().toString()});
                UploadServiceHelper.startFileUpload(mUploadInfo);
                mUploadInfo = null;
                break;
            case -10:
                MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_IN_ALBUM),
                        LocalItemDetailFragment.this, 0).show(getParentFragmentManager(), null);
                break;
            default:
                ErrorDialogs.showApiErrorDialog(this, resultCode, 0, isNetwork());
                break;
        }
    }

    @Override
    public void onAddItemsToAlbumEnd(RequestDispatcher dispatcher, MediaObject group, String name, String[] keys, int resultCode) {
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
        if (resultCode != 0) {
            ErrorDialogs.showApiErrorDialog(this, resultCode, 0, isNetwork());
        } else {
            showToast(getString(R.string.added));
            if (mGroup.equals(group)) update();
        }
    }

    @Override
    public void onRenameAlbum(RenameAlbumDialogFragment dialog, int requestCode, int groupType, String oldName, String newName, Bundle configArgument) {
        if (requestCode == 14) {
            addAlbum(newName);
        } else if (requestCode == 17) {
            mUploadInfo.setGroupAndAlbum(groupType, oldName, newName);
            checkUploadInfo(null, true);
        }
    }

    /**
     * The previous toast is cancelled first, so messages in quick succession replace one another
     * instead of queuing.
     */
    public void showToast(String string) {
        if (mToast != null) mToast.cancel();
        mToast = Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Keeps the live pages keyed by position and reuses pages that destroyItem removed. It holds
     * the group and rotation it was built with.
     */
    private class ItemPagerAdapter extends PagerAdapter {
        private SparseArray<LocalItemPageView> mViews;
        private ArrayList<LocalItemPageView> mRemovedViews;
        private LayoutInflater mInflater;
        private int mCount;
        private MediaObject mGroup;
        private int mRotation;

        public ItemPagerAdapter(LayoutInflater layoutInflater, MediaObject group, int rotation) {
            mInflater = layoutInflater;
            mViews = new SparseArray<>();
            mRemovedViews = new ArrayList<>();
            mGroup = group;
            mRotation = rotation;
        }

        @Override
        public int getCount() {
            // Returns at least 1, so the pager keeps a placeholder page while the count is 0, for
            // example during update.
            return Math.max(1, mCount);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LocalItemPageView view = null;
            if (mRemovedViews.isEmpty()) {
                view = (LocalItemPageView) mInflater.inflate(R.layout.local_item_page, container, false);
                view.setItemPageViewListener(getListener());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isShowing()) {
                            showActionBar();
                        } else {
                            dismissActionBar(0);
                        }
                    }
                });
            } else {
                while (mRemovedViews.size() > 0) {
                    view = mRemovedViews.remove(mRemovedViews.size() - 1);
                }
            }
            mViews.put(position, view);
            container.addView(view);
            view.setItem(null);
            updateView(position, view);
            if (position == getCurrentIndex()) {
                updatePage(position);
                view.setRotation(mRotation);
                if (!isInfoFragmentHidden()) updateItemInfo();
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            LocalItemPageView view = (LocalItemPageView) object;
            MediaItem item = view.getItem();
            if (item != null) {
                if (!view.isThumbnail()) cancelGetThumbnailImage(item);
                view.setItem(null);
            }
            container.removeView(view);
            mViews.remove(position);
            mRemovedViews.add(view);
        }

        /**
         * Fills an empty page from DataCache. If the item is still unknown, it asks for its block
         * and stops. For an item that is not read-only and a page without an image, it tries the
         * cached bitmap, and when setImage returns null it requests the thumbnail.
         */
        private void updateView(int position, LocalItemPageView view) {
            MediaItem item = view.getItem();
            if (item == null) {
                item = DataCache.loadItemAt(mGroup, position);
                view.setItem(item);
            }

            if (item == null) {
                getItems(position);
                return;
            }

            if (!item.isReadOnly()) {
                if (!view.hasImage()) {
                    BitmapDrawable image = DataCache.getItemBitmap(item);
                    if (view.setImage(image, 0) == null) {
                        getThumbnailImageAsync(item);
                    }
                }
            }
        }

        public LocalItemPageView getView(int index) {
            return mViews.get(index);
        }

        public void setCount(int count) {
            mCount = count;
            notifyDataSetChanged();
        }

        public int indexOf(MediaItem item) {
            for (int i = 0; i < mViews.size(); i++) {
                if (item.equals(mViews.valueAt(i).getItem())) {
                    return mViews.keyAt(i);
                }
            }
            return -1;
        }

        /**
         * Linear search over live pages using item equality. Returns null when no built page holds
         * the item.
         */
        public LocalItemPageView getView(MediaItem item) {
            int i = 0;
            while (i < mViews.size()) {
                if (item.equals(mViews.valueAt(i).getItem())) {
                    return mViews.valueAt(i);
                }
                i++;
            }
            return null;
        }

        public void setVisiblity(LocalItemPageView view, boolean isVisible) {
            if (view != null)
                view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        /**
         * Returns null for positions whose page is not currently built.
         */
        public MediaItem getItem(int position) {
            return (mViews.indexOfKey(position) >= 0) ? mViews.get(position).getItem() : null;
        }

        /**
         * False for a page that is not built, so the error dialogs that depend on it appear only
         * for a live page lacking an image.
         */
        public boolean hasNoImage(int position) {
            LocalItemPageView view = getView(position);
            return ((view != null) && !view.hasImage());
        }

        /**
         * These helpers forward to the enclosing fragment, so page code can reach the fragment's
         * behaviour through the adapter.
         */
        public void dismissActionBar(int delay) {
            LocalItemDetailFragment.this.dismissActionBar(delay);
        }

        public LocalItemPageView.PageListener getListener() {
            return LocalItemDetailFragment.this;
        }

        public boolean isInfoFragmentHidden() {
            return mItemInfoFragment.isHidden();
        }

        public int getCurrentIndex() {
            return LocalItemDetailFragment.this.getCurrentIndex();
        }

        public void getItems(int startIndex) {
            LocalItemDetailFragment.this.getItems(startIndex);
        }

        public void updatePage(int position) {
            LocalItemDetailFragment.this.updatePage(position);
        }

        public boolean isShowing() {
            return ((AppCompatActivity) getActivity()).getSupportActionBar().isShowing();
        }

        public void showActionBar() {
            LocalItemDetailFragment.this.showActionBar();
        }

        public void updateItemInfo() {
            LocalItemDetailFragment.this.updateItemInfo();
        }

        /**
         * Uses the adapter's cache-and-thumbnail refresh for each live page, not the fragment's
         * full-image updateView.
         */
        public void updateAllViews() {
            for (int i = 0; i < mViews.size(); i++) {
                updateView(mViews.keyAt(i), mViews.valueAt(i));
            }
        }

        public void cancelGetThumbnailImage(MediaItem item) {
            LocalItemDetailFragment.this.cancelGetThumbnailImage(item);
        }

        public void getThumbnailImageAsync(MediaItem item) {
            LocalItemDetailFragment.this.getThumbnailImageAsync(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("STATE_KEY_ITEM_INDEX", mIndex);
        if (mUploadInfo != null) {
            outState.putParcelable("STATE_KEY_UPLOAD_INFO", mUploadInfo);
        }
    }

    /**
     * Removing the pending dismisser before posting a new one keeps exactly one 4000 ms auto-hide
     * scheduled.
     */
    void showActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.show();
        mHandler.removeCallbacks(mDismisser);
        dismissActionBar(4000);
    }

    @Override
    void dismissActionBar(int delay) {
        if (delay == 0) {
            mHandler.removeCallbacks(mDismisser);
            mDismisser.run();
        } else {
            mHandler.postDelayed(mDismisser, delay);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 31) {
            if (data != null) {
                mIndex = data.getExtras().getInt("ItemIndex");
                mPager.setCurrentItem(mIndex, false);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem infoItem = menu.findItem(R.id.action_detail_info);
        infoItem.setVisible(mItemInfoFragment == null || mItemInfoFragment.isHidden());

        MenuItem compareItem = menu.findItem(R.id.action_compare);
        if (compareItem != null) {
            compareItem.setVisible(mGroup.getWidthValue() > 1);
        }
    }

    @Override
    public void onItemClick(int requestCode, boolean isCreate, int groupType, String oldName, String newName, boolean defaultSelected) {
        mUploadInfo = new UploadServiceHelper.FileUploadRequest();
        mUploadInfo.setDuplicate(!defaultSelected);

        if (isCreate) {
            RenameAlbumDialogFragment.newInstance(this, 17).show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
        } else {
            mUploadInfo.setGroupAndAlbum(groupType, oldName, newName);
            MediaObject group = DataCache.loadList(groupType, oldName);
            checkUploadInfo(group, false);
        }
    }

    @Override
    public void onReactiveAccountListener(ReactiveAccountDialogFragment fragment, int requestCode) {
        ProgressDialog.newInstance().show(getParentFragmentManager(), "TAG_PROGRESS");
        final ResumeAccountTask resumeAccountTask = new ResumeAccountTask();
        resumeAccountTask.setListener(new ResumeAccountTask.ResumeAccountListener() {
            @Override
            public void onResult(ApiResult.ResultCode result) {
                switch (result) {
                    case SUCCESS:
                        ProgressDialog.dismissDialog(getParentFragmentManager());
                        break;
                    default:
                        ProgressDialog.dismissDialog(getParentFragmentManager());
                        ReactiveAccountErrorDialogFragment
                                .newInstance(LocalItemDetailFragment.this, 33)
                                .show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                        break;
                }
            }
        });
        resumeAccountTask.execute();
    }

    @Override
    public void onReactiveAccountError(ReactiveAccountErrorDialogFragment fragment, int requestCode) {
        reactiveAccountDialogFragment.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
    }
}
