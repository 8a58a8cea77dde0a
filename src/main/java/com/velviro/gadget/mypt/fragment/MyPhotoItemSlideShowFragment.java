/*
 * Runs a full-screen photo slideshow over one album list, starting at the tapped item and running
 * to the item just before it, wrapping past the end of the list. The fragment feeds a
 * SlideShowView through an inner adapter that maps slideshow positions to album indices, keeps a
 * current and a prefetched next drawable, and requests an image only when the album already holds
 * the item. Missing items trigger paged API fetches through getItem and getItems, and both item
 * and image callbacks notify the adapter's observers so the view asks again. A shared statusCode
 * field, changed by connectivity events and image results, gates every network request made here.
 * Leaving the slideshow reports the album index reached to the target or parent fragment and pops
 * the back stack.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.res.Configuration;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.view.SlideShowView;

import app.nis.request.AlbumItemsTask;
import app.nis.request.ApiTask;
import app.nis.request.AllItemsTask;
import app.nis.request.GetRootItemsTask;
import app.nis.request.GroupAlbumItemsTask;
import app.nis.request.ImageLoadTask;

import app.broadcast.ConnectivityReceiver;

import app.util2.ErrorDialogs;
import app.util2.LayoutUtil;
import app.util2.SortHelper;

import app.model.ApiResult;
import app.model.ApiResult.ResultCode;
import app.model.ImageSize;
import app.model.SortBy;
import app.model.SortOrder;

import album.model.AlbumGroup;
import album.model.AlbumList;
import album.model.PhotoItem;

/**
 * Back presses, taps on the view and the end of the slideshow all leave through onBackPressed.
 */
public class MyPhotoItemSlideShowFragment extends Fragment implements
        OnBackPressedListener,
        MessageDialogFragment.OnDialogResultListener, ConnectivityReceiver.NetworkStateListener, SlideShowView.OnSlideShowListener {
    public static final String ARGUMENT_ITEM_GROUP_TYPE = "ARGUMENT_ITEM_GROUP_TYPE";
    public static final String ARGUMENT_ITEM_GROUP_ID = "ARGUMENT_ITEM_GROUP_ID";
    public static final String ARGUMENT_ITEM_INDEX = "ARGUMENT_ITEM_INDEX";
    public static final String ARGUMENT_SLIDE_SHOW_TYPE = "ARGUMENT_SLIDE_SHOW_TYPE";
    static final String STATE_KEY_ITEM_INDEX = "STATE_KEY_ITEM_INDEX";
    public static final String TAG = MyPhotoItemSlideShowFragment.class.getSimpleName();
    /**
     * Request code checked in onDialogResult; when a dialog with this code closes with result 0,
     * the user is logged out.
     */
    private static final int REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN = 1;
    private AlbumList album;
    /**
     * Position within the slideshow, counted from mStartIndex rather than from the start of the
     * album; saved across recreation and updated on each image change.
     */
    private int mCurrentIndex = 0;
    /**
     * Album index of the tapped item, which is the first image shown.
     */
    private int mStartIndex;
    private SlideShowView mSlideShowView;
    private ItemSlideShowAdapter mAdapter;
    /**
     * Status shared with the adapter: reset to SUCCESS on resume, set by connectivity changes and
     * by every image-load result, and read through the adapter's getStatusCode to gate requests.
     */
    private ResultCode statusCode;

    /**
     * The request code is stored on the target link and handed back through onSlideShow, so the
     * caller can tell which slideshow returned.
     */
    public static MyPhotoItemSlideShowFragment newInstance(Fragment targetFragment, int albumType, String albumId, int tappedPosition, int slideShowType, int requestCode) {
        Bundle args = new Bundle(4);
        args.putInt(ARGUMENT_ITEM_GROUP_TYPE, albumType);
        args.putString(ARGUMENT_ITEM_GROUP_ID, albumId);
        args.putInt(ARGUMENT_ITEM_INDEX, tappedPosition);
        args.putInt(ARGUMENT_SLIDE_SHOW_TYPE, slideShowType);
        MyPhotoItemSlideShowFragment frag = new MyPhotoItemSlideShowFragment();
        frag.setTargetFragment(targetFragment, requestCode);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing type argument falls back to the Album view type; the album key comes from the
        // group id argument.
        album = AlbumList.of(AlbumList.ViewType.fromOrdinal(getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE, AlbumList.ViewType.Album.ordinal())), getArguments().getString(ARGUMENT_ITEM_GROUP_ID));
        mStartIndex = getArguments().getInt(ARGUMENT_ITEM_INDEX, 0);
        if (savedInstanceState != null) {
            // The restored index is the relative slideshow position, not an album index.
            mCurrentIndex = savedInstanceState.getInt(STATE_KEY_ITEM_INDEX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_item_slide_show, container, false);

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });

        mAdapter = new ItemSlideShowAdapter();
        mAdapter.setCount(album.getCount());
        // Last album index to show, one before the start: with 10 items and start 3 it is
        // (3-1+10)%10 = 2, so the show runs 3..9 then 0..2. The album count must be positive
        // because it is the modulus, and setCount must come first because setEndIndex divides by
        // the stored count.
        mAdapter.setEndIndex((mStartIndex - 1 + album.getCount()) % album.getCount());
        mSlideShowView = (SlideShowView) v;
        mSlideShowView.setSlideShowType(getArguments().getInt(ARGUMENT_SLIDE_SHOW_TYPE));
        mSlideShowView.setRepeatType(false);
        mSlideShowView.setAdapter(mAdapter);
        mSlideShowView.setSlideShowViewListener(this);
        // Restores the saved relative position, so a rotation or recreation resumes on the same
        // image.
        mSlideShowView.setCurrentIndex(mCurrentIndex);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Each resume starts from SUCCESS, so requests are allowed again even after an earlier
        // offline or maintenance status.
        statusCode = ResultCode.SUCCESS;
        ConnectivityReceiver.addListener(this);
        mSlideShowView.start(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The window flag is cleared only while the fragment is still attached to its activity.
        if (!isDetached()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Both task queues are cancelled through their static cancelAll calls, which take no
        // argument tying them to this fragment.
        ApiTask.cancelAll();
        ImageLoadTask.cancelAll();
        ConnectivityReceiver.removeListener(this);
        mSlideShowView.cancel();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Detaching and re-attaching rebuilds the view through onCreateView for the new
        // configuration; the fragment instance and its mCurrentIndex field survive, so
        // setCurrentIndex resumes on the same image.
        getParentFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY_ITEM_INDEX, mCurrentIndex);
    }

    @Override
    public void onNetworkStateChanged(boolean isConnect) {
        // Coming back online after an offline state clears it and notifies the adapter's observers
        // so the view asks for the current image again.
        if (isConnect && ResultCode.ERROR_OFFLINE.equals(statusCode)) {
            statusCode = ResultCode.SUCCESS;
            mAdapter.notifyDataSetChanged();
        } else if (!isConnect && ResultCode.SUCCESS.equals(statusCode)) {
            statusCode = ResultCode.ERROR_OFFLINE;
            ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), statusCode);
        }
        if (isConnect) {
            // Every connect event re-fetches items from the start index; getItems does nothing
            // unless the adapter reports SUCCESS.
            getItems(mStartIndex);
        }
    }

    @Override
    public void onImageChanged(SlideShowView slideShowView) {
        // The view reports relative positions, which onBackPressed later turns into an album
        // index.
        this.mCurrentIndex = slideShowView.getCurrentIndex();
    }

    @Override
    public void onSlideShowEnd(SlideShowView slideShowView) {
        onBackPressed();
    }

    /**
     * Slideshow positions arrive relative to the start and are turned into album indices by
     * convertIndex; this class's mCurrentIndex and mNextIndex hold album indices and shadow the
     * fragment's relative mCurrentIndex.
     */
    private class ItemSlideShowAdapter implements SlideShowView.ImageAdapter {
        private DataSetObservable mObservable = new DataSetObservable();
        private int mCount;
        private BitmapDrawable mCurrentDrawable;
        /**
         * -1 means no image yet, so the first getImage call never matches it.
         */
        private int mCurrentIndex = -1;
        private BitmapDrawable mNextDrawable;
        private int mNextIndex = -1;
        private int mEndIndex;
        /**
         * Album index of the start item; readNextImage does not prefetch it, since that would wrap
         * back to the first image.
         */
        private int mReadNextEndIndex;

        public ItemSlideShowAdapter() {
        }

        public void setCount(int count) {
            this.mCount = count;
        }

        public int convertIndex(int tappedIndex) {
            // Equals (mStartIndex + tappedIndex) % mCount: with start 3 and 10 items, position 8
            // gives (2+1+8)%10 = 1.
            return (mEndIndex + 1 + tappedIndex) % mCount;
        }

        /**
         * An item is skipped when the album has not loaded it; getItem also starts a fetch for it
         * as a side effect.
         */
        private boolean skipImageForConvertedIndex(int index) {
            PhotoItem item = getItem(index);
            return item == null;
        }

        public void setEndIndex(int index) {
            mEndIndex = index;
            // Resetting both indices and drawables drops anything held for an older range.
            mReadNextEndIndex = (mEndIndex + 1) % mCount;
            mCurrentIndex = -1;
            mNextIndex = -1;
            setCurrentDrawable(null);
            setNextDrawable(null);
        }

        /**
         * Collapses the fragment's status to three values: ERROR_OFFLINE, ERROR_MAINTENANCE, or
         * SUCCESS for every other code, including image-load errors.
         */
        private ResultCode getStatusCode() {
            ResultCode statusCode = ResultCode.SUCCESS;
            if (!ResultCode.ERROR_OFFLINE.equals(MyPhotoItemSlideShowFragment.this.statusCode)) {
                if (ResultCode.ERROR_MAINTENANCE.equals(MyPhotoItemSlideShowFragment.this.statusCode)) {
                    statusCode = ResultCode.ERROR_MAINTENANCE;
                }
            } else {
                statusCode = ResultCode.ERROR_OFFLINE;
            }
            return statusCode;
        }

        @Override
        public int getImageCount() {
            return mCount;
        }

        @Override
        public BitmapDrawable getImage(int position) {
            boolean prepared = false;
            BitmapDrawable image = null;
            position = convertIndex(position);
            // Moving onto the prefetched index promotes its drawable to current; any other jump
            // discards the current drawable so it is loaded afresh.
            if (position != mCurrentIndex) {
                if (position == mNextIndex) {
                    mCurrentIndex = mNextIndex;
                    setCurrentDrawable(mNextDrawable);
                } else {
                    mCurrentIndex = position;
                    setCurrentDrawable(null);
                }
            }
            PhotoItem item = null;
            if (mCurrentDrawable != null) {
                image = mCurrentDrawable;
                prepared = true;
            } else {
                // Without a drawable, a load starts only when the album already holds the item;
                // otherwise getItem has begun fetching items and nothing is prefetched.
                item = getItem(mCurrentIndex);
                if (item != null) {
                    getImageAsync(item);
                    prepared = true;
                }
            }
            // The next image is prefetched only once the current one is shown or requested.
            if (prepared) {
                readNextImage();
            }
            final ResultCode statusCode = getStatusCode();
            // In maintenance no new loads can start, so the dialog is shown when the current item
            // has no cached thumbnail either.
            if (image == null && ResultCode.ERROR_MAINTENANCE.equals(statusCode)) {
                if (!hasImage(item)) {
                    ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), MyPhotoItemSlideShowFragment.this.statusCode);
                }
            }
            return image;
        }

        @Override
        public boolean skipImage(int tappedIndex) {
            return skipImageForConvertedIndex(convertIndex(tappedIndex));
        }

        @Override
        public void registObserver(DataSetObserver observer) {
            mObservable.registerObserver(observer);
        }

        /**
         * Called after an item page request finishes, so the view asks again for images that were
         * waiting on items.
         */
        public void onGetItemsEnd() {
            mObservable.notifyChanged();
        }

        public void notifyDataSetChanged() {
            mObservable.notifyChanged();
        }

        private void readNextImage() {
            // Walks forward from the current album index, wrapping at mCount, past items not yet
            // loaded, stopping at mEndIndex at the latest. With 10 items and start 3, from current
            // 8 with item 9 missing it tests 9 then lands on 0.
            int nextIndex = mCurrentIndex;
            do {
                nextIndex++;
                nextIndex %= mCount;
            }
            while (nextIndex != mEndIndex && skipImageForConvertedIndex(nextIndex));
            // Landing on the start index happens when stepping on from mEndIndex with the start
            // item loaded; that would wrap to the first image, so nothing is prefetched.
            if (nextIndex != mReadNextEndIndex) {
                mNextIndex = nextIndex;
                setNextDrawable(null);
                PhotoItem item = getItem(mNextIndex);
                if (item != null) {
                    getImageAsync(item);
                }
            }
        }

        public void onGetItemImageEnd(PhotoItem item, BitmapDrawable image) {
            // Results for items that are neither current nor next are ignored without notifying;
            // the match uses PhotoItem.equals against the items now at those indices.
            if (item.equals(getItem(mCurrentIndex))) {
                setCurrentDrawable(image);
            } else if (item.equals(getItem(mNextIndex))) {
                setNextDrawable(image);
            } else {
                return;
            }
            mObservable.notifyChanged();
        }

        private void setCurrentDrawable(BitmapDrawable drawable) {
            this.mCurrentDrawable = drawable;
        }

        private void setNextDrawable(BitmapDrawable drawable) {
            this.mNextDrawable = drawable;
        }

		/* (非 Javadoc)
         * @see com.velviro.gadget.mypt.view.SlideShowView.ImageAdapter#unregistObserver(android.database.DataSetObserver)
		 */
        @Override
        public void unregistObserver(DataSetObserver observer) {
            mObservable.unregisterObserver(observer);
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        // Only a resumed fragment reports and pops; otherwise false is returned and nothing
        // happens.
        if (isResumed()) {
            // The target fragment set in newInstance takes priority; the parent fragment is used
            // only when no target is set and it implements the listener.
            OnSlideShowListener listener = (OnSlideShowListener) getTargetFragment();
            if (listener == null) {
                if (getParentFragment() instanceof OnSlideShowListener) {
                    listener = (OnSlideShowListener) getParentFragment();
                }
            }
            if (listener != null) {
                // Converts the relative position back to an album index: start 3, position 8 and
                // 10 items give 1.
                listener.onSlideShow(getTargetRequestCode(), (mStartIndex + mCurrentIndex) % album.getCount());
            }
            getParentFragmentManager().popBackStack();
            handled = true;
        }
        return handled;
    }

    public interface OnSlideShowListener {
        void onSlideShow(int requestCode, int currentIndex);
    }

    /**
     * Builds a request for up to 2000 items from startIndex, choosing the task type from the
     * album's view type, and queues it only while the adapter status is SUCCESS.
     */
    void getItems(int startIndex) {
        if (ApiResult.ResultCode.SUCCESS.equals(mAdapter.getStatusCode())) {
            ApiTask task = null;
            switch (album.getType()) {
                case Album:
                case SharedAlbum:
                    task = new AlbumItemsTask(album.getKey(), album.getGrouping(), album.getSortOrder()
                            , ImageSize.getDefault(), startIndex, 2000, album, false
                            , false);
                    break;
                case UnfindAlbumItems:
                    task = new GetRootItemsTask(album.getGrouping(), album.getSortOrder()
                            , ImageSize.getDefault(), startIndex, 2000, album, false
                            , false);
                    break;
                case ShotDateList:
                case ShotYearDateList:
                case ShotYearMonthDateList:
                case NonshotDateList:
                case NonshotYearDateList:
                case NonshotYearMonthDateList:
                case CameraList:
                case RatingList:
                case TagList:
                    // Grouped lists are cast to AlbumGroup; the flat index is mapped to a
                    // sub-album and the index inside it, and that sub-album's default sort is
                    // used, with the flat startIndex passed along too.
                    AlbumGroup paginaedAlbum = (AlbumGroup) album;
                    AlbumGroup.ItemPosition itemPosition = paginaedAlbum.findItemAt(startIndex);
                    AlbumList targetAlbum = paginaedAlbum.findAlbumByKey(itemPosition.getAlbumKey());
                    String groupKey = AlbumList.ViewType.groupNameOf(targetAlbum.getType());
                    SortBy sortKey = SortHelper.getDefaultSortKey(targetAlbum.getType());
                    SortOrder sortOrder = SortHelper.getDefaultSortOrder(targetAlbum.getType());
                    task = new GroupAlbumItemsTask(groupKey, itemPosition.getAlbumKey(), sortKey, sortOrder
                            , ImageSize.getDefault(), itemPosition.getIndex(), 2000, album
                            , startIndex);
                    break;
                case ShotDate:
                case NonshotDate:
                case Camera:
                case Rating:
                case Tag:
                    groupKey = AlbumList.ViewType.groupNameOf(album.getType());
                    // Single-group views take the group id straight from the fragment arguments
                    // rather than from the album.
                    task = new GroupAlbumItemsTask(groupKey, getArguments().getString(ARGUMENT_ITEM_GROUP_ID)
                            , album.getGrouping(), album.getSortOrder(), ImageSize.getDefault(), startIndex
                            , 2000, album, false, false);
                    break;
                default:
                    // Only SnapBridge and LatestUpload get a list mode; every other type reaching
                    // here keeps a null mode.
                    AllItemsTask.ListMode listMode = null;
                    if (album.getType() == AlbumList.ViewType.SnapBridge) {
                        listMode = AllItemsTask.ListMode.SnapBridge;
                    } else if (album.getType() == AlbumList.ViewType.LatestUpload) {
                        listMode = AllItemsTask.ListMode.LatestUpload;
                    }
                    task = new AllItemsTask(album.getGrouping(), album.getSortOrder(), ImageSize.getDefault(), startIndex, 2000, listMode, album, false, false);
            }
            task.setCallback(new ApiTask.Callback() {

                @Override
                public void onResult(final ResultCode statusCode, String reason, NisAPIResponse apiResponse) {
                    // An invalid session token shows its error dialog; the observers are still
                    // notified below.
                    if (ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN.equals(statusCode)) {
                        ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), statusCode);
                    }
                    // Offline and maintenance results skip the notification, so the view is not
                    // asked to reload while requests are blocked.
                    if (!ResultCode.ERROR_OFFLINE.equals(statusCode) && !ResultCode.ERROR_MAINTENANCE.equals(statusCode)) {
                        mAdapter.onGetItemsEnd();
                    }
                }
            });
            ApiTask.enqueue(task);
        }
    }

    /**
     * Loads the item's image at the album view size; each result status, success or not, is
     * written to the shared statusCode, so an offline or maintenance result here blocks later
     * requests.
     */
    void getImageAsync(final PhotoItem item) {
        if (ApiResult.ResultCode.SUCCESS.equals(mAdapter.getStatusCode())) {
            ImageLoadTask task = new ImageLoadTask(item, LayoutUtil.getAlbumViewSize(item, true));
            task.setCallback(new ImageLoadTask.BitmapListener() {
                @Override
                public void onResult(ResultCode statusCode, String url, NisAPIResponse apiResponse) {

                }

                @Override
                public void onResult(ResultCode statusCode, Bitmap bitmap) {
                    MyPhotoItemSlideShowFragment.this.statusCode = statusCode;
                    if (ApiResult.ResultCode.SUCCESS.equals(statusCode)) {
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                        // The cached drawable and the one handed to the adapter are two
                        // BitmapDrawable objects over the same bitmap.
                        DataCache.cacheNisItemBitmap(item, drawable);
                        mAdapter.onGetItemImageEnd(item, new BitmapDrawable(getResources(), bitmap));
                    }
                }
            });
            ImageLoadTask.enqueue(task);
        }
    }

    /**
     * Returns what the album holds at the index, possibly null, and may start a fetch: from the
     * index itself when the item is missing, or from the next 1200 boundary otherwise.
     */
    PhotoItem getItem(int index) {
        PhotoItem item = album.getItem(index);
        if (item != null) {
            // Past the middle of a 1200-item page, reload the album and fetch the next page if it is missing
            if (index % 1200 <= 600) {
                return item;
            }
            // Example: index 700 is past the middle of its page (700 % 1200 = 700 > 600), so the
            // next page starts at (700+600)/1200*1200 = 1200. If item 1200 is missing, items are
            // fetched from index 1200.
            int nextReloadIndex = (index + 600) / 1200 * 1200;
            // The album is rebuilt from its type and key, replacing the field the rest of the
            // fragment reads, before testing whether the next page exists.
            album = AlbumList.of(album.getType(), album.getKey());
            // No fetch when the boundary lies past the end of the album or is already loaded; with
            // 1000 items, index 700 returns at once because 1200 >= 1000.
            if (nextReloadIndex >= album.getCount() || album.getItem(nextReloadIndex) != null) {
                return item;
            }
            index = nextReloadIndex;
        }
        getItems(index);
        return item;
    }

    boolean hasImage(PhotoItem item) {
        // Null items count as not cached; otherwise the thumbnail cache is checked at the same
        // album view size used for loads.
        return item != null ? DataCache.isNisThumbCached(item, LayoutUtil.getAlbumViewSize(item, true)) : false;
    }

    @Override
    public void onDialogResult(MessageDialogFragment dialog, int requestCode
            , int resultCode, Bundle args) {
        // Only result code 0 is acted on; any other result closes the dialog with no effect.
        if (resultCode != 0) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN:
                FragmentUtil.logout(getActivity());
                break;
        }
    }
}
