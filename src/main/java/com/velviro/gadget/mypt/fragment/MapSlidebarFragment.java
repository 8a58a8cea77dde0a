/*
 * Shows a one-cell-wide vertical strip of thumbnails that slides in and out beside a map. The
 * strip is backed by either a locally cached group, when DataCache.loadList finds one, or an
 * uploaded AlbumList; onCreate creates only one of the two adapters, and most later branches test
 * which one exists. The parent fragment, cast to Callback, supplies the data: this fragment asks
 * through getItemGroupInfo and getItems, and the parent answers by calling onGetItemGroupInfoEnd,
 * getAlbumInfoEnd and onGetItemsEnd. Thumbnails, comments and item info load asynchronously behind
 * small in-flight guards, and each result is applied by rebinding the visible rows in place.
 * Selection goes both ways: a pin tap reports onSelectItem to the parent, and the parent's
 * selectItem call scrolls the chosen row to the vertical centre.
 */
package com.velviro.gadget.mypt.fragment;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.LocalItemDetailActivity;
import com.velviro.gadget.mypt.activity.MyPhotoItemDetailActivity;
import com.velviro.gadget.mypt.dto.nis.ItemInfo;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.view.PullToRefreshView;
import com.velviro.gadget.mypt.view.StoppableProgressBar;

import com.velviro.gadget.mypt.datastore.DataCache;

import album.model.AlbumList;
import album.model.PhotoItem;

import api.nis.RequestDispatcher;

import app.broadcast.ConnectivityReceiver;
import app.model.ApiResult;
import app.model2.MediaItem;
import app.model2.MediaObject;
import app.model3.LocalMediaItem;
import app.nis.request.ImageLoadTask;
import app.nis.request.ItemInfoTask;
import app.util2.ErrorDialogs;
import app.util2.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both RequestDispatcher listener interfaces so it can receive local image loads and
 * item refresh results directly. It unregisters itself from the dispatcher in onPause.
 */
public class MapSlidebarFragment extends Fragment implements RequestDispatcher.ItemImageListener, RequestDispatcher.ItemRefreshListener {

    /**
     * The parent fragment must implement this, because every call casts getParentFragment() to
     * Callback. Each request method is answered by the parent calling one of this fragment's
     * public methods, such as onGetItemsEnd after getItems.
     */
    public interface Callback {
        void getItemGroupInfo(MapSlidebarFragment who);
        void onAbsListViewScrollListenerManagerChanged(MapSlidebarFragment who, AbsListViewScrollListenerManager manager);
        void onFirstVisiblePositionChanged(MapSlidebarFragment who, int position, int selectedIndex);
        void getItems(MapSlidebarFragment who, int position);
        void onSelectItem(MapSlidebarFragment who, String itemId, LatLng latLng);
    }

    /**
     * Keys for the arguments Bundle that newInstance fills. onCreate and ImageClickListener read
     * them back.
     */
    private static final String ARGUMENT_PARENT_ITEM_GROUP_TYPE = "ARGUMENT_PARENT_ITEM_GROUP_TYPE";
    private static final String ARGUMENT_PARENT_ITEM_GROUP_ID = "ARGUMENT_PARENT_ITEM_GROUP_ID";
    private static final String ARGUMENT_ITEM_GROUP_TYPE = "ARGUMENT_ITEM_GROUP_TYPE";
    private static final String ARGUMENT_ITEM_GROUP_ID = "ARGUMENT_ITEM_GROUP_ID";
    private static final String ARGUMENT_FRAGMENT_CLASS = "ARGUMENT_FRAGMENT_CLASS";
    /**
     * Keys written in onSaveInstanceState and read back in onCreate, so visibility, selection and
     * scroll position survive recreation.
     */
    private static final String STATE_KEY_IS_LIST_VIEW_VISIBLE = "STATE_KEY_IS_LIST_VIEW_VISIBLE";
    private static final String STATE_KEY_SELECTED_INDEX = "STATE_KEY_SELECTED_INDEX";
    private static final String STATE_KEY_FIRST_VISIBLE_POSITION = "STATE_KEY_FIRST_VISIBLE_POSITION";
    /**
     * Slide duration in milliseconds, used only when the thumb is tapped. setEnabled and
     * setCellSize pass 0 so the strip jumps to its place without animating.
     */
    private static final long ANIMATION_DURATION = 200L;

    private boolean mIsTablet;
    private View mRootView;
    /**
     * Non-null when onCreate found a cached local group, which selects local mode.
     * onGetItemGroupInfoEnd replaces it later, but the adapter choice made in onCreate does not
     * change.
     */
    private MediaObject mGroup;
    private boolean mIsListViewVisible;
    private LocalItemListAdapter localItemListAdapter;
    private UploadedItemListAdapter uploadedItemListAdapter;
    /**
     * One grid cell in pixels. It is used as the ListView width, as the width and height of each
     * square row, and as the slide distance when the strip is hidden.
     */
    private int mCellSize;
    private ListView mListView;
    private View mThumbView;
    private PullToRefreshView mPullToRefreshView;
    /**
     * Adapter position of the selected item, or -1 for no selection. It controls the selected
     * state of the pin and compass icons in getView and is the target row for Centerizer.
     */
    private int mSelectedIndex;
    /**
     * Number of thumbnail loads in flight. Local and uploaded loads share this counter, and each
     * getImageAsync overload starts a new load only while it is below 4.
     */
    private int mRequestingGetItemGroupImageCount;
    /**
     * Set while a comment refresh or an item-info request is pending. getItemsComment checks it so
     * that only one refresh runs at a time.
     */
    private boolean mRequestingGetItemsComment;
    private AbsListViewScrollListenerManager mScrollListenerManager;
    private Centerizer mCenterizer;
    private ScrollListener mScrollListener;
    private ImageClickListener mImageClickListener;
    private PinClickListener mPinClickListener;
    /**
     * First visible position, recorded only when scrolling stops. It is reported to the parent
     * through notifyFirstVisiblePosition.
     */
    private int mFirstVisiblePosition;
    private AlbumList album;
    /**
     * Paths of local items whose image load ended with result -3. getImageAsync(int) returns early
     * for these paths, so they are never requested again while this fragment lives.
     */
    private ArrayList<String> brokenPaths = new ArrayList<>();
    private String classStr;
    /**
     * Set to true when a pull gesture triggers getItemGroupInfo. Nothing in this class sets it
     * back to false.
     */
    boolean isPullToRefresh;

    /**
     * The value of classStr decides which detail activity an image tap opens. ImageClickListener
     * compares it with the simple name of MyPhotoMapFragment.
     */
    public static MapSlidebarFragment newInstance(int parentItemGroupType, String parentItemGroupId, int itemGroupType, String itemGroupId, String classStr) {
        Bundle args = new Bundle(5);
        args.putInt(ARGUMENT_PARENT_ITEM_GROUP_TYPE, parentItemGroupType);
        args.putString(ARGUMENT_PARENT_ITEM_GROUP_ID, parentItemGroupId);
        args.putInt(ARGUMENT_ITEM_GROUP_TYPE, itemGroupType);
        args.putString(ARGUMENT_ITEM_GROUP_ID, itemGroupId);
        args.putString(ARGUMENT_FRAGMENT_CLASS, classStr);

        MapSlidebarFragment fragment = new MapSlidebarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Chooses the data source. If DataCache holds a group for the argument type and id, the
     * fragment runs in local mode; otherwise it builds an AlbumList and runs in uploaded mode. The
     * listener objects are created once here and shared by every row view, including rows rebuilt
     * after a configuration change.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsTablet = getResources().getBoolean(R.bool.is_tablet);

        // A null result from the cache is what switches the fragment into uploaded mode.
        mGroup = DataCache.loadList(getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE, 65548), getArguments().getString(ARGUMENT_ITEM_GROUP_ID));
        if(mGroup == null) {
            // The same type argument is read again, this time as an AlbumList.ViewType ordinal,
            // with the Album ordinal as the fallback.
            album = AlbumList.of(AlbumList.ViewType.fromOrdinal(getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE, AlbumList.ViewType.Album.ordinal())), getArguments().getString(ARGUMENT_ITEM_GROUP_ID));
            uploadedItemListAdapter = new UploadedItemListAdapter();
        } else {
            localItemListAdapter = new LocalItemListAdapter();
        }
        // With no saved state the strip starts visible, scrolled to position 0, with nothing
        // selected (-1).
        mIsListViewVisible = (savedInstanceState == null) || savedInstanceState.getBoolean(STATE_KEY_IS_LIST_VIEW_VISIBLE);
        mFirstVisiblePosition = (savedInstanceState == null) ? 0 : savedInstanceState.getInt(STATE_KEY_FIRST_VISIBLE_POSITION);
        mSelectedIndex = (savedInstanceState == null) ? -1 : savedInstanceState.getInt(STATE_KEY_SELECTED_INDEX);
        mScrollListener = new ScrollListener();
        mImageClickListener = new ImageClickListener();
        mPinClickListener = new PinClickListener();
        mCenterizer = new Centerizer();
        classStr = getArguments().getString(ARGUMENT_FRAGMENT_CLASS);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_KEY_IS_LIST_VIEW_VISIBLE, mIsListViewVisible);
        outState.putInt(STATE_KEY_SELECTED_INDEX, mSelectedIndex);
        outState.putInt(STATE_KEY_FIRST_VISIBLE_POSITION, mFirstVisiblePosition);
    }

    /**
     * Builds the strip. The adapter created in onCreate is attached to the list, and
     * pull-to-refresh is wired around the list. setCellSize runs only after mListView is assigned,
     * because it changes the list's layout params and may hide the strip immediately.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_my_photo_map_slidebar, container, false);

        mThumbView = mRootView.findViewById(R.id.thumb);
        mThumbView.setSelected(mIsListViewVisible);
        mThumbView.setOnClickListener(new ThumbClickListener());

        mListView = (ListView)mRootView.findViewById(R.id.content);

        mListView.setAdapter(localItemListAdapter == null ? uploadedItemListAdapter : localItemListAdapter);

        mPullToRefreshView = (PullToRefreshView)mRootView.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setRefreshView(mRootView.findViewById(R.id.refresh));
        mPullToRefreshView.setContentView(mListView);
        mPullToRefreshView.setListener(new PullToRefreshListener((StoppableProgressBar)mRootView.findViewById(R.id.progress)));

        // A new scroll-listener manager is made for each view, and the parent receives it so it
        // can attach its own listeners. onDestroyView passes null instead, so the parent stops
        // using the manager of a destroyed ListView.
        mScrollListenerManager = new AbsListViewScrollListenerManager(mListView);
        mScrollListenerManager.addListener(mScrollListener);

        setCellSize();

        ((Callback)getParentFragment()).onAbsListViewScrollListenerManagerChanged(this, mScrollListenerManager);

        return mRootView;
    }

    /**
     * Tells the parent to drop the scroll-listener manager that belongs to the view being
     * destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ((Callback)getParentFragment()).onAbsListViewScrollListenerManagerChanged(this, null);
    }

    /**
     * Recomputes the cell size for the new configuration. It then detaches and reattaches the
     * fragment, which rebuilds the view through onDestroyView and onCreateView.
     * commitAllowingStateLoss lets this commit run even after the state has been saved, where a
     * plain commit would throw.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setCellSize();
        getParentFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
    }

    /**
     * Re-reports the scroll position to the parent only while the strip is showing. It then
     * requests group info on every resume, which refreshes the counts through the End callbacks.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(mIsListViewVisible) {
            notifyFirstVisiblePosition();
        }

        getItemGroupInfo();
    }

    /**
     * Stops work that is tied to the visible fragment: any pending centering run, dispatcher
     * callbacks, and all ItemInfoTask and ImageLoadTask requests. The in-flight counter and flag
     * are reset to zero and false, so loading after a resume starts from an empty count.
     */
    @Override
    public void onPause() {
        super.onPause();

        mCenterizer.cancel();
        RequestDispatcher.getInstance().removeListener(this);
        ItemInfoTask.cancelAll();
        ImageLoadTask.cancelAll();
        mRequestingGetItemGroupImageCount = 0;
        mRequestingGetItemsComment = false;
    }

    /**
     * Cell size is ScreenUtil.getScreenWidth() divided by the column count, in integer pixels. For example, 1080 with
     * 4 columns gives 270, and any remainder is dropped.
     */
    private int calcCellSize() {
        int width = ScreenUtil.getScreenWidth();
        int col = getResources().getInteger(R.integer.grid_num_columns);
        int cellSize = width / col;
        return cellSize;
    }

    /**
     * Limits the list to one column by setting its width to a single cell. When the strip is
     * hidden, the hidden offset is applied again with no animation, because a new cell size
     * changes how far the strip must move; a cell of 270, for example, gives a translationX of
     * 270.
     */
    private void setCellSize() {
        mCellSize = calcCellSize();
        mListView.getLayoutParams().width = mCellSize;
        mListView.requestLayout();

        if(!mIsListViewVisible) {
            hideSidebar(0);
        }
    }

    /**
     * Acts only when the requested state differs from the current one. When nothing changes it
     * returns before updating the thumb's selected state.
     */
    private void setSidebarVisible(boolean visible, long duration) {
        if((visible) && (!mIsListViewVisible)) {
            showSidebar(duration);
            mIsListViewVisible = true;
        } else if((!visible) && (mIsListViewVisible)) {
            hideSidebar(duration);
            mIsListViewVisible = false;
        } else {
            return;
        }

        mThumbView.setSelected(mIsListViewVisible);
    }

    /**
     * Slides the whole root right by one cell width, so the list sits just off its visible edge
     * and the thumb stays in place. The animation starts from 0 every time, and a duration of 0
     * moves it at once.
     */
    private void hideSidebar(long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(mRootView, "translationX", 0, mCellSize);
        animator.setDuration(duration).start();
    }

    /**
     * Reverses hideSidebar by animating translationX from one cell width back to 0.
     */
    private void showSidebar(long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(mRootView, "translationX", mCellSize, 0);
        animator.setDuration(duration).start();
    }

    /**
     * Asks the parent for fresh group info. The parent answers through onGetItemGroupInfoEnd in
     * local mode or getAlbumInfoEnd in uploaded mode.
     */
    private void getItemGroupInfo() {
        ((Callback)getParentFragment()).getItemGroupInfo(this);
    }

    /**
     * Called by the parent. It stores the new group, ends any pull-to-refresh, and in local mode
     * sets the row count to the group's width value.
     */
    public void onGetItemGroupInfoEnd(MediaObject group) {
        mGroup = group;
        mPullToRefreshView.collapseRefreshView();
        if(localItemListAdapter != null) {
            localItemListAdapter.setCount(mGroup.getWidthValue());
        }
    }

    /**
     * Called by the parent in uploaded mode. A null album only ends the refresh. An empty album
     * whose type is not ShotDate, Camera, Tag or Rating shows the description content; any other
     * album hides it. Both branches require the parent to be a MyPhotoMapFragment and the
     * grandparent to be a MyPhotoAllFragment.
     */
    public void getAlbumInfoEnd(AlbumList group) {
        album = group;
        mPullToRefreshView.collapseRefreshView();
        if(uploadedItemListAdapter != null && album != null) {
            uploadedItemListAdapter.setCount(album.getCount());
        }
        if(album != null) {
            if(album.getCount() == 0 && group.getType() != AlbumList.ViewType.ShotDate
                    && group.getType() != AlbumList.ViewType.Camera
                    && group.getType() != AlbumList.ViewType.Tag
                    && group.getType() != AlbumList.ViewType.Rating) {
                showDescriptionContent(group.getType());
            } else {
                // On a phone the description is always hidden here. On a tablet it is hidden only
                // when the grandparent's category is not visible.
                if(!mIsTablet || !((MyPhotoAllFragment) getParentFragment().getParentFragment()).isCategoryVisible()) {
                    hideDescriptionContent();
                }
            }
        }
    }

    /**
     * Clears the selection to -1 and sets the row count of whichever adapter exists to 0.
     */
    public void clearItems() {
        mSelectedIndex = -1;
        if(localItemListAdapter != null) {
            localItemListAdapter.setCount(0);
        } else {
            uploadedItemListAdapter.setCount(0);
        }
        notifyDataSetChanged();
    }

    public int getItemCount() {
        return localItemListAdapter == null ? uploadedItemListAdapter.getCount() : localItemListAdapter.getCount();
    }

    /**
     * Reports whether the pull-to-refresh view is busy, which includes a refresh in progress.
     */
    public boolean isRefreshing() {
        return mPullToRefreshView.isBusy();
    }

    private void notifyFirstVisiblePosition() {
        ((Callback)getParentFragment()).onFirstVisiblePositionChanged(this, mFirstVisiblePosition, mSelectedIndex);
    }

    /**
     * Reads a local item straight from DataCache. A null result means that page has not been
     * loaded yet, and getView then calls getItems.
     */
    private MediaItem getLocalItem(int position) {
        return DataCache.loadItemAt(mGroup, position);
    }

    /**
     * Returns the album's item at this position. getView treats null as "not loaded yet".
     */
    private PhotoItem getUploadedItem(int position) {
        return album.getItem(position);
    }

    /**
     * Asks the parent to load the items around this position. The parent then calls onGetItemsEnd,
     * which notifies the adapter so the rows are bound again with the loaded items.
     */
    private void getItems(int firstVisiblePosition) {
        ((Callback)getParentFragment()).getItems(this, firstVisiblePosition);
    }

    public void onGetItemsEnd() {
        notifyDataSetChanged();
    }

    /**
     * Returns the cached thumbnail for the item. A null result makes getView start an asynchronous
     * load.
     */
    private BitmapDrawable getImage(MediaItem item) {
        return DataCache.getItemBitmap(item);
    }

    private BitmapDrawable getImage(PhotoItem item) {
        return DataCache.getNisItemBitmap(item);
    }

    /**
     * Skips items whose path is listed in brokenPaths. While 4 loads are already in flight it
     * starts nothing, and a later bind of the same row tries again. The counter is raised only
     * when a request is actually sent to RequestDispatcher.
     */
    private void getImageAsync(int position) {
        MediaItem item = getLocalItem(position);
        if (item instanceof LocalMediaItem) {
            if (brokenPaths.contains(((LocalMediaItem) item).getPath())) {
                return;
            }
        }
        if(mRequestingGetItemGroupImageCount < 4) {
            if(mGroup != null) {
                RequestDispatcher.getInstance().getItemImage(item, 1, this);
                mRequestingGetItemGroupImageCount++;
            }
        }
    }

    /**
     * Frees one slot in the in-flight count. A result of -3 clears the whole DataCache and records
     * the item's path in brokenPaths. The drawable, which may be null, goes into the first visible
     * row whose item equals the loaded one. Every visible row is then bound again.
     */
    @Override
    public void onGetItemImageEnd(RequestDispatcher manager, MediaItem item, int size, int result, BitmapDrawable drawable) {
        mRequestingGetItemGroupImageCount--;
        if (result == -3) {
            DataCache.clearCache();
            // remember the path so that its image is not requested again
            if (item instanceof LocalMediaItem) {
                brokenPaths.add(((LocalMediaItem) item).getPath());
            }
        }
        // Converts an adapter position to a child index by subtracting the first visible position;
        // with the first visible position at 10, position 12 is child 2.
        int firstVisiblePosition = mListView.getFirstVisiblePosition();
        int lastVisiblePosition = mListView.getLastVisiblePosition();
        for (int i = firstVisiblePosition; i <= lastVisiblePosition; ++i) {
            ViewHolder holder = (ViewHolder) mListView.getChildAt(i - firstVisiblePosition).getTag();
            if (item.equals(holder.mItem)) {
                holder.mImage.setImageDrawable(drawable);
                if (mIsTablet) {
                    // On a tablet a null drawable brings back the placeholder background saved in
                    // ViewHolder, and a real image removes it.
                    holder.mImage.setBackgroundDrawable((drawable == null) ? holder.mImageBackground : null);
                }
                break;
            }
        }
        updateVisibleAllViews();
    }

    /**
     * Loads the small thumbnail of an uploaded item through ImageLoadTask. It shares the cap of 4
     * with local loads. The counter is raised when the request is queued and lowered in the bitmap
     * callback.
     */
    private void getImageAsync(PhotoItem photosItem) {
        if (mRequestingGetItemGroupImageCount < 4) {
            ImageLoadTask request = new ImageLoadTask(photosItem, PhotoItem.ImageSize.Small);
            request.setCallback(new ImageLoadTask.BitmapListener() {
                @Override
                public void onResult(ApiResult.ResultCode result, String errorType, NisAPIResponse response) {
                }

                @Override
                public void onResult(ApiResult.ResultCode result, Bitmap bitmap) {
                    mRequestingGetItemGroupImageCount--;
                    switch (result) {
                        case SUCCESS:
                            // A detached fragment has no context, so getResources and the list
                            // views below cannot be used.
                            if (getActivity() == null || !isAdded()) {
                                return;
                            }
                            int firstVisiblePosition = mListView.getFirstVisiblePosition();
                            int lastVisiblePosition = mListView.getLastVisiblePosition();
                            for (int i = firstVisiblePosition; i <= lastVisiblePosition; ++i) {
                                ViewHolder holder = (ViewHolder) mListView.getChildAt(i - firstVisiblePosition).getTag();
                                // The loaded bitmap is wrapped and stored in DataCache, so the
                                // next getView for this item finds it through getImage and does
                                // not request it again.
                                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                                DataCache.cacheNisItemBitmap(photosItem, drawable);
                                // Uploaded rows are matched by item id against the id that getView
                                // copied into the holder.
                                if (photosItem.getItemId().equals(holder.id)) {
                                    holder.mImage.setImageDrawable(drawable);
                                    if (mIsTablet) {
                                        holder.mImage.setBackground(null);
                                    }
                                    break;
                                }
                            }
                            updateVisibleAllViews();
                            break;
                        default:
                            break;
                    }
                }
            });
            ImageLoadTask.enqueue(request);
            mRequestingGetItemGroupImageCount++;
        }
    }

    /**
     * Only one comment request runs at a time. Items skipped here still report isCommentRead()
     * false, so they are requested again on a later render.
     */
    private void getItemsComment(final MediaItem item) {
        if(!mRequestingGetItemsComment) {
            mRequestingGetItemsComment = true;
            RequestDispatcher.getInstance().refreshItem(item, this);
        }
    }

    /**
     * Clears the in-flight flag so the next bind can refresh another item's comment. Codes 16 and
     * 108 are passed to showErrorDialog, and the method returns there. Results -2 and -9 also
     * leave the rows as they are. Any other result binds the visible rows again, which requests
     * the next comment that is still unread.
     */
    @Override
    public void onItemRefreshEnd(RequestDispatcher manager, MediaItem item, int result) {
        mRequestingGetItemsComment = false;
        if (result == 16 || result == 108) {
            showErrorDialog(result);
            return;
        }
        if (result != -2 && result != -9) {
            updateVisibleAllViews();
        }
    }

    /**
     * Fetches ItemInfo for one uploaded item. It does not check mRequestingGetItemsComment; it
     * avoids duplicate requests by asking ItemInfoTask whether this id is already pending. It sets
     * the flag, and the success callback clears it.
     */
    private void getItemInfo(PhotoItem photosItem) {
        // No request is made for an id that already has one pending.
        if (ItemInfoTask.hasPendingFor(photosItem.getItemId())) {
            return;
        }
        mRequestingGetItemsComment = true;
        List<String> ids = new ArrayList<String>();
        ids.add(photosItem.getItemId());
        final ItemInfoTask request = new ItemInfoTask(ids);
        request.setCallback(new ItemInfoTask.ItemsListener() {
            @Override
            public void onResult(ApiResult.ResultCode result, String errorType, NisAPIResponse response) {
                // Every error type except "NSSCS00001" is passed to showApiErrorDialogByName.
                if (!errorType.equals("NSSCS00001")) {
                    ErrorDialogs.showApiErrorDialogByName(MapSlidebarFragment.this, errorType, 0, true);
                }
            }

            @Override
            public void onResult(ApiResult.ResultCode result, List<ItemInfo> itemsInfo) {
                mRequestingGetItemsComment = false;
                if (result != ApiResult.ResultCode.SUCCESS) {
                    ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), result);
                }

                int firstVisiblePosition = mListView.getFirstVisiblePosition();
                int lastVisiblePosition = mListView.getLastVisiblePosition();
                for (int i = firstVisiblePosition; i <= lastVisiblePosition; ++i) {
                    ViewHolder holder = (ViewHolder) mListView.getChildAt(i - firstVisiblePosition).getTag();
                    if (holder.uploadedPhotosItem == null) {
                        continue;
                    }
                    if (holder.uploadedPhotosItem.getItemId().equals(photosItem.getItemId())) {
                        // An empty result list still updates the row, using a default ItemInfo in
                        // place of real data.
                        boolean isInfoNull = itemsInfo.isEmpty();
                        holder.uploadedPhotosItem.applyInfo(isInfoNull ? new ItemInfo() : itemsInfo.get(0));
                    }
                }
                updateVisibleAllViews();
            }
        });
        ItemInfoTask.enqueue(request);
    }

    /**
     * Selecting the index that is already selected only redraws the rows, so the pin state is
     * refreshed without scrolling. Selecting -1 clears the selection and does not scroll. Any
     * other index is scrolled to the centre by Centerizer.
     */
    public void selectItem(int selectedIndex) {
        if(mSelectedIndex == selectedIndex) {
            notifyDataSetChanged();
            return;
        }

        mSelectedIndex = selectedIndex;
        notifyDataSetChanged();

        if(selectedIndex == -1) {
            return;
        }

        mCenterizer.run();
    }

    /**
     * Binds every visible row again in place by passing each existing child as convertView to
     * getView. Both adapters return that same view when convertView is given, so the result can be
     * ignored and the null parent is never used for inflation.
     */
    private void updateVisibleAllViews() {
        int firstVisiblePosition = mListView.getFirstVisiblePosition();
        int lastVisiblePosition = mListView.getLastVisiblePosition();
        for(int i = firstVisiblePosition; i <= lastVisiblePosition; ++i) {
            mListView.getAdapter().getView(i, mListView.getChildAt(i - firstVisiblePosition), null);
        }
    }

    private void notifyDataSetChanged() {
        ((BaseAdapter)(localItemListAdapter == null ? uploadedItemListAdapter : localItemListAdapter)).notifyDataSetChanged();
    }

    /**
     * Disabling also hides the strip at once, and enabling shows it at once, with no animation.
     */
    public void setEnabled(boolean enabled) {
        mThumbView.setEnabled(enabled);
        setSidebarVisible(enabled, 0);
    }

    /**
     * Records the first visible position only when scrolling comes to rest, so the parent hears
     * about each scroll once rather than on every frame.
     */
    private class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if(scrollState != SCROLL_STATE_IDLE) {
                return;
            }

            mFirstVisiblePosition = view.getFirstVisiblePosition();
            notifyFirstVisiblePosition();
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // nop
        }
    }

    /**
     * Row count comes from outside through setCount. Items are read lazily from DataCache by
     * position, and each position doubles as the row id.
     */
    private class LocalItemListAdapter extends BaseAdapter {

        private int mCount;

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public MediaItem getItem(int position) {
            return MapSlidebarFragment.this.getLocalItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A recycled row gets its item cleared and its index updated, so it never shows the
            // item of its previous position.
            if(convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.fragment_my_photo_map_slidebar_item, parent, false);
                viewHolder = new ViewHolder(convertView, position, mImageClickListener, mPinClickListener);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
                viewHolder.mItem = null;
                viewHolder.mIndex = position;
            }

            // Each row is square, one cell on each side, to match the list width set in
            // setCellSize.
            convertView.getLayoutParams().width = mCellSize;
            convertView.getLayoutParams().height = mCellSize;

            if(viewHolder.mItem == null) {
                viewHolder.mItem = getItem(position);
            }

            if(viewHolder.mItem != null) {
                viewHolder.id = viewHolder.mItem.getKey();
                viewHolder.latLng = viewHolder.mItem.getLatLng();
                viewHolder.direction = viewHolder.mItem.getDirection();
            }

            // A row whose item is not loaded yet asks the parent for that page and shows an empty
            // image, with the compass and pin hidden.
            if(viewHolder.mItem == null) {
                getItems(position);
                viewHolder.mImage.setImageDrawable(null);
                if(mIsTablet) {
                    viewHolder.mImage.setBackground(viewHolder.mImageBackground);
                }
                viewHolder.mCompass.setVisibility(View.GONE);
                viewHolder.mPin.setVisibility(View.GONE);
            } else {
                BitmapDrawable drawable = getImage(viewHolder.mItem);
                if(drawable == null) {
                    getImageAsync(position);
                }

                if(!viewHolder.mItem.isCommentRead()) {
                    getItemsComment(viewHolder.mItem);
                }

                // The compass appears only when the direction is a number and the item has a
                // location. A row shows as selected only when it has a location and its position
                // equals mSelectedIndex.
                boolean hasCompass = !Float.isNaN(viewHolder.mItem.getDirection());
                boolean hasPin = viewHolder.mItem.hasLocation();
                boolean isSelected = hasPin && (mSelectedIndex == position);

                boolean hasNms = viewHolder.mItem.isNms();
                boolean hasMovie = viewHolder.mItem.isMovie();
                // The comment badge shows when getOwner() returns a non-empty value.
                boolean hasComment = !TextUtils.isEmpty(viewHolder.mItem.getOwner());

                viewHolder.mImage.setImageDrawable(drawable);
                if(mIsTablet) {
                    viewHolder.mImage.setBackground((drawable == null) ? viewHolder.mImageBackground : null);
                }
                viewHolder.mCompass.setVisibility((hasCompass && hasPin) ? View.VISIBLE : View.GONE);
                viewHolder.mCompass.setSelected(isSelected);
                viewHolder.mPin.setVisibility(hasPin ? View.VISIBLE : View.GONE);
                // The pin block is disabled when the item has no location, so tapping it does
                // nothing.
                viewHolder.mPinBlock.setEnabled(hasPin);
                viewHolder.mPin.setSelected(isSelected);
                viewHolder.mNms.setVisibility((hasNms) ? View.VISIBLE : View.GONE);
                viewHolder.mMovie.setVisibility((hasMovie) ? View.VISIBLE : View.GONE);
                viewHolder.mComment.setVisibility((hasComment) ? View.VISIBLE : View.GONE);
            }

            return convertView;
        }

        /**
         * Notifies the list so it requests rows up to the new count. Rows beyond the loaded data
         * get null items and request their page through getItems.
         */
        public void setCount(int count) {
            mCount = count;
            notifyDataSetChanged();
        }
    }

    /**
     * Works like LocalItemListAdapter but reads PhotoItems from the album. It fills in item info
     * from the cache or from ItemInfoTask, and shows an extra badge for items whose isThumbType()
     * is true.
     */
    private class UploadedItemListAdapter extends BaseAdapter {

        private int mCount;

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public PhotoItem getItem(int position) {
            return MapSlidebarFragment.this.getUploadedItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.fragment_my_photo_map_slidebar_item, parent, false);
                viewHolder = new ViewHolder(convertView, position, mImageClickListener, mPinClickListener);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.uploadedPhotosItem = null;
                viewHolder.mIndex = position;
            }

            convertView.getLayoutParams().width = mCellSize;
            convertView.getLayoutParams().height = mCellSize;

            PhotoItem photosItem = getItem(position);
            viewHolder.uploadedPhotosItem = photosItem;

            if (photosItem != null) {
                viewHolder.id = viewHolder.uploadedPhotosItem.getItemId();
                viewHolder.latLng = viewHolder.uploadedPhotosItem.getLatLng();
                viewHolder.direction = viewHolder.uploadedPhotosItem.getDirectionDegrees();
                // Cached ItemInfo is applied during the bind. When none is cached, a request is
                // sent, and its result is applied later to the visible rows that hold this id.
                ItemInfo itemInfo = DataCache.getCacheStore().getItemInfo(viewHolder.id);
                if (itemInfo != null) {
                    viewHolder.uploadedPhotosItem.applyInfo(itemInfo);
                } else {
                    getItemInfo(viewHolder.uploadedPhotosItem);
                }
            }

            if (viewHolder.uploadedPhotosItem == null) {
                getItems(position);
                viewHolder.mImage.setImageDrawable(null);
                if (mIsTablet) {
                    viewHolder.mImage.setBackground(viewHolder.mImageBackground);
                }
                viewHolder.mCompass.setVisibility(View.GONE);
                viewHolder.mPin.setVisibility(View.GONE);
            } else {
                BitmapDrawable drawable = getImage(viewHolder.uploadedPhotosItem);
                if (drawable == null) {
                    getImageAsync(viewHolder.uploadedPhotosItem);
                }

                boolean hasCompass = !Float.isNaN(viewHolder.uploadedPhotosItem.getDirectionDegrees());
                boolean hasPin = viewHolder.uploadedPhotosItem.hasLocation();
                boolean isSelected = hasPin && (mSelectedIndex == position);

                boolean hasNms = viewHolder.uploadedPhotosItem.isNms();
                // The movie badge depends on isStreamed(), and the mSnapBridge badge on
                // isThumbType().
                boolean hasMovie = viewHolder.uploadedPhotosItem.isStreamed();
                boolean hasDiary = viewHolder.uploadedPhotosItem.isThumbType();
                boolean hasComment = !TextUtils.isEmpty(viewHolder.uploadedPhotosItem.getComment());

                viewHolder.mImage.setImageDrawable(drawable);
                if (mIsTablet) {
                    viewHolder.mImage.setBackground((drawable == null) ? viewHolder.mImageBackground : null);
                }
                viewHolder.mCompass.setVisibility((hasCompass && hasPin) ? View.VISIBLE : View.GONE);
                viewHolder.mCompass.setSelected(isSelected);
                viewHolder.mPin.setVisibility(hasPin ? View.VISIBLE : View.GONE);
                viewHolder.mPinBlock.setEnabled(hasPin);
                viewHolder.mPin.setSelected(isSelected);
                viewHolder.mNms.setVisibility((hasNms) ? View.VISIBLE : View.GONE);
                viewHolder.mMovie.setVisibility((hasMovie) ? View.VISIBLE : View.GONE);
                viewHolder.mSnapBridge.setVisibility((hasDiary) ? View.VISIBLE : View.GONE);
                viewHolder.mComment.setVisibility((hasComment) ? View.VISIBLE : View.GONE);
            }

            return convertView;
        }

        public void setCount(int count) {
            mCount = count;
            notifyDataSetChanged();
        }
    }

    /**
     * Shared by both adapters. mItem is filled in local mode and uploadedPhotosItem in uploaded
     * mode. The id, location and direction are copied at bind time so the click listeners can use
     * them. The holder is set as the tag of the row and of every child view, so getTag on any
     * tapped view returns it.
     */
    private static class ViewHolder {
        ImageView mImage;
        Drawable mImageBackground;
        ImageView mCompass;
        LinearLayout mPinBlock;
        ImageView mPin;
        ImageView mNms;
        ImageView mMovie;
        ImageView mSnapBridge;
        ImageView mComment;
        MediaItem mItem;
        String id;
        LatLng latLng;
        float direction;
        int mIndex;
        PhotoItem  uploadedPhotosItem;

        public ViewHolder(View convertView, int index, ImageClickListener imageListener, PinClickListener pinListener) {

            mImage = (ImageView)convertView.findViewById(R.id.image);
            // Keeps the layout's original background so tablet code can restore it as a
            // placeholder while no image is available.
            mImageBackground = mImage.getBackground();
            mCompass = (ImageView)convertView.findViewById(R.id.compass);
            mPinBlock = (LinearLayout)convertView.findViewById(R.id.pin_block);
            mPin = (ImageView)convertView.findViewById(R.id.pin);
            mNms = (ImageView)convertView.findViewById(R.id.nms);
            mMovie = (ImageView) convertView.findViewById(R.id.movie);
            mSnapBridge = (ImageView) convertView.findViewById(R.id.snapBridge);
            mComment = (ImageView) convertView.findViewById(R.id.comment);
            mIndex = index;

            mImage.setOnClickListener(imageListener);
            mPinBlock.setOnClickListener(pinListener);

            convertView.setTag(this);
            mImage.setTag(this);
            mPinBlock.setTag(this);
            mPin.setTag(this);
            mNms.setTag(this);
            mMovie.setTag(this);
            mSnapBridge.setTag(this);
            mComment.setTag(this);
        }
    }

    /**
     * When classStr names MyPhotoMapFragment, the tap opens MyPhotoItemDetailActivity and adds the
     * album item's id if that item exists. Otherwise it opens LocalItemDetailActivity. Both
     * intents carry the group arguments and the tapped row's index.
     */
    private class ImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent;
            if (TextUtils.equals(classStr, MyPhotoMapFragment.class.getSimpleName())){
                intent = new Intent(getActivity(), MyPhotoItemDetailActivity.class);
                if (album.getItem(((ViewHolder)v.getTag()).mIndex)!=null){
                    intent.putExtra("EXTRA_ITEM_ID",album.getItem(((ViewHolder)v.getTag()).mIndex).getItemId());
                }
            }else {
                intent = new Intent(getActivity(), LocalItemDetailActivity.class);
            }
            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", getArguments().getInt(ARGUMENT_PARENT_ITEM_GROUP_TYPE));
            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", getArguments().getString(ARGUMENT_PARENT_ITEM_GROUP_ID));
            intent.putExtra("EXTRA_ITEM_GROUP_TYPE", getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE));
            intent.putExtra("EXTRA_ITEM_GROUP_ID", getArguments().getString(ARGUMENT_ITEM_GROUP_ID));
            intent.putExtra("EXTRA_ITEM_INDEX", ((ViewHolder)v.getTag()).mIndex);
            startActivity(intent);
        }
    }

    private class ThumbClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Toggles the strip with the standard slide animation.
            setSidebarVisible((!mIsListViewVisible), ANIMATION_DURATION);
        }
    }

    /**
     * Scrolls so the selected row is centred vertically. The value chIdx starts as the top offset
     * that centres one cell, and each loop pass steps one row upward, counting how many rows fit
     * above it. For example, with a height of 1000, a cell of 270 and no divider, chIdx goes 365,
     * 95, -175 with fvpIdx 2. For selection 5, row 3 is placed at -175, which puts row 5 at 365 to
     * 635. When the selection is below 2, the list scrolls to position 0 at offset 0.
     */
    private class Centerizer implements Runnable {
        @Override
        public void run() {
            if (localItemListAdapter != null) {
                if (localItemListAdapter.getCount() == 0) {
                    return;
                }
            } else {
                if (uploadedItemListAdapter.getCount() == 0) {
                    return;
                }
            }

            // With no child views yet, layout has not run. The centering is posted again to the
            // message queue and retried until rows exist.
            if(mListView.getChildCount() == 0) {
                mListView.postDelayed(this, 0);
                return;
            }

            int cellSize = mCellSize;
            int dividerHeight = mListView.getDividerHeight();
            int selectedPosition = mSelectedIndex;

            int chIdx = (mListView.getHeight() - cellSize) / 2 - dividerHeight;
            int fvpIdx = 0;
            while (chIdx > 0) {
                chIdx -= (cellSize + dividerHeight);
                fvpIdx += 1;
            }

            int offsetPos = selectedPosition - fvpIdx;
            int offsetFromTop = chIdx;
            if (offsetPos < 0) {
                offsetPos = 0;
                offsetFromTop = 0;
            }

            mListView.setSelectionFromTop(Math.max(0, offsetPos), offsetFromTop);
        }

        /**
         * Removes any pending repost, so centering cannot run after the fragment pauses.
         */
        public void cancel() {
            mListView.removeCallbacks(this);
        }
    }

    /**
     * Stores the tapped row as the selection without redrawing the rows. It reports the row's id
     * and location, copied at bind time, to the parent.
     */
    private class PinClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ViewHolder viewHolder = (ViewHolder)v.getTag();
            mSelectedIndex = viewHolder.mIndex;
            ((Callback)getParentFragment()).onSelectItem(MapSlidebarFragment.this, viewHolder.id, viewHolder.latLng);
        }
    }

    /**
     * Swaps the progress bar's interpolator between the refreshing and stopped states. A pull is
     * ignored unless the fragment is resumed. When a data source exists, the refresh view is
     * collapsed later by the group-info End callbacks.
     */
    private class PullToRefreshListener implements PullToRefreshView.RefreshListener {
        private final StoppableProgressBar mProgressBar;

        public PullToRefreshListener(StoppableProgressBar progressBar) {
            mProgressBar = progressBar;
        }

        @Override
        public void onStartRefreshing(PullToRefreshView view) {
            if (!MapSlidebarFragment.this.isResumed()) return;

            mProgressBar.useOriginalInterpolator();
            if(!ConnectivityReceiver.isConnected() || DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                // When ConnectivityReceiver.isConnected() is false, the -2 (offline) dialog is shown; otherwise the -9
                // (maintenance) dialog is shown. Either way the refresh ends at once.
                showErrorDialog(ConnectivityReceiver.isConnected() ? -9 : -2);
                mPullToRefreshView.collapseRefreshView();
            } else {
                // The group info is requested only when one of the two data sources exists.
                if(mGroup != null || album != null) {
                    isPullToRefresh = true;
                    getItemGroupInfo();
                }
            }
        }

        @Override
        public void onStopRefreshing(PullToRefreshView view) {
            mProgressBar.useProgressInterpolator();
        }
    }

    /**
     * Only -9 (the maintenance-mode message) and -2 (the auto-dismissing offline message) produce
     * a dialog; any other code shows nothing. This fragment is passed as the dialog's target with
     * request code 0.
     */
    private void showErrorDialog(int errorCode) {
        DialogFragment dialogFragment = null;
        switch (errorCode) {
            case -9:
                dialogFragment = MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_MAINTENANCE_MODE), this, 0);
                break;
            case -2:
                dialogFragment = AutoDismissMessageDialogFragment.newInstance(new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OFFLINE), this, 0);
                break;
            default:
                break;
        }
        if (dialogFragment != null) {
            dialogFragment.show(getParentFragmentManager(), null);
        }
    }

    /**
     * Hides the parent map fragment's frameLayout and asks the grandparent to show the description
     * for this sort type. hideDescriptionContent reverses both steps. Both methods require those
     * exact parent and grandparent classes.
     */
    private void showDescriptionContent(AlbumList.ViewType sortType) {
        ((MyPhotoMapFragment) getParentFragment()).frameLayout.setVisibility(View.GONE);
        ((MyPhotoAllFragment) getParentFragment().getParentFragment()).showDescriptionContent(sortType);
    }

    private void hideDescriptionContent() {
        ((MyPhotoMapFragment) getParentFragment()).frameLayout.setVisibility(View.VISIBLE);
        ((MyPhotoAllFragment) getParentFragment().getParentFragment()).hideDescriptionContent();
    }
}
