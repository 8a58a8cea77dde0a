/*
 * Runs a full-screen slide show over one group's media items, shown as pages of several items in a
 * ViewPager. The group comes from DataCache, and a PageIndexer maps each page and slot to an item
 * index, offset from the start position and wrapped around the group. A cover with the start
 * item's image shows first. onResume schedules mStarter, which slides the cover away and starts
 * the show, and mSlider then moves one page at a time once the current and next pages have loaded
 * their images. Items arrive in blocks and images one by one through RequestDispatcher callbacks,
 * which refresh the adapter's views. A tap, the back key or running past the last page reports an
 * item position to the target fragment.
 */
package com.velviro.gadget.mypt.fragment;

import android.animation.Animator;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialogFragment;
import com.velviro.gadget.mypt.view.BookViewPageView;

import app.broadcast.ConnectivityReceiver;

import api.nis.RequestDispatcher;

import java.util.ArrayList;

import app.util2.ScreenUtil;
import app.util2.LayoutUtil;
import com.velviro.gadget.mypt.util.PageIndexer;

import app.model2.MediaObject;
import app.model2.MediaItem;

import api.request.PhotoItem;

public class LocalItemBookViewSlideShowFragment extends Fragment
        implements OnBackPressedListener,
        MessageDialogFragment.OnDialogResultListener,
        RequestDispatcher.ItemGroupInfoListener,
        RequestDispatcher.ItemsListener,
        RequestDispatcher.ItemImageListener,
        ConnectivityReceiver.NetworkStateListener,
        ViewPager.OnPageChangeListener {

    /**
     * Tag by which getItemGroupInfo's progress dialog is found again and dismissed from the
     * callbacks and from onPause.
     */
    private static final String TAG_PROGRESS = "TAG_PROGRESS";
    /**
     * Request code for the relogin dialog; onDialogResult logs out only when a positive answer
     * (which == 0) comes back with it.
     */
    private static final int REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN = 1;

    /**
     * Saved-state keys; STATE_KEY_LAST_PAGE_NUMBER is written from mIndex but read back into
     * lastPageNumber.
     */
    static final String STATE_KEY_INDEXER = "STATE_KEY_INDEXER";
    static final String STATE_KEY_CURRENT_POSITION = "STATE_KEY_CURRENT_POSITION";
    static final String STATE_KEY_SLIDE_SHOW_START_POSITION = "STATE_KEY_SLIDE_SHOW_START_POSITION";

    static final String STATE_KEY_TOTAL_DISPLAY_IMAGE = "STATE_KEY_TOTAL_DISPLAY_IMAGE";
    static final String STATE_KEY_LAST_PAGE_NUMBER = "STATE_KEY_LAST_PAGE_NUMBER";

    public static final String ARGUMENT_PARENT_ITEM_GROUP_TYPE = "ARGUMENT_PARENT_ITEM_GROUP_TYPE";
    public static final String ARGUMENT_PARENT_ITEM_GROUP_ID = "ARGUMENT_PARENT_ITEM_GROUP_ID";
    public static final String ARGUMENT_ITEM_GROUP_TYPE = "ARGUMENT_ITEM_GROUP_TYPE";
    public static final String ARGUMENT_ITEM_GROUP_ID = "ARGUMENT_ITEM_GROUP_ID";
    public static final String ARGUMENT_START_POSITION = "ARGUMENT_START_POSITION";

    /**
     * Gap between pager pages, converted to pixels for the screen density in onCreateView.
     */
    static final int PAGE_MARGIN_IN_DIP = 30;
    /**
     * Upper bound of item slots per page; destroyItem walks this many slots rather than the view's
     * current item count.
     */
    static final int MAX_ITEM_COUNT_IN_PAGE = 6;

    /**
     * Milliseconds the cover takes to slide off screen.
     */
    static final int COVER_DISMISS_TIME = 500;
    /**
     * Target gap in milliseconds between slides, and also the delay before mStarter first runs;
     * the minimum below is the floor setMoveNextPageEvent keeps when loading ran late.
     */
    static final int SLIDE_SHOW_INTERVAL = 5000;
    static final int SLIDE_SHOW_MIN_INTERVAL = 1000;

    private ViewPager mPager;
    private BookViewPagerAdapter mAdapter;
    private PageIndexer mIndexer;
    private MediaObject mGroup;
    private CoverViewHolder mCoverViewHolder;

    /**
     * Item index the show begins at, from the arguments; getItemIndex adds it to every mapped
     * index.
     */
    private int mStartPosition;
    /**
     * -1 while the show is not running, which makes getItem skip prefetching, lets updateView load
     * thumbnails and makes onBackPressed report mStartPosition; otherwise the item index the show
     * began at.
     */
    private int mSlideShowStartPosition;
    /**
     * Pager position the fragment treats as current; set to -1 in onResume before the show starts.
     */
    private int mIndex;
    /**
     * Set while a block request is in flight, so getItems sends one at a time; cleared by
     * onGetItemsEnd and by onPause, after which no reply would arrive to clear it.
     */
    private boolean mRequestingGetItems;
    /**
     * When true, updateView drops each slot's item and thumbnail so they are looked up again;
     * updateAllViews resets it.
     */
    private boolean mShouldUpdateItems;
    /**
     * Time of the last slide in milliseconds, used to time the next one; -1 while the show is
     * stopped.
     */
    private long mLastSlideTime;

    private Handler mHandler;

    /**
     * Number of item images shown so far, summed page by page in setMoveNextPageEvent;
     * onBackPressed uses it to find the last item shown.
     */
    private int totalDisplayImage;
    /**
     * Page whose images were last added to totalDisplayImage, so a page is counted once even when
     * setMoveNextPageEvent runs for it again.
     */
    private int lastPageNumber;

    /**
     * Builds the fragment with the groups and start position as arguments. onBackPressed casts the
     * target fragment to OnBookViewSlideShowListener, so the target passed here must implement it.
     */
    public static LocalItemBookViewSlideShowFragment newInstance(Fragment targetFragment,
                                                                                  int parentGroupType,
                                                                                  String parentGroupId,
                                                                                  int group_type,
                                                                                  String group_id,
                                                                                  int start_position,
                                                                                  int requestCode) {
        Bundle args = new Bundle(4);
        args.putInt(ARGUMENT_PARENT_ITEM_GROUP_TYPE, parentGroupType);
        args.putString(ARGUMENT_PARENT_ITEM_GROUP_ID, parentGroupId);
        args.putInt(ARGUMENT_ITEM_GROUP_TYPE, group_type);
        args.putString(ARGUMENT_ITEM_GROUP_ID, group_id);
        args.putInt(ARGUMENT_START_POSITION, start_position);
        final LocalItemBookViewSlideShowFragment f = new LocalItemBookViewSlideShowFragment();
        f.setTargetFragment(targetFragment, requestCode);
        f.setArguments(args);
        return f;
    }

    /**
     * Loads the group from DataCache on every creation, but restores the indexer and the display
     * counters only from saved state; a null indexer is built later by setupIndexerIfNeeded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGroup = DataCache.loadList(
                getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE, 65548),
                getArguments().getString(ARGUMENT_ITEM_GROUP_ID));
        if (savedInstanceState != null) {
            mIndexer = savedInstanceState.getParcelable(STATE_KEY_INDEXER);
            totalDisplayImage = savedInstanceState.getInt(STATE_KEY_TOTAL_DISPLAY_IMAGE);
            lastPageNumber = savedInstanceState.getInt(STATE_KEY_LAST_PAGE_NUMBER);
        }
        mStartPosition = getArguments().getInt(ARGUMENT_START_POSITION, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_item_book_view_slide_show, container, false);

        // Tapping the frame ends the show just as the back key does.
        v.findViewById(R.id.frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View frame) {
                onBackPressed();
            }
        });

        // Created on the thread running onCreateView; it runs mStarter and mSlider, and onPause
        // and stopSlideShow remove both.
        mHandler = new Handler();

        mAdapter = new BookViewPagerAdapter();
        // A restored indexer gives the page count at once, before onResume checks or rebuilds it.
        if (mIndexer != null) {
            setPageCount(mIndexer.getPageCount());
        }

        mPager = (ViewPager) v.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(this);
        mPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                PAGE_MARGIN_IN_DIP, getResources().getDisplayMetrics()));

        // On recreation the pager returns to its saved page and a running show keeps its start
        // position; a fresh view starts with the show stopped (-1).
        if (savedInstanceState != null) {
            mPager.setCurrentItem(savedInstanceState.getInt(STATE_KEY_CURRENT_POSITION));
            mSlideShowStartPosition = savedInstanceState.getInt(STATE_KEY_SLIDE_SHOW_START_POSITION);
        } else {
            mSlideShowStartPosition = -1;
        }

        // The cover shows the start item with whatever bitmap DataCache holds for it now;
        // onGetItemImageEnd swaps in the image when it arrives while the cover is still visible.
        MediaItem item = DataCache.loadItemAt(mGroup, mStartPosition);
        mCoverViewHolder = new CoverViewHolder(item,
                (LinearLayout) v.findViewById(R.id.cover),
                (TextView) v.findViewById(R.id.title),
                (ImageView) v.findViewById(R.id.image));
        mCoverViewHolder.setTitle(mGroup.getMimeTypeValue());
        mCoverViewHolder.setImage(getImage(item));

        // A show already running when the view was recreated has dismissed its cover, so the cover
        // stays hidden.
        if (mSlideShowStartPosition != -1) {
            mCoverViewHolder.setVisible(false);
        }

        return v;
    }

    /**
     * Goes full screen without the action bar and keeps the screen on. It refreshes the group
     * through the dispatcher unless the group is deleted, in which case only cached items are
     * shown. A show that had not started reschedules its cover, and one in progress resumes at the
     * current page.
     */
    @Override
    public void onResume() {
        super.onResume();

        AppCompatActivity mainActivity = (AppCompatActivity) getActivity();
        mainActivity.getSupportActionBar().hide();

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ConnectivityReceiver.addListener(this);

        setupIndexerIfNeeded();
        if (!mGroup.isDeleted()) {
            update();
        } else {
            updateAllViews();
        }

        // mIndex = -1 makes startSlideShow take the cover path: it requests item 0's image and
        // runs mStarter after SLIDE_SHOW_INTERVAL.
        if (mSlideShowStartPosition == -1) {
            mIndex = -1;
        }
        startSlideShow(mIndex);
    }

    /**
     * Undoes onResume. Once this fragment leaves the dispatcher's listeners, no item, image or
     * group reply reaches it, so the progress dialog and the in-flight flag are cleared here as
     * well.
     */
    @Override
    public void onPause() {
        super.onPause();

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        RequestDispatcher.getInstance().removeListener(this);
        FragmentManager fm = getParentFragmentManager();
        ProgressDialogFragment progress = (ProgressDialogFragment) fm.findFragmentByTag(TAG_PROGRESS);
        if (progress != null) {
            progress.dismissAllowingStateLoss();
        }

        ConnectivityReceiver.removeListener(this);

        // Removing both runnables stops the cover and slide timers; onResume starts them again.
        mHandler.removeCallbacks(mSlider);
        mHandler.removeCallbacks(mStarter);

        mRequestingGetItems = false;

        // Cancels outstanding image loads for the current page and remembers that page, so
        // setMoveNextPageEvent does not count its images twice after resuming.
        cancelCurrentView(mIndex);
        lastPageNumber = mIndex;
    }

    /**
     * Stores mIndex under the last-page key, matching what onPause puts into lastPageNumber.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_KEY_INDEXER, mIndexer);
        outState.putInt(STATE_KEY_CURRENT_POSITION, mPager.getCurrentItem());
        outState.putInt(STATE_KEY_SLIDE_SHOW_START_POSITION, mSlideShowStartPosition);
        outState.putInt(STATE_KEY_TOTAL_DISPLAY_IMAGE, totalDisplayImage);
        outState.putInt(STATE_KEY_LAST_PAGE_NUMBER, mIndex);
    }

    /**
     * Empties the image of every slot in the live page views while the fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        mAdapter.clearAllViews();
    }

    /**
     * Does nothing unless resumed. Before the show starts it reports the start position. After
     * that it reports (mSlideShowStartPosition + totalDisplayImage - 1) modulo the group's width
     * value. With start 10, 7 images shown and a width of 15, (10 + 7 - 1) % 15 = 1. It then stops
     * the timers and pops this fragment.
     */
    @Override
    public boolean onBackPressed() {
        if (!isResumed()) return false;
        OnBookViewSlideShowListener listener =
                (OnBookViewSlideShowListener) getTargetFragment();
        if (listener != null) {
            listener.onBookViewSlideShow(getTargetRequestCode(),
                    mSlideShowStartPosition == -1 ? mStartPosition :
                            (mSlideShowStartPosition + totalDisplayImage - 1) % mGroup.getWidthValue());
        }
        stopSlideShow();
        getParentFragmentManager().popBackStack();
        return true;
    }

    /**
     * Only a positive answer (which == 0) to the relogin dialog acts, by logging the user out;
     * other dialogs simply close.
     */
    @Override
    public void onDialogResult(MessageDialogFragment dialog, int requestCode, int which, Bundle arguments) {
        if (which == 0) {
            if (requestCode == REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN) {
                FragmentUtil.logout(getActivity());
            }
        }
    }

    /**
     * Reply to getItemGroupInfo. The group is read again from DataCache by flags and key, so the
     * updated copy is used. On success the indexer is rebuilt for the new count and the pages are
     * recounted. Auth errors show the relogin dialog, and other errors leave the page count at the
     * 0 that update() set.
     */
    @Override
    public void onGetItemGroupInfoEnd(RequestDispatcher dispatcher, MediaObject parentGroup,
                                      MediaObject group, int errorCode) {
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
        mGroup = DataCache.loadList(mGroup.getFlags(), mGroup.getKey());
        if (errorCode == 16 || errorCode == 108) {
            showErrorDialog(errorCode);
        } else if (errorCode == 0) {
            mIndexer = new PageIndexer(mGroup.getWidthValue(),
                    mGroup.isStarred() || mGroup.isPlayable());
            updatePages();
        }
    }

    /**
     * Reply to an image request, either a thumbnail (type 1) or a full image. It finds the slot
     * holding the item and stores the drawable. If the view rejects it (setImage returns null),
     * the same kind of image is requested again. A reply for the current or next page may start
     * the timer for the next slide.
     */
    @Override
    public void onGetItemImageEnd(RequestDispatcher dispatcher, MediaItem item, int type, int
            errorCode, BitmapDrawable drawable) {


        // Only the -3 branch below changes getValue.
        final int getItemAtMoveNextPage = 1;
        final int notGetItemAtMoveNextPage = 0;
        int getValue = notGetItemAtMoveNextPage;

        // Error -3 empties DataCache. For a PhotoItem, the next slide is still scheduled
        // after the view is updated.
        if (errorCode == -3) {
            DataCache.clearCache();
            if (item instanceof PhotoItem) {
                getValue = getItemAtMoveNextPage;
            }
        }

        // Offline (-2) and maintenance (-9) replies stop further handling; during a running show
        // they also close the progress dialog and show the matching error.
        if (mSlideShowStartPosition != -1 && (errorCode == -9 ||
                errorCode == -2)) {
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
            showErrorDialog(errorCode);
            return;
        }

        // The cover takes the drawable whenever it is still visible and shows this item.
        if (mCoverViewHolder.isVisible() && item.equals(mCoverViewHolder.getItem())) {
            mCoverViewHolder.setImage(drawable);
        }

        if (errorCode == -9 ||
                errorCode == -2) return;

        // Once the matching slot is found the method returns, so the page's remaining slots are
        // not checked.
        BookViewPageView v = mAdapter.getView(item);
        if (v != null) {
            int count = v.getItemCount();
            for (int i = 0; i < count; i++) {
                if (item.equals(v.getPage(i))) {
                    // A slot that already holds its full image keeps it, so a late reply does not
                    // replace it.
                    if (v.isImageReady(i)) return;
                    if (v.setImage(i, drawable, type) == null) {
                        if (type == 1) {
                            getThumbnailImageAsync(item);
                        } else {
                            getImageAsync(item);
                        }
                    }
                    // The next page wraps to 0 after the last one, as in slideIfNeeded; with 5
                    // pages and mIndex 4, nextIndex is 0.
                    int nextIndex = (mIndex + 1) < mAdapter.getPageCount() ? (mIndex + 1) : 0;
                    if (v == mAdapter.getView(mIndex) || v == mAdapter.getView(nextIndex)) {
                        slideIfNeeded();
                    }
                    if (getValue == getItemAtMoveNextPage) {
                        setMoveNextPageEvent();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Reply to a block request from getItems; the in-flight flag is cleared first so later
     * requests can go out. Auth errors close the progress dialog and show a dialog, and so do
     * offline, maintenance or -3 during a show; showErrorDialog has no case for -3. Otherwise,
     * unless offline or in maintenance, pages are counted if there are none yet, and every view
     * refills its slots.
     */
    @Override
    public void onGetItemsEnd(RequestDispatcher dispatcher, MediaObject group, int offset, int limit, int errorCode) {
        mRequestingGetItems = false;
        if (errorCode == 16 || errorCode == 108 || (mSlideShowStartPosition != -1 && (errorCode == -9 || errorCode == -3 || errorCode == -2))) {
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
            showErrorDialog(errorCode);
        } else if (!(errorCode == -9 || errorCode == -2)) {
            if (mAdapter.getPageCount() == 0) {
                updatePages();
            }
            updateAllViews();
        }
    }

    /**
     * When the network returns, views refill missing slots and the current page requests its
     * images again.
     */
    @Override
    public void onNetworkStateChanged(final boolean connected) {
        if (connected) {
            updateAllViews();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        // do nothing
    }

    /**
     * Keeps mIndex in step with the pager and loads the newly selected page.
     */
    @Override
    public void onPageSelected(int position) {
        updatePage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing
    }

    /**
     * Cancels image loads for one page's slots and stops at the first slot without an item. A slot
     * that has an image gets its thumbnail request cancelled. A slot whose full image is not ready
     * gets its full-image requests (types 2 and 3) cancelled. A position without a view is
     * ignored.
     */
    void cancelCurrentView(int index) {
        BookViewPageView v = mAdapter.getView(index);
        if (v == null) return;
        int count = v.getItemCount();
        for (int i = 0; i < count; i++) {
            MediaItem m_item = v.getPage(i);
            if (m_item == null) return;
            if (!v.isImageEmpty(i)) {
                cancelGetThumbnailImage(m_item);
            }
            if (!v.isImageReady(i)) {
                cancelGetImage(m_item);
            }
        }
    }

    /**
     * Full images may be requested as type 2 or 3, as LayoutUtil.getLocalImageType picks, so both
     * are cancelled.
     */
    void cancelGetImage(MediaItem item) {
        RequestDispatcher.getInstance().cancelItemImage(item,
                2, this);
        RequestDispatcher.getInstance().cancelItemImage(item,
                3, this);
    }

    void cancelGetThumbnailImage(MediaItem item) {
        RequestDispatcher.getInstance().cancelItemImage(item,
                1, this);
    }

    /**
     * Runs mStarter after the given delay; onPause and stopSlideShow remove it.
     */
    void delayedStartSlideShow(int delay) {
        mHandler.postDelayed(mStarter, delay);
    }

    /**
     * Reads the bitmap DataCache already holds, without sending a request.
     */
    BitmapDrawable getImage(MediaItem item) {
        return DataCache.getItemBitmap(item);
    }

    /**
     * Requests the full image in the type LayoutUtil picks for the item; the reply comes to
     * onGetItemImageEnd.
     */
    void getImageAsync(MediaItem item) {
        int requestType = LayoutUtil.getLocalImageType(item, false);
        RequestDispatcher.getInstance().getItemImage(item, requestType, this);
    }

    /**
     * Returns the cached item at itemIndex. While the show runs and the page is past half a
     * pattern width, it also rounds the page to the nearest multiple of PageIndexer.patternWidth.
     * If that page exists and its first item is not cached, the block holding it is requested.
     * With a patternWidth of 4, page 7 rounds to (7 + 2) / 4 * 4 = 8.
     */
    MediaItem getItem(int itemIndex, int index) {
        MediaItem item = DataCache.loadItemAt(mGroup, itemIndex);
        if (item == null || mSlideShowStartPosition == -1) return item;
        if (index > PageIndexer.patternWidth / 2) {
            int nextIndex = 0;
            int start = (index + PageIndexer.patternWidth / 2) /
                    PageIndexer.patternWidth * PageIndexer.patternWidth;
            if (start < mIndexer.getPageCount()) {
                nextIndex = getItemIndex(start, 0);
            } else {
                return item;
            }
            if (!DataCache.hasItemAt(mGroup, nextIndex)) {
                getItems(nextIndex);
            }
        }
        return item;
    }

    /**
     * Slot count for a page, from the indexer's pattern.
     */
    int getItemCountInPage(int index) {
        return mIndexer.patternAt(index);
    }

    /**
     * Maps a page and slot to an item index in the group, offset by the start position and wrapped
     * by the group's width value. With width 20, start 15 and a mapped index of 8, (8 + 15 + 20) %
     * 20 = 3.
     */
    int getItemIndex(int index, int relative) {
        return (mIndexer.mapPage(index, relative) + mStartPosition +
                mGroup.getWidthValue()) % mGroup.getWidthValue();
    }

    /**
     * Requests the 1200-item block holding start, aligned down to a multiple of 1200, unless a
     * request is already in flight. A start of 2500 asks for offset 2400 and limit 1200.
     */
    void getItems(int start) {
        if (mRequestingGetItems) return;
        RequestDispatcher.getInstance().getItems(mGroup,
                start / 1200 * 1200,
                1200, this);
        mRequestingGetItems = true;
    }

    /**
     * Whether the page shows a date, as the indexer decides.
     */
    boolean getShouldShowDate(int index) {
        return mIndexer.isDiffering(index);
    }

    /**
     * Type 1 is the thumbnail, the type that cancelGetThumbnailImage also cancels.
     */
    void getThumbnailImageAsync(MediaItem item) {
        RequestDispatcher.getInstance().getItemImage(item, 1, this);
    }

    void setPageCount(int pageCount) {
        mAdapter.setPageCount(pageCount);
    }

    /**
     * Starting the show stamps the slide time and keeps the screen on. Stopping clears the time
     * and the screen flag and cancels loads for the page after mIndex, which only a running show
     * loads ahead.
     */
    void setSlideShowStartPosition(int position) {
        mSlideShowStartPosition = position;
        if (mSlideShowStartPosition != -1) {
            mLastSlideTime = System.currentTimeMillis();
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            int pos = mIndex + 1;
            mLastSlideTime = -1;
            cancelCurrentView(pos);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Rebuilds the indexer when none exists or its total no longer equals the group's width value,
     * then sorts it and recounts the pages.
     */
    void setupIndexerIfNeeded() {
        if (mIndexer == null || mIndexer.getTotal() != mGroup.getWidthValue()) {
            mIndexer = new PageIndexer(mGroup.getWidthValue(),
                    mGroup.isStarred() || mGroup.isPlayable());
            updatePages();
        }
    }

    /**
     * Does nothing while the show is stopped. It makes sure the next page exists and has its
     * images requested. The next slide is scheduled only when the current and next pages have all
     * their images loaded; until then a later image reply calls back here.
     */
    void slideIfNeeded() {
        if (mSlideShowStartPosition == -1) return;


        int pos = (mIndex + 1) < mAdapter.getPageCount() ? (mIndex + 1) : 0;
        // When the next page wraps to 0, its view is created with no container: it is stored and
        // filled but not added to the layout.
        if (pos == 0) mAdapter.instantiateItem(null, 0);
        updateCurrentView(pos);
        if (!(mAdapter.isLoaded(mIndex) && mAdapter.isLoaded(pos))) return;

        setMoveNextPageEvent();
    }

    /**
     * Index -1 means the cover is showing: the group's item 0 gets its full image requested, and
     * mStarter runs after SLIDE_SHOW_INTERVAL. Any other index marks the show as running from
     * mStartPosition, requests the next page and schedules the slide once both pages are loaded.
     */
    void startSlideShow(int index) {
        if (index == -1) {
            MediaItem m_item = DataCache.loadItemAt(mGroup, 0);
            getImageAsync(m_item);
            delayedStartSlideShow(SLIDE_SHOW_INTERVAL);
        } else {
            setSlideShowStartPosition(mStartPosition);
            int pos = (mIndex + 1) < mAdapter.getPageCount() ? (mIndex + 1) : 0;
            if (pos == 0) mAdapter.instantiateItem(null, 0);
            updateCurrentView(pos);
            slideIfNeeded();
        }
    }

    /**
     * Marks the show stopped and removes both pending timers.
     */
    void stopSlideShow() {
        setSlideShowStartPosition(-1);
        mHandler.removeCallbacks(mSlider);
        mHandler.removeCallbacks(mStarter);
    }

    /**
     * Empties the pager until the group info reply rebuilds the indexer and the pages.
     */
    void update() {
        setPageCount(0);
        getItemGroupInfo();
    }

    /**
     * Refills every live view, then requests missing items or images for the current page and,
     * while the show runs, for the next one.
     */
    void updateAllViews() {
        mAdapter.updateAllViews();
        mShouldUpdateItems = false;
        updateCurrentView(mIndex);
        if (mSlideShowStartPosition != -1) {
            int pos = (mIndex + 1) < mAdapter.getPageCount() ? (mIndex + 1) : 0;
            updateCurrentView(pos);
        }
    }

    /**
     * Requests what a page still lacks. When a slot has no item, the block for that slot's index
     * is fetched and the method returns; the reply then runs updateAllViews. Otherwise each slot
     * whose full image is not ready gets one requested.
     */
    void updateCurrentView(int index) {
        BookViewPageView v = mAdapter.getView(index);
        if (v == null) return;
        int count = v.getItemCount();
        for (int i = 0; i < count; i++) {
            MediaItem item = v.getPage(i);
            if (item == null) {
                int nextItemIndex = getItemIndex(index, i);
                getItems(nextItemIndex);
                return;
            }
            if (!v.isImageReady(i)) {
                getImageAsync(item);
            }
        }
    }

    /**
     * Outside a show, moving to another page cancels the old page's loads; during a show they go
     * on. Loads the new page and, during a show, the page after it.
     */
    void updatePage(int position) {
        int oldIndex = mIndex;
        if (oldIndex != position && mSlideShowStartPosition == -1) {
            cancelCurrentView(oldIndex);
        }
        mIndex = position;
        updateCurrentView(mIndex);
        if (mSlideShowStartPosition != -1) {
            int page = (position + 1) < mAdapter.getPageCount() ? (position + 1) : 0;
            updateCurrentView(page);
        }
    }

    /**
     * Both places that build a PageIndexer call this right after, so the page count always comes
     * from a sorted indexer.
     */
    void updatePages() {
        mIndexer.sort();
        setPageCount(mIndexer.getPageCount());
    }

    /**
     * Slides the cover left by a full screen width over COVER_DISMISS_TIME and hides it when the
     * animation ends. The show starts at page 0 at once, without waiting for the animation.
     */
    Runnable mStarter = new Runnable() {
        public void run() {
            Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                public void onAnimationCancel(Animator animation) { }
                public void onAnimationEnd(Animator animation) {
                    mCoverViewHolder.setVisible(false);

                }
                public void onAnimationRepeat(Animator animation) { }
                public void onAnimationStart(Animator animation) { }
            };
            mCoverViewHolder.getCoverLayout().animate()
                    .translationX(-ScreenUtil.getScreenWidth())
                    .setDuration(COVER_DISMISS_TIME).setListener(listener).start();
            startSlideShow(0);
        }
    };

    /**
     * Moves one page forward with animation and restamps the slide time. On the last page it ends
     * the show through onBackPressed instead of wrapping, unlike the next-page look-ahead.
     */
    Runnable mSlider = new Runnable() {
        public void run() {
            int nextPageIndex = ((mIndex + 1) < mAdapter.getPageCount()) ? mIndex + 1 : -1;
            if (nextPageIndex == -1) {
                onBackPressed();
            } else {
                mPager.setCurrentItem(nextPageIndex, true);
                mLastSlideTime = System.currentTimeMillis();
                slideIfNeeded();
            }
        }
    };

    /**
     * Shows the progress dialog that the group info reply dismisses. It then asks for the group's
     * info together with its parent group, which is read from the arguments.
     */
    private void getItemGroupInfo() {
        FragmentManager fm = getParentFragmentManager();
        ProgressDialogFragment.newInstance(this, 0).show(fm, TAG_PROGRESS);
        MediaObject parentGroup = DataCache.loadList(
                getArguments().getInt(ARGUMENT_PARENT_ITEM_GROUP_TYPE),
                getArguments().getString(ARGUMENT_PARENT_ITEM_GROUP_ID));
        RequestDispatcher.getInstance().getItemGroupInfo(parentGroup, mGroup, this);
    }

    /**
     * Maps an error code to a dialog, and codes without a case show nothing. Only the relogin
     * dialog carries a request code that onDialogResult acts on.
     */
    private void showErrorDialog(int errorCode) {
        MessageDialogFragment dialog = null;
        switch (errorCode) {
            case -2: {
                MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(
                        MessageDialogFragmentInfo.BaseInfo.ERROR_OFFLINE);
                dialog = MessageDialogFragment.newInstance(info, this, 0);
                break;
            }
            case -9: {
                MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(
                        MessageDialogFragmentInfo.BaseInfo.ERROR_MAINTENANCE_MODE);
                dialog = MessageDialogFragment.newInstance(info, this, 0);
                break;
            }
            case 108:
            case 16: {
                MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(
                        MessageDialogFragmentInfo.BaseInfo.ERROR_AUTH_RELOGIN);
                dialog = MessageDialogFragment.newInstance(info, this, REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN);
                break;
            }
        }

        if (dialog != null) {
            dialog.show(getParentFragmentManager(), null);
        }
    }

    /**
     * Implemented by the target fragment to learn the item position the show ended at.
     */
    public interface OnBookViewSlideShowListener {
        void onBookViewSlideShow(int requestCode, int lastPosition);
    }

    /**
     * Restarts the advance timer so that slides stay SLIDE_SHOW_INTERVAL apart counted from the
     * last slide, but never less than SLIDE_SHOW_MIN_INTERVAL. With 1800 ms elapsed the delay is
     * 5000 - 1800 = 3200 ms; with 4500 ms elapsed it is 1000 ms. totalDisplayImage grows by the
     * current page's size when nothing has been counted yet or mIndex differs from lastPageNumber,
     * which is set here after counting, in onPause and on restore.
     */
    private void setMoveNextPageEvent() {
        mHandler.removeCallbacks(mSlider);
        mHandler.postDelayed(mSlider,
                Math.max(SLIDE_SHOW_MIN_INTERVAL,
                        SLIDE_SHOW_INTERVAL - (System.currentTimeMillis() - mLastSlideTime)));

        if (totalDisplayImage == 0 || lastPageNumber != mIndex) {
            totalDisplayImage = totalDisplayImage
                    + mIndexer.patternAt(mIndex);
            lastPageNumber = mIndex;
        }
    }

    /**
     * Pager adapter that keeps one BookViewPageView per live position and reuses destroyed views
     * from a pool. slideIfNeeded and startSlideShow may also create a view with a null container.
     */
    private class BookViewPagerAdapter extends PagerAdapter {
        private LayoutInflater mInflater;
        /**
         * Live views keyed by pager position; getView and isLoaded read from here.
         */
        private SparseArray<BookViewPageView> mViews;
        /**
         * Views taken out by destroyItem and kept for reuse by instantiateItem.
         */
        private ArrayList<BookViewPageView> mRemovedViews;
        /**
         * Real page count, 0 while pages are not known.
         */
        private int mPageCount;

        /**
         * Must be built while the fragment is attached, since it takes the activity's inflater.
         */
        public BookViewPagerAdapter() {
            mInflater = getActivity().getLayoutInflater();
            mViews = new SparseArray<>();
            mRemovedViews = new ArrayList<>();
        }

        /**
         * Empties every slot's image in the live views, leaving their items in place.
         */
        public void clearAllViews() {
            for (int i = 0; i < mViews.size(); i++) {
                BookViewPageView v = mViews.valueAt(i);
                int count = v.getItemCount();
                for (int j = 0; j < count; j++) {
                    v.setImage(j, null, 1);
                }
            }
        }

        /**
         * Cancels the page's pending image loads, empties the view and moves it to the pool before
         * the pager drops it.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            BookViewPageView v = (BookViewPageView) object;
            for (int i = 0; i < MAX_ITEM_COUNT_IN_PAGE; i++) {
                if (v.getPage(i) == null) continue;
                if (!v.isImageEmpty(i)) {
                    cancelGetThumbnailImage(v.getPage(i));
                }
                if (!v.isImageReady(i)) {
                    cancelGetImage(v.getPage(i));
                }
            }
            v.setItemCount(0);
            container.removeView(v);
            mViews.remove(position);
            mRemovedViews.add(v);
        }

        /**
         * Reports at least one page, so the pager has a view while the real count is 0;
         * getPageCount gives the real count.
         */
        @Override
        public int getCount() {
            return Math.max(1, mPageCount);
        }

        public int getPageCount() {
            return mPageCount;
        }

        public BookViewPageView getView(int index) {
            return mViews.get(index);
        }

        /**
         * Returns the view whose slots hold the item, or null. The break leaves only the inner
         * loop, so when two views hold the item the one at the higher position is returned.
         */
        public BookViewPageView getView(MediaItem item) {
            BookViewPageView targetView = null;
            for (int i = 0; i < mViews.size(); i++) {
                BookViewPageView v = mViews.valueAt(i);
                int count = v.getItemCount();
                for (int j = 0; j < count; j++) {
                    if (item.equals(v.getPage(j))) {
                        targetView = v;
                        break;
                    }
                }
            }
            return targetView;
        }

        /**
         * Reuses the view already stored for the position, else one from the pool, else inflates a
         * new one. The view is filled only once pages are known. The pager's current position also
         * runs through updatePage.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            BookViewPageView v = null;
            if (mViews.indexOfKey(position) >= 0) {
                v = mViews.get(position);
            } else if (!mRemovedViews.isEmpty()) {
                while (mRemovedViews.size() > 0) {
                    v = mRemovedViews.remove(mRemovedViews.size() - 1);
                }
            } else {
                v = (BookViewPageView)
                        mInflater.inflate(R.layout.book_view_page, container, false);
            }
            mViews.put(position, v);
            // A null container comes from the look-ahead calls, and the view is stored without
            // being attached.
            if (container != null) {
                container.addView(v);
            }
            if (mPageCount != 0) {
                updateView(position, v);
            }
            if (position == mPager.getCurrentItem()) {
                updatePage(position);
            }
            return v;
        }

        /**
         * True only when the position has a view and all of that view's images are loaded.
         */
        public boolean isLoaded(int index) {
            return (mViews.indexOfKey(index) >= 0 && mViews.get(index).isAllLoaded());
        }

        /**
         * Each page object is the view itself.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Notifies the pager so it rebuilds its pages for the new count.
         */
        public void setPageCount(int pageCount) {
            mPageCount = pageCount;
            notifyDataSetChanged();
        }

        /**
         * Sizes a view for its page and fills each slot. A slot without an item gets one from
         * getItem, and when setPage returns null the block is requested and the slot is skipped.
         * Outside a show, a slot that has an image but not its full one is first given the cached
         * bitmap as a thumbnail. If the cache has none, a thumbnail is requested.
         */
        private void updateView(int position, BookViewPageView v) {
            int count = getItemCountInPage(position);
            v.setItemCount(count);
            v.setShouldShowDate(getShouldShowDate(position));
            for (int i = 0; i < count; i++) {
                MediaItem item = v.getPage(i);
                if (mShouldUpdateItems) {
                    v.setImage(i, null,
                            1);
                    item = null;
                }
                if (item == null) {
                    int itemIndex = getItemIndex(position, i);
                    item = getItem(itemIndex, position);
                    if (v.setPage(i, item) == null) {
                        getItems(itemIndex);
                        continue;
                    }
                }
                if (mSlideShowStartPosition != -1 || v.isImageEmpty(i) || v.isImageReady(i)) continue;
                if (v.setImage(i, getImage(item),
                        1) == null) {
                    getThumbnailImageAsync(item);
                }
            }
        }

        /**
         * Refreshes every live view at its own position.
         */
        public void updateAllViews() {
            for (int i = 0; i < mViews.size(); i++) {
                int position = mViews.keyAt(i);
                BookViewPageView v = mViews.valueAt(i);
                updateView(position, v);
            }
        }
    }

    /**
     * Holds the cover's views and the item whose image it shows, so image replies can be matched
     * to it.
     */
    private static class CoverViewHolder {
        MediaItem mItem;
        LinearLayout mCoverLayout;
        TextView mTitle;
        ImageView mImage;

        public CoverViewHolder(MediaItem item,
                               LinearLayout coverLayout, TextView title, ImageView image) {
            mItem = item;
            mCoverLayout = coverLayout;
            mTitle = title;
            mImage = image;
        }

        public LinearLayout getCoverLayout() {
            return mCoverLayout;
        }

        public MediaItem getItem() {
            return mItem;
        }

        public boolean isVisible() {
            return mCoverLayout.getVisibility() == View.VISIBLE;
        }

        public void setImage(Drawable d) {
            mImage.setImageDrawable(d);
        }

        public void setTitle(String title) {
            mTitle.setText(title);
        }

        /**
         * Uses GONE rather than INVISIBLE, and isVisible turns false once the cover is hidden.
         */
        public void setVisible(boolean visible) {
            mCoverLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
