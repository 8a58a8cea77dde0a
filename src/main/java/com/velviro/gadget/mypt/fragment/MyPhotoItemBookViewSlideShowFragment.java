/*
 * Runs a timed, page-by-page show. onCreate rebuilds the album list from the arguments and
 * restores the PageIndexer. onCreateView wires a ViewPager to the inner adapter, and onResume
 * starts either the cover countdown (mStarter) or a show that was already running. Each page slot
 * maps to an item index through the indexer, offset by the start position and wrapped by the item
 * count. A missing item fetches a block of ITEMS_BLOCK items, and a slot without a full image
 * loads the Large size. Each arriving block or image checks again whether the current and next
 * pages are complete; only then is mSlider posted. statusCode is shared by all callbacks and stops
 * every load after an error.
 */
package com.velviro.gadget.mypt.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.util.PageIndexer;
import com.velviro.gadget.mypt.view.MyPhotoBookViewPageView;

import java.util.ArrayList;

import album.model.AlbumGroup;
import album.model.AlbumList;
import album.model.PhotoItem;
import app.broadcast.ConnectivityReceiver;
import app.model.ApiResult.ResultCode;
import app.model.ImageSize;
import app.model.SortBy;
import app.model.SortOrder;
import app.nis.request.AlbumItemsTask;
import app.nis.request.AllItemsTask;
import app.nis.request.ApiTask;
import app.nis.request.GetRootItemsTask;
import app.nis.request.GroupAlbumItemsTask;
import app.nis.request.ImageLoadTask;
import app.util2.ErrorDialogs;
import app.util2.ScreenUtil;
import app.util2.SortHelper;

/**
 * Book-view slide show over the items of one album on the service. A cover with the album title
 * is shown first; then pages of one to six photos, sized by a PageIndexer, turn on a timer from
 * the start position. Pressing back reports the last shown position to the target fragment, or
 * else to a parent fragment that implements OnBookViewSlideShowListener.
 */
public class MyPhotoItemBookViewSlideShowFragment extends Fragment implements OnBackPressedListener,
        ConnectivityReceiver.NetworkStateListener, ViewPager.OnPageChangeListener {
    public static final String TAG = MyPhotoItemBookViewSlideShowFragment.class.getSimpleName();

    /**
     * Argument keys written by newInstance. onCreate reads the group type, group id and start
     * position from them.
     */
    public static final String ARGUMENT_PARENT_ITEM_GROUP_TYPE = "ARGUMENT_PARENT_ITEM_GROUP_TYPE";
    public static final String ARGUMENT_PARENT_ITEM_GROUP_ID = "ARGUMENT_PARENT_ITEM_GROUP_ID";
    public static final String ARGUMENT_ITEM_GROUP_TYPE = "ARGUMENT_ITEM_GROUP_TYPE";
    public static final String ARGUMENT_ITEM_GROUP_ID = "ARGUMENT_ITEM_GROUP_ID";
    public static final String ARGUMENT_START_POSITION = "ARGUMENT_START_POSITION";

    /**
     * Keys of the state kept across recreation. onCreate restores the indexer and counters;
     * onCreateView restores the pager position and the show start, because the pager exists only
     * from then on.
     */
    static final String STATE_KEY_INDEXER = "STATE_KEY_INDEXER";
    static final String STATE_KEY_CURRENT_POSITION = "STATE_KEY_CURRENT_POSITION";
    static final String STATE_KEY_SLIDE_SHOW_START_POSITION = "STATE_KEY_SLIDE_SHOW_START_POSITION";
    static final String STATE_KEY_TOTAL_DISPLAY_IMAGE = "STATE_KEY_TOTAL_DISPLAY_IMAGE";
    static final String STATE_KEY_LAST_PAGE_NUMBER = "STATE_KEY_LAST_PAGE_NUMBER";

    /**
     * Converted to pixels in onCreateView; at a density of 2 it becomes 60 px between pages.
     */
    static final int PAGE_MARGIN_IN_DIP = 30;
    /**
     * Upper bound on the slots of one page, whatever the indexer's pattern asks for.
     */
    static final int MAX_ITEM_COUNT_IN_PAGE = 6;
    /**
     * Milliseconds the cover takes to slide off the screen.
     */
    static final int COVER_DISMISS_TIME = 500;
    /**
     * Milliseconds between slides, and also the delay before the cover is dismissed.
     */
    static final int SLIDE_SHOW_INTERVAL = 5000;
    /**
     * Floor on the delay of the next slide, even when loading has taken longer than the interval.
     */
    static final int SLIDE_SHOW_MIN_INTERVAL = 1000;
    /**
     * Items are fetched in blocks of this size, each starting at a multiple of it.
     */
    static final int ITEMS_BLOCK = 1200;

    /**
     * Item source built from the group type and id. getItem returns null for items not yet
     * fetched.
     */
    private AlbumList album;
    private ViewPager mPager;
    private BookViewPagerAdapter mAdapter;
    /**
     * Gives each page its slot count and maps page and slot to an item offset. It is rebuilt
     * whenever its total differs from the album's item count.
     */
    private PageIndexer mIndexer;
    private CoverViewHolder mCoverViewHolder;
    private Handler mHandler;

    /**
     * Item index the show starts from. Every slot index is shifted by it before wrapping.
     */
    private int mStartPosition;
    // -1 while the slide show is not running
    private int mSlideShowStartPosition;
    /**
     * Page the show is on. It is -1 while the cover countdown runs.
     */
    private int mIndex;
    /**
     * Allows only one item-block request at a time. Set just before enqueueing and cleared in the
     * callback or in onPause.
     */
    private boolean mRequestingGetItems;
    /**
     * Time of the last slide in milliseconds, -1 when the show is stopped. setMoveNextPageEvent
     * measures the next delay from it.
     */
    private long mLastSlideTime;
    /**
     * Running count of items on the pages shown so far. onBackPressed turns it into the last item
     * position.
     */
    private int totalDisplayImage;
    /**
     * Page whose items were last added to totalDisplayImage, so that no page is counted twice in a
     * row.
     */
    private int lastPageNumber;
    /**
     * First error seen. Any value other than SUCCESS stops getItems and getImageAsync until it is
     * reset.
     */
    private ResultCode statusCode = ResultCode.SUCCESS;

    /**
     * The target fragment and request code are how the last position is reported back in
     * onBackPressed.
     */
    public static MyPhotoItemBookViewSlideShowFragment newInstance(Fragment targetFragment,
                                                                  int parentGroupType, String parentGroupId,
                                                                  int groupType, String groupId,
                                                                  int startPosition, int requestCode) {
        // Capacity hint for the five arguments put below.
        Bundle args = new Bundle(5);
        args.putInt(ARGUMENT_PARENT_ITEM_GROUP_TYPE, parentGroupType);
        args.putString(ARGUMENT_PARENT_ITEM_GROUP_ID, parentGroupId);
        args.putInt(ARGUMENT_ITEM_GROUP_TYPE, groupType);
        args.putString(ARGUMENT_ITEM_GROUP_ID, groupId);
        args.putInt(ARGUMENT_START_POSITION, startPosition);
        MyPhotoItemBookViewSlideShowFragment f = new MyPhotoItemBookViewSlideShowFragment();
        f.setTargetFragment(targetFragment, requestCode);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing type argument falls back to the Album view type.
        album = AlbumList.of(AlbumList.ViewType.fromOrdinal(getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE,
                AlbumList.ViewType.Album.ordinal())), getArguments().getString(ARGUMENT_ITEM_GROUP_ID));
        mStartPosition = getArguments().getInt(ARGUMENT_START_POSITION, 0);
        // A fresh start leaves the indexer null, so setupIndexerIfNeeded builds it in onResume.
        if (savedInstanceState != null) {
            mIndexer = savedInstanceState.getParcelable(STATE_KEY_INDEXER);
            totalDisplayImage = savedInstanceState.getInt(STATE_KEY_TOTAL_DISPLAY_IMAGE);
            lastPageNumber = savedInstanceState.getInt(STATE_KEY_LAST_PAGE_NUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pager's content is built here; the show itself starts in onResume.
        final View v = inflater.inflate(R.layout.fragment_item_book_view_slide_show, container, false);
        // A tap anywhere closes the show like the back button.
        v.findViewById(R.id.frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Created here, on the main thread, so the posted runnables touch views on that thread.
        mHandler = new Handler();
        mAdapter = new BookViewPagerAdapter();
        // A restored indexer sets the page count before setAdapter, so the pager sees every page
        // at once.
        if (mIndexer != null) {
            mAdapter.setPageCount(mIndexer.getPageCount());
        }
        mPager = (ViewPager) v.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(this);
        // Applied through TypedValue so the margin follows the screen density.
        mPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                PAGE_MARGIN_IN_DIP, getResources().getDisplayMetrics()));

        if (savedInstanceState != null) {
            mPager.setCurrentItem(savedInstanceState.getInt(STATE_KEY_CURRENT_POSITION));
            mSlideShowStartPosition = savedInstanceState.getInt(STATE_KEY_SLIDE_SHOW_START_POSITION);
        } else {
            // Not running until mStarter or a restored state says otherwise.
            mSlideShowStartPosition = -1;
        }

        // The cover shows the album name and, if the start item is already loaded, its cached
        // bitmap.
        PhotoItem item = album.getItem(mStartPosition);
        mCoverViewHolder = new CoverViewHolder(
                (LinearLayout) v.findViewById(R.id.cover),
                (TextView) v.findViewById(R.id.title),
                (ImageView) v.findViewById(R.id.image));
        mCoverViewHolder.setTitle(album.getDisplayName());
        if (item != null) {
            mCoverViewHolder.setImage(DataCache.getNisItemBitmap(item));
        }
        // A restored running show starts without the cover.
        if (mSlideShowStartPosition != -1) {
            mCoverViewHolder.setVisible(false);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Each resume clears an earlier error so loading can start again.
        statusCode = ResultCode.SUCCESS;
        ConnectivityReceiver.addListener(this);

        // The indexer must exist before updateAllViews so the adapter knows how many pages to
        // fill.
        setupIndexerIfNeeded();
        updateAllViews();

        // Not running: mIndex of -1 makes startSlideShow take the cover path. Otherwise the show
        // goes on from the page in mIndex.
        if (mSlideShowStartPosition == -1) {
            mIndex = -1;
        }
        startSlideShow(mIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ConnectivityReceiver.removeListener(this);
        // Stops both pending runnables, so no slide or cover dismissal fires while paused.
        // mSlideShowStartPosition is kept, so onResume continues the show.
        mHandler.removeCallbacks(mSlider);
        mHandler.removeCallbacks(mStarter);
        // Pending requests are dropped; their answers never arrive, so the flag is cleared too.
        ApiTask.cancelAll();
        ImageLoadTask.cancelAll();
        mRequestingGetItems = false;
        // lastPageNumber keeps the last counted page, so the current page is counted once after resuming.
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the page layout and the running count survive recreation without a reload.
        outState.putParcelable(STATE_KEY_INDEXER, mIndexer);
        outState.putInt(STATE_KEY_CURRENT_POSITION, mPager.getCurrentItem());
        outState.putInt(STATE_KEY_SLIDE_SHOW_START_POSITION, mSlideShowStartPosition);
        outState.putInt(STATE_KEY_TOTAL_DISPLAY_IMAGE, totalDisplayImage);
        outState.putInt(STATE_KEY_LAST_PAGE_NUMBER, lastPageNumber);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the images of every built page. On resume, updateAllViews puts the cached
        // thumbnails back and updateCurrentView reloads the large images.
        mAdapter.clearAllViews();
    }

    @Override
    public boolean onBackPressed() {
        // Ignored unless resumed, so a paused show lets the host handle back.
        if (!isResumed()) return false;
        OnBookViewSlideShowListener listener = null;
        if (getTargetFragment() instanceof OnBookViewSlideShowListener) {
            listener = (OnBookViewSlideShowListener) getTargetFragment();
        } else if (getParentFragment() instanceof OnBookViewSlideShowListener) {
            listener = (OnBookViewSlideShowListener) getParentFragment();
        }
        // For example, start position 5, 7 items counted and 10 items in the album give (5 + 7 -
        // 1) % 10 = 1. Before the show starts, or with nothing counted, the start position is
        // reported.
        if (listener != null) {
            // While the show runs this is the last item shown, wrapped by the item count.
            listener.onBookViewSlideShow(getTargetRequestCode(),
                    mSlideShowStartPosition == -1 || album.getCount() == 0 || totalDisplayImage == 0 ? mStartPosition
                            : (mSlideShowStartPosition + totalDisplayImage - 1) % album.getCount());
        }
        // Stopped before the pop, so no posted runnable runs on the removed fragment.
        stopSlideShow();
        getParentFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void onNetworkStateChanged(boolean connected) {
        // Only an offline error is cleared on reconnecting; any other error stays until the next
        // onResume.
        if (connected) {
            if (ResultCode.ERROR_OFFLINE.equals(statusCode)) {
                statusCode = ResultCode.SUCCESS;
            }
            updateAllViews();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Every page change, whether by swipe or by mSlider, moves mIndex and loads the images of the
     * new page.
     */
    @Override
    public void onPageSelected(int position) {
        updatePage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Implemented by the target or parent fragment to learn where the show stopped.
     */
    public interface OnBookViewSlideShowListener {
        void onBookViewSlideShow(int requestCode, int lastPosition);
    }

    /**
     * Builds the indexer when there is none or the album's item count changed; a restored indexer
     * survives a plain resume.
     */
    void setupIndexerIfNeeded() {
        // For example, a restored indexer for 40 items while the album now holds 42 is replaced,
        // and the pager gets the new page count.
        if (mIndexer == null || mIndexer.getTotal() != album.getCount()) {
            mIndexer = new PageIndexer(album.getCount(), album.hasDateGroups());
            mIndexer.sort();
            mAdapter.setPageCount(mIndexer.getPageCount());
        }
    }

    /**
     * For example, a slot offset of 3, a start position of 8 and 10 items give (3 + 8) % 10 = 1,
     * so the pages wrap past the end of the album.
     */
    int getItemIndex(int page, int slot) {
        return (mIndexer.mapPage(page, slot) + mStartPosition) % album.getCount();
    }

    /**
     * A missing item starts loading its block and null is returned; the page is filled when the
     * items arrive.
     */
    PhotoItem getItem(int index) {
        // The missing-item fetch goes through getItems, which does nothing while another block is
        // loading.
        PhotoItem item = album.getItem(index);
        if (item == null) {
            getItems(index);
        }
        return item;
    }

    void getItems(int index) {
        // One block at a time, and nothing after an error.
        if (mRequestingGetItems || !ResultCode.SUCCESS.equals(statusCode)) return;
        // Rounds down to the block boundary, for example 2500 / 1200 * 1200 = 2400.
        int startIndex = index / ITEMS_BLOCK * ITEMS_BLOCK;
        ApiTask task;
        // The request type follows the album's view type, and each request fills this album with
        // the block.
        switch (album.getType()) {
            case Album:
            case SharedAlbum:
                task = new AlbumItemsTask(album.getKey(), album.getGrouping(), album.getSortOrder()
                        , ImageSize.getDefault(), startIndex, ITEMS_BLOCK, album, false, false);
                break;
            case UnfindAlbumItems:
                task = new GetRootItemsTask(album.getGrouping(), album.getSortOrder()
                        , ImageSize.getDefault(), startIndex, ITEMS_BLOCK, album, false, false);
                break;
            case ShotDateList:
            case ShotYearDateList:
            case ShotYearMonthDateList:
            case NonshotDateList:
            case NonshotYearDateList:
            case NonshotYearMonthDateList:
            case CameraList:
            case RatingList:
            case TagList: {
                // The flat index is mapped to the group album holding it and the index inside it.
                AlbumGroup.ItemPosition position = ((AlbumGroup) album).findItemAt(index);
                AlbumList target = ((AlbumGroup) album).findAlbumByKey(position.getAlbumKey());
                SortBy sortBy = SortHelper.getDefaultSortKey(target.getType());
                SortOrder sortOrder = SortHelper.getDefaultSortOrder(target.getType());
                task = new GroupAlbumItemsTask(AlbumList.ViewType.groupNameOf(target.getType()),
                        position.getAlbumKey(), sortBy, sortOrder, ImageSize.getDefault(),
                        position.getIndex(), ITEMS_BLOCK, album, index);
                break;
            }
            // A single group album is fetched by its group name and key, with the album's own
            // grouping and sort.
            case ShotDate:
            case NonshotDate:
            case Camera:
            case Rating:
            case Tag:
                task = new GroupAlbumItemsTask(AlbumList.ViewType.groupNameOf(album.getType()),
                        album.getKey(), album.getGrouping(), album.getSortOrder(), ImageSize.getDefault(),
                        startIndex, ITEMS_BLOCK, album, false, false);
                break;
            default: {
                // Every other type reads all items; SnapBridge and LatestUpload choose a list
                // mode, and the rest pass null.
                AllItemsTask.ListMode listMode = null;
                if (album.getType() == AlbumList.ViewType.SnapBridge) {
                    listMode = AllItemsTask.ListMode.SnapBridge;
                } else if (album.getType() == AlbumList.ViewType.LatestUpload) {
                    listMode = AllItemsTask.ListMode.LatestUpload;
                }
                task = new AllItemsTask(album.getGrouping(), album.getSortOrder(), ImageSize.getDefault(),
                        startIndex, ITEMS_BLOCK, listMode, album, false, false);
            }
        }
        task.setCallback(new ApiTask.Callback() {
            @Override
            public void onResult(ResultCode resultCode, String reason, NisAPIResponse apiResponse) {
                // Cleared before the isAdded check, so the flag never stays set after the answer.
                mRequestingGetItems = false;
                if (!isAdded()) return;
                // The block may change the item count, so the indexer is checked again before the
                // pages are refilled.
                if (ResultCode.SUCCESS.equals(resultCode)) {
                    setupIndexerIfNeeded();
                    updateAllViews();
                } else {
                    onError(resultCode);
                }
            }
        });
        // Set before enqueueing, so calls made before the answer arrives return at the flag check.
        mRequestingGetItems = true;
        ApiTask.enqueue(task);
    }

    /**
     * Loads the image of an item in the given size into every page slot that holds it.
     */
    void getImageAsync(final PhotoItem item, final PhotoItem.ImageSize size) {
        // After an error no more images are requested until statusCode is reset.
        if (!ResultCode.SUCCESS.equals(statusCode)) return;
        ImageLoadTask task = new ImageLoadTask(item, size);
        task.setCallback(new ImageLoadTask.BitmapListener() {
            // Left empty; results arrive through the bitmap overload below.
            @Override
            public void onResult(ResultCode resultCode, String reason, NisAPIResponse apiResponse) {
            }

            @Override
            public void onResult(ResultCode resultCode, Bitmap bitmap) {
                if (!isAdded()) return;
                if (!ResultCode.SUCCESS.equals(resultCode) || bitmap == null) {
                    onError(resultCode);
                    return;
                }
                // Cached under the item, so later page refills and the cover reuse it without
                // loading again.
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                DataCache.cacheNisItemBitmap(item, drawable);
                onGetItemImageEnd(item, drawable, size);
            }
        });
        ImageLoadTask.enqueue(task);
    }

    void onGetItemImageEnd(PhotoItem item, BitmapDrawable drawable, PhotoItem.ImageSize size) {
        // The cover takes the start item's image only while it is still on screen.
        if (mCoverViewHolder.isVisible() && item.equals(album.getItem(mStartPosition))) {
            mCoverViewHolder.setImage(drawable);
        }
        MyPhotoBookViewPageView v = mAdapter.getView(item);
        if (v == null) return;
        for (int i = 0; i < v.getItemCount(); i++) {
            // Slots that already hold a large or medium image are left as they are.
            if (item.equals(v.getPage(i)) && !v.isLargeOrMedium(i)) {
                v.setPageImage(i, drawable, size.getValue());
            }
        }
        // Only a result for the current or the next page can advance the show.
        int next = nextPage(mIndex);
        if (v == mAdapter.getView(mIndex) || v == mAdapter.getView(next)) {
            slideIfNeeded();
        }
    }

    /**
     * Any other error stops loading until resumed, or for offline also reconnected; while the show runs the
     * error is shown. An expired session always shows the relogin dialog.
     */
    void onError(ResultCode resultCode) {
        // An expired session shows its dialog on every call and leaves statusCode unchanged.
        if (ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN.equals(resultCode)) {
            ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), resultCode);
        } else if (!ResultCode.SUCCESS.equals(resultCode)) {
            // Only the first error is recorded and shown, and only while the show runs, so a burst
            // of failing loads brings up one dialog.
            boolean first = ResultCode.SUCCESS.equals(statusCode);
            statusCode = resultCode;
            if (first && mSlideShowStartPosition != -1) {
                ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), resultCode);
            }
        }
    }

    int nextPage(int index) {
        // Wraps to 0 after the last page. With 3 pages, page 2 gives 0, and an mIndex of -1 also
        // gives 0.
        return (index + 1) < mAdapter.getPageCount() ? (index + 1) : 0;
    }

    /**
     * Schedules the next slide once both the current and the next page have their images.
     */
    void slideIfNeeded() {
        // Nothing turns until the pages are known.
        if (mSlideShowStartPosition == -1 || mAdapter.getPageCount() == 0) return;
        // The current and next pages both need images before the slide is scheduled.
        int pos = nextPage(mIndex);
        // Page 0 is built without a container so it can load before the show wraps.
        if (pos == 0) mAdapter.instantiateItem(null, 0);
        updateCurrentView(pos);
        // A page that is not ready returns here. Its image callback calls slideIfNeeded again.
        if (!(mAdapter.isLoaded(mIndex) && mAdapter.isLoaded(pos))) return;
        setMoveNextPageEvent();
    }

    /**
     * -1 keeps the cover up, loads the cover image and starts after SLIDE_SHOW_INTERVAL; any
     * other value starts the show at once from the current page.
     */
    void startSlideShow(int index) {
        // Cover path: the start item's large image is requested for the cover, and mStarter runs
        // after SLIDE_SHOW_INTERVAL.
        if (index == -1) {
            PhotoItem item = getItem(mStartPosition);
            if (item != null) {
                getImageAsync(item, PhotoItem.ImageSize.Large);
            }
            mHandler.postDelayed(mStarter, SLIDE_SHOW_INTERVAL);
        } else {
            // Marks the show as running from the start position, which onBackPressed uses to
            // compute the last item.
            setSlideShowStartPosition(mStartPosition);
            // Pages ahead of the current one are built and loaded now, so the first slide can be
            // scheduled without waiting.
            int pos = nextPage(mIndex);
            if (pos == 0) mAdapter.instantiateItem(null, 0);
            updateCurrentView(pos);
            slideIfNeeded();
        }
    }

    void stopSlideShow() {
        // Clearing the start position also resets mLastSlideTime and the keep-screen-on flag.
        setSlideShowStartPosition(-1);
        mHandler.removeCallbacks(mSlider);
        mHandler.removeCallbacks(mStarter);
    }

    void setSlideShowStartPosition(int position) {
        mSlideShowStartPosition = position;
        if (mSlideShowStartPosition != -1) {
            // Starting the show counts as a slide, so the first turn waits a full interval.
            mLastSlideTime = System.currentTimeMillis();
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            mLastSlideTime = -1;
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Keeps slides SLIDE_SHOW_INTERVAL apart counted from the last slide, but at least
     * SLIDE_SHOW_MIN_INTERVAL, and counts the current page's images once.
     */
    private void setMoveNextPageEvent() {
        mHandler.removeCallbacks(mSlider);
        // For example, 3200 ms since the last slide gives max(1000, 5000 - 3200) = 1800 ms; after
        // 6000 ms the delay is 1000 ms.
        mHandler.postDelayed(mSlider, Math.max(SLIDE_SHOW_MIN_INTERVAL,
                SLIDE_SHOW_INTERVAL - (System.currentTimeMillis() - mLastSlideTime)));
        // Adds the current page's item count once. Revisiting the same page, as slideIfNeeded does
        // on every image callback, adds nothing.
        if (totalDisplayImage == 0 || lastPageNumber != mIndex) {
            totalDisplayImage += mIndexer.patternAt(mIndex);
            lastPageNumber = mIndex;
        }
    }

    void updateAllViews() {
        mAdapter.updateAllViews();
        // The next page is loaded too only while the show runs; before that only the visible page
        // matters.
        updateCurrentView(mIndex);
        if (mSlideShowStartPosition != -1) {
            updateCurrentView(nextPage(mIndex));
        }
    }

    /**
     * Requests the full images of one page; an empty slot loads the block holding it instead.
     */
    void updateCurrentView(int index) {
        // Pages the pager has not built yet are skipped; instantiateItem loads them when they
        // appear.
        MyPhotoBookViewPageView v = mAdapter.getView(index);
        if (v == null) return;
        for (int i = 0; i < v.getItemCount(); i++) {
            PhotoItem item = v.getPage(i);
            // Stops at the first empty slot, since one block request covers the items that follow
            // it.
            if (item == null) {
                getItems(getItemIndex(index, i));
                return;
            }
            // Slots that only have a thumbnail get the large image.
            if (!v.isLargeOrMedium(i)) {
                getImageAsync(item, PhotoItem.ImageSize.Large);
            }
        }
    }

    /**
     * The next page is loaded in advance only while the show runs.
     */
    void updatePage(int position) {
        mIndex = position;
        updateCurrentView(mIndex);
        if (mSlideShowStartPosition != -1) {
            updateCurrentView(nextPage(position));
        }
    }

    /**
     * Slides the cover off to the left and starts the show at the same moment.
     */
    Runnable mStarter = new Runnable() {
        // The cover animates away while the show starts immediately; the cover is hidden only when
        // the animation ends.
        public void run() {
            mCoverViewHolder.getCoverLayout().animate()
                    .translationX(-ScreenUtil.getScreenWidth())
                    .setDuration(COVER_DISMISS_TIME).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mCoverViewHolder.setVisible(false);
                        }
                    }).start();
            // Starts from the page the pager is on; as that is not -1, startSlideShow takes the
            // running path.
            mIndex = mPager.getCurrentItem();
            startSlideShow(mIndex);
        }
    };

    /**
     * Turns to the next page; after the last page the show ends as if back was pressed.
     */
    Runnable mSlider = new Runnable() {
        public void run() {
            // At the last page the show does not wrap; it ends and reports its position like back.
            if (mIndex + 1 >= mAdapter.getPageCount()) {
                onBackPressed();
            } else {
                mPager.setCurrentItem(mIndex + 1, true);
                // The timer restarts at the turn, so the next delay is measured from this slide.
                mLastSlideTime = System.currentTimeMillis();
                slideIfNeeded();
            }
        }
    };

    /**
     * Built page views keyed by position. Views removed by the pager are kept in mRemovedViews and
     * reused by instantiateItem.
     */
    private class BookViewPagerAdapter extends PagerAdapter {
        private final LayoutInflater mInflater;
        private final SparseArray<MyPhotoBookViewPageView> mViews = new SparseArray<>();
        private final ArrayList<MyPhotoBookViewPageView> mRemovedViews = new ArrayList<>();
        private int mPageCount;

        BookViewPagerAdapter() {
            mInflater = getActivity().getLayoutInflater();
        }

        /**
         * Only the images are cleared; the items and slot counts stay, so the pages can be filled
         * again.
         */
        void clearAllViews() {
            for (int i = 0; i < mViews.size(); i++) {
                MyPhotoBookViewPageView v = mViews.valueAt(i);
                for (int j = 0; j < v.getItemCount(); j++) {
                    v.setPageImage(j, null, -1);
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Emptied and parked for reuse instead of being discarded.
            MyPhotoBookViewPageView v = (MyPhotoBookViewPageView) object;
            v.setItemCount(0);
            container.removeView(v);
            mViews.remove(position);
            mRemovedViews.add(v);
        }

        @Override
        public int getCount() {
            // At least one page, so the pager exists before the items are known.
            return Math.max(1, mPageCount);
        }

        int getPageCount() {
            return mPageCount;
        }

        MyPhotoBookViewPageView getView(int index) {
            return mViews.get(index);
        }

        /**
         * Returns the first built page that holds the item, or null if no built page does.
         */
        MyPhotoBookViewPageView getView(PhotoItem item) {
            for (int i = 0; i < mViews.size(); i++) {
                MyPhotoBookViewPageView v = mViews.valueAt(i);
                for (int j = 0; j < v.getItemCount(); j++) {
                    if (item.equals(v.getPage(j))) {
                        return v;
                    }
                }
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MyPhotoBookViewPageView v;
            // The view already at this position, else a recycled one, else a new one.
            if (mViews.indexOfKey(position) >= 0) {
                v = mViews.get(position);
            } else if (!mRemovedViews.isEmpty()) {
                v = mRemovedViews.remove(mRemovedViews.size() - 1);
            } else {
                v = (MyPhotoBookViewPageView) mInflater.inflate(R.layout.my_photo_book_view_page, container, false);
            }
            // Registered under the position even when reused, so getView(position) finds it.
            mViews.put(position, v);
            // container is null when slideIfNeeded builds page 0 ahead of time.
            if (container != null && v.getParent() == null) {
                container.addView(v);
            }
            // Until the indexer sets a page count the view stays empty.
            if (mPageCount != 0) {
                updateView(position, v);
            }
            // The page on screen also starts loading its items and images right away.
            if (position == mPager.getCurrentItem()) {
                updatePage(position);
            }
            return v;
        }

        boolean isLoaded(int index) {
            // A page that is not built counts as not loaded.
            return mViews.indexOfKey(index) >= 0 && mViews.get(index).isAllImagesReady();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        void setPageCount(int pageCount) {
            mPageCount = pageCount;
            // Lets the pager pick up the new page count.
            notifyDataSetChanged();
        }

        /**
         * Fills the slots of a page with its items and their cached thumbnails.
         */
        private void updateView(int position, MyPhotoBookViewPageView v) {
            // The slot count comes from the indexer's pattern for this page, capped at
            // MAX_ITEM_COUNT_IN_PAGE.
            int count = Math.min(MAX_ITEM_COUNT_IN_PAGE, mIndexer.patternAt(position));
            if (v.getItemCount() != count) {
                v.setItemCount(count);
            }
            v.setShouldShowDate(mIndexer.isDiffering(position));
            for (int i = 0; i < count; i++) {
                PhotoItem item = getItem(getItemIndex(position, i));
                // A missing item is skipped; getItem has already started fetching its block.
                if (item == null) continue;
                v.setPage(i, item);
                // Slots that already have any image are not overwritten with the cached one.
                if (v.isLargeOrMedium(i) || v.isThumbnail(i)) continue;
                BitmapDrawable thumbnail = DataCache.getNisItemBitmap(item);
                if (thumbnail != null) {
                    v.setPageImage(i, thumbnail, PhotoItem.ImageSize.Thumbnail.getValue());
                }
            }
        }

        void updateAllViews() {
            for (int i = 0; i < mViews.size(); i++) {
                // Uses keyAt so each view is filled for its own position.
                updateView(mViews.keyAt(i), mViews.valueAt(i));
            }
        }
    }

    /**
     * Views of the cover shown before the show starts.
     */
    private static class CoverViewHolder {
        final LinearLayout mCoverLayout;
        final TextView mTitle;
        final ImageView mImage;

        CoverViewHolder(LinearLayout coverLayout, TextView title, ImageView image) {
            mCoverLayout = coverLayout;
            mTitle = title;
            mImage = image;
        }

        LinearLayout getCoverLayout() {
            return mCoverLayout;
        }

        boolean isVisible() {
            // False once the dismiss animation has hidden the cover, or when a restored running
            // show skipped it.
            return mCoverLayout.getVisibility() == View.VISIBLE;
        }

        void setImage(BitmapDrawable d) {
            mImage.setImageDrawable(d);
        }

        void setTitle(String title) {
            mTitle.setText(title);
        }

        void setVisible(boolean visible) {
            mCoverLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
