/*
 * Shows the items of one transfer record, found by the id argument, as a grid of square cells,
 * each with a thumbnail and a mask overlay. setGridData builds one GridInfo per item. Uploads
 * (type 0) use local URIs and downloads use cache-store entries, and a cell counts as done when
 * its name or thumbnail entry is non-empty. GridAdapter binds each cell: it loads the thumbnail
 * from DataCache or requests it through RequestDispatcher, with at most four requests pending, and
 * places the mask from the GridInfo animation end times. Upload/download broadcasts set those end
 * times, and image callbacks fill in thumbnails and re-bind the visible cells.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;

import app.broadcast.UploadReceiver;

import api.nis.RequestDispatcher;

import app.util2.ScreenUtil;

import app.model2.MediaItem;
import app.model2.TransferRecord;
import app.model2.MediaObject;

import app.model3.LocalMediaItem;

import api.request.PhotoItem;

import com.velviro.gadget.mypt.datastore.NisDatabase;

/**
 * Listens for upload broadcasts only between onResume and onPause; image results for requests made
 * in getImageAsync arrive through onGetItemImageEnd.
 */
public class UploadingDownloadingGridFragment extends Fragment implements UploadReceiver.UploadListener, RequestDispatcher.ItemImageListener {
    public static final String ARGUMENT_ID = "ARGUMENT_ID";
    public static final String ARGUMENT_TITLE = "ARGUMENT_TITLE";

    // 表示アニメーションの所要時間（ms）
    private static final int FIRST_ANIMATION_DURATION = 3000;
    private static final int FINISH_ANIMATION_DURATION = 2000;

    /** アップロード／ダウンロード状態確認用 */
    private GridInfo[] mGridInfo;
    private GridView mGridView;
    private boolean mIsTablet;
    /**
     * Number of image requests started but not yet answered; getImageAsync caps it at four, each
     * callback decrements it, and onPause resets it to zero.
     */
    private int mRequestingGetItemGroupImageCount;

    // 名前が全てnullの場合は、状態から補完する
    private String[] getDownloadItems(TransferRecord item) {
        String[] downloadItems = null;
        String[] names = item.getNames();

        // null以外の名前があるか確認
        boolean hasName = false;
        // An empty names array also leaves hasName false, so such a record is filled from the
        // cached list as well.
        for (String name : names) {
            if (name != null) {
                hasName = true;
                break;
            }
        }

        if (!hasName) {
            // 状態を取得して補完

            MediaObject mediaObject = DataCache.loadList(item.getStatus(), item.getPath());

            // The length comes from getWidthValue of the loaded list, not from the names array,
            // and setGridData reads the record's thumbnails array at these same positions.
            downloadItems = new String[mediaObject.getWidthValue()];
            for (int i = 0; i < mediaObject.getWidthValue(); i++) {
                downloadItems[i] = DataCache.getItemText(mediaObject, i);
            }
        } else {
            // 補完不要
            downloadItems = item.getNames();
        }

        return downloadItems;
    }

    /**
     * Per-cell state shared by setGridData, the adapter and onUploadDownload; an end time of 0
     * means that animation has not started, otherwise it holds the System.currentTimeMillis()
     * deadline.
     */
    private class GridInfo {
        private MediaItem mItem;
        private boolean mIsDone;
        private long mFirstAnimationEndTime;
        private long mFinishAnimationEndTime;

        public long getFinishAnimationEndTime() {
            return mFinishAnimationEndTime;
        }

        public long getFirstAnimationEndTime() {
            return mFirstAnimationEndTime;
        }

        public boolean getIsDone() {
            return mIsDone;
        }

        public MediaItem getItem() {
            return mItem;
        }

        public void setFinishAnimationEndTime(long finishAnimationEndTime) {
            mFinishAnimationEndTime = finishAnimationEndTime;
        }

        public void setFirstAnimationEndTime(long firstAnimationEndTime) {
            mFirstAnimationEndTime = firstAnimationEndTime;
        }

        public void setIsDone(boolean isDone) {
            mIsDone = isDone;
        }

        public void setItem(MediaItem item) {
            mItem = item;
        }
    }

    /**
     * Stored in each cell view's tag; mPosition is the position the view was last bound to and
     * starts at 0, so getView can tell a re-bind of the same cell from a recycled view now showing
     * another position.
     */
    private static class ViewHolder {
        ImageView mImage;
        ImageView mMask;
        Drawable mImageBackground;
        int mPosition;
    }

    /**
     * mCellSize is the side of each square cell in pixels and also the distance the mask travels.
     */
    private class GridAdapter extends ArrayAdapter<GridInfo> {
        private int mCellSize;
        private LayoutInflater mInflater;
        private int mResourceId;

        public GridAdapter(Context context, int resourceId, GridInfo[] objects, int cellSize) {
            super(context, resourceId, objects);

            mInflater = LayoutInflater.from(context);
            mResourceId = resourceId;
            mCellSize = cellSize;
        }

        private void setImage(ViewHolder holder, int position) {
            // Cells whose item is null are left untouched.
            if (getItem(position).getItem() != null) {
                BitmapDrawable bitmapDrawable = getImage(getItem(position).getItem());

                // The null drawable is still set below, which clears the recycled image until
                // onGetItemImageEnd supplies a bitmap; the request is skipped when four are
                // already pending.
                if (bitmapDrawable == null) {
                    // サムネイルがなければ非同期で取得
                    getImageAsync(getItem(position).getItem());
                }
                holder.mImage.setImageDrawable(bitmapDrawable);
                // On tablets the layout's original background shows only while there is no
                // thumbnail.
                if (mIsTablet) {
                    holder.mImage.setBackgroundDrawable(bitmapDrawable != null ? null : holder.mImageBackground);
                }
            }
        }

        @Override
        public int getCount() {
            // Counts mGridInfo directly, the same array handed to the super constructor.
            return mGridInfo.length;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A new cell is inflated and sized only when there is no view to recycle; recycled
            // views keep their holder in the tag.
            if (view == null) {
                view = mInflater.inflate(mResourceId, viewGroup, false);

                FrameLayout layoutImageBlock = ((FrameLayout) view.findViewById(R.id.image_block));
                // Cells are square; for example, a 1080 px wide screen with 4 columns gives 270 ×
                // 270.
                ViewGroup.LayoutParams layoutParams = new AbsListView.LayoutParams(mCellSize, mCellSize);
                layoutImageBlock.setLayoutParams(layoutParams);

                holder = new ViewHolder();

                holder.mImage = view.findViewById(R.id.image);
                // Saved before any thumbnail is set, so a later bind with no bitmap can restore it
                // on tablets.
                holder.mImageBackground = holder.mImage.getBackground();
                holder.mMask = view.findViewById(R.id.mask);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Must be read before mPosition is overwritten; re-binding a position that is already
            // shown, as updateVisibleAllViews and the listeners do, leaves it false.
            boolean changedPosition = holder.mPosition != position;
            holder.mPosition = position;

            setImage(holder, position);

            // Done cells never show the mask.
            if (getItem(position).getIsDone()) {
                holder.mMask.setVisibility(View.GONE);
                return view;
            } else {
                if (getItem(position).getFinishAnimationEndTime() != 0) {
                    // アップロード完了時の表示アニメーション中

                    if (changedPosition) {
                        // セルが画面に再表示された時
                        if (getItem(position).getFinishAnimationEndTime() >= System.currentTimeMillis()) {
                            // アニメーション途中
                            getItem(position).setIsDone(true);
                            // Finish animation resumed on a newly shown cell: the mask starts
                            // between half and a full cell according to the elapsed time, then
                            // slides to a full cell over the remaining time. Example: a 200 px
                            // cell with 1000 of 2000 ms left gives Y = 100 + 0.5 × 100 = 150. The
                            // cell is also marked done, so its next bind hides the mask.
                            holder.mMask.setY(
                                    mCellSize / 2 +
                                            (1f -
                                                    (getItem(position).getFinishAnimationEndTime() - System.currentTimeMillis()) / (float) FINISH_ANIMATION_DURATION) * mCellSize / 2);
                            holder.mMask.animate()
                                    .setDuration(getItem(position).getFinishAnimationEndTime() - System.currentTimeMillis())
                                    .translationY((float)mCellSize).start();

                            holder.mMask.setVisibility(View.VISIBLE);
                            return view;
                        }
                        // アニメーション終了済み
                    } else {
                        // セルのスクロール中など、cache表示時
                        if (getItem(position).getFinishAnimationEndTime() > System.currentTimeMillis()) {
                            // アニメーション途中
                            holder.mMask.animate()
                                    .setDuration(FINISH_ANIMATION_DURATION)
                                    .translationY((float)mCellSize).start();
                            // Same cell re-bound while the finish animation is still running: the
                            // slide to a full cell restarts with the whole 2000 ms duration.
                            holder.mMask.setVisibility(View.VISIBLE);
                            return view;
                        }
                        // アニメーション終了済み
                    }
                } else {
                    // 初回取得時

                    if (getItem(position).getFirstAnimationEndTime() != 0) {
                        // 表示アニメーション中

                        if (changedPosition) {
                            // セルが画面に再表示された時
                            if (getItem(position).getFirstAnimationEndTime() < System.currentTimeMillis()) {
                                // アニメーション終了済み
                                holder.mMask.setY(mCellSize / 2);
                            } else {
                                // アニメーション途中
                                holder.mMask.setY((1f -
                                        (getItem(position).getFirstAnimationEndTime() - System.currentTimeMillis()) / (float) FIRST_ANIMATION_DURATION) * mCellSize / 2);
                                // First animation resumed on a newly shown cell: Y is the elapsed
                                // fraction of half a cell, then the mask slides to half a cell
                                // over the remaining time. Example: a 200 px cell with 1500 of
                                // 3000 ms left gives 0.5 × 100 = 50.
                                holder.mMask.animate()
                                        .setDuration(getItem(position).getFirstAnimationEndTime() - System.currentTimeMillis())
                                        .translationY(mCellSize / 2).start();
                            }
                        } else {
                            // セルのスクロール中など、cache表示時
                            if (getItem(position).getFirstAnimationEndTime() > System.currentTimeMillis()) {
                                // アニメーション途中
                                holder.mMask.animate()
                                        .setDuration(FIRST_ANIMATION_DURATION)
                                        .translationY(mCellSize / 2).start();
                            }
                            // アニメーション終了済み
                        }
                    } else {
                        // 表示アニメーション開始時
                        holder.mMask.setY(holder.mImage.getY());
                    }

                    // Every cell that is not done and has no finish time shows the mask: before
                    // the first animation it sits at the image's top, and once that animation has
                    // ended it rests at half a cell.
                    holder.mMask.setVisibility(View.VISIBLE);
                    return view;
                }
            }

            // Reached only after the finish end time has passed, so the mask is hidden without
            // marking the cell done.
            holder.mMask.setVisibility(View.GONE);
            return view;
        }
    }

    private BitmapDrawable getImage(MediaItem item) {
        // setImage treats a null result as a missing thumbnail and requests it.
        return DataCache.getItemBitmap(item);
    }

    private void getImageAsync(MediaItem item) {
        // 同時に要求する画像取得リクエスト数の上限
        final int QUEUE_COUNT = 4;

        // Requests beyond four pending are dropped, not queued; the cell asks again the next time
        // it is bound, for example when updateVisibleAllViews runs after another image arrives.
        if (mRequestingGetItemGroupImageCount < QUEUE_COUNT) {
            // キューの残数があるときのみ
            RequestDispatcher requestDispatcher = RequestDispatcher.getInstance();
            // The result comes back in onGetItemImageEnd, which frees the slot.
            requestDispatcher.getItemImage(item, 1, this);
            mRequestingGetItemGroupImageCount++;
        }
    }

    public static UploadingDownloadingGridFragment newInstance(long id, String title) {
        // Stores the record id and the action bar title; setGridData and onUploadDownload read the
        // id, and onResume reads the title.
        Bundle args = new Bundle(3);
        args.putLong(ARGUMENT_ID, id);
        args.putString(ARGUMENT_TITLE, title);

        UploadingDownloadingGridFragment fragment = new UploadingDownloadingGridFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private void setGridData() {
        // Must run after mGridView is set because it installs the adapter; it rebuilds mGridInfo,
        // so any animation times already running are lost.
        TransferRecord item = DataCache.getRecord(getArguments().getLong(ARGUMENT_ID));
        // For type 0 the tag names are local media URIs; otherwise the entries are keys into the
        // cache store. nameOrCacheFile is read at every index, so it must be at least as long as
        // items.
        String[] items = item.getType() == 0 ?
                item.getTagNames() : getDownloadItems(item);
        String[] nameOrCacheFile = item.getType() == 0 ? item.getNames() : item.getThumbnails();

        mGridInfo = new GridInfo[items.length];
        for (int i = 0; i < items.length; i++) {
            mGridInfo[i] = new GridInfo();
            // A non-empty name (upload) or thumbnail (download) marks that item's transfer as
            // complete, so its cell starts without a mask.
            mGridInfo[i].setIsDone(!TextUtils.isEmpty(nameOrCacheFile[i]));
            MediaItem item4adapter;
            if (item.getType() == 0) {
                // アップロード時
                item4adapter = LocalMediaItem.fromUri(Uri.parse(items[i]));
            } else {
                // ダウンロード時
                if (items[i] != null) {
                    // nullの場合はnullのまま
                    NisDatabase cache = DataCache.getCacheStore();

                    // Download items that are missing from the cache store get a null item, and
                    // their cells show no image.
                    album.model.PhotoItem album3PItem = cache.getItem(items[i]);
                    if (album3PItem != null) {
                        PhotoItem photoItem = new PhotoItem(album3PItem.getItemId());
                        item4adapter = photoItem;
                        // Thumbnail details are copied only when both orientation and thumbnail
                        // URL are present; otherwise the PhotoItem carries only its id.
                        if (album3PItem.getOrientation() != null && album3PItem.getThumbUrl() != null) {
                            photoItem.setType(album3PItem.getOrientation().getValue());
                            photoItem.setThumbUrls(album3PItem.getThumbUrl());
                            photoItem.setVideoType(album3PItem.isVideo());
                        }
                    } else {
                        item4adapter = null;
                    }
                } else {
                    item4adapter = null;
                }
            }

            mGridInfo[i].setItem(item4adapter);
        }

        // The cell side is the screen width divided by the column count that onCreateView also
        // applies to the grid.
        GridAdapter gridAdapter = new GridAdapter(getActivity(),
                R.layout.upload_download_grid_cell,
                mGridInfo,
                (ScreenUtil.getScreenWidth() / getResources().getInteger(R.integer.grid_num_columns)));

        mGridView.setAdapter(gridAdapter);
    }

    private void setupActionBar(ActionBar actionBar) {
        actionBar.setTitle(getArguments().getString(ARGUMENT_TITLE));
    }

    /**
     * Re-binds every visible child in place, so images and masks match the current GridInfo state;
     * GridAdapter.getView does not use the null parent when a view is passed.
     */
    private void updateVisibleAllViews() {
        int firstVisiblePos = mGridView.getFirstVisiblePosition();
        int lastVisiblePos = mGridView.getLastVisiblePosition();

        for (int pos = firstVisiblePos; pos <= lastVisiblePos; pos++) {
            // Child indexes are relative to the first visible position.
            View view = mGridView.getChildAt(pos - firstVisiblePos);
            mGridView.getAdapter().getView(pos, view, null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Detaching and re-attaching recreates the view, so onCreateView rebuilds the grid with
        // the new screen width.
        getParentFragmentManager().beginTransaction()
            .detach(this)
            .attach(this)
            .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
        // Decides whether cell backgrounds are swapped while thumbnails are missing.
        mIsTablet = getResources().getBoolean(R.bool.is_tablet);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_upload_download_grid, container, false);

        mGridView = root.findViewById(R.id.grid);
        mGridView.setNumColumns(getResources().getInteger(R.integer.grid_num_columns));
        // The grid data is rebuilt from DataCache every time the view is created.
        setGridData();

        return root;
    }

    /**
     * Frees one request slot and sets the bitmap on each visible cell whose item equals the
     * returned one. It then re-binds all visible cells, which lets cells still without a thumbnail
     * use the freed slot.
     */
    @Override
    public void onGetItemImageEnd(RequestDispatcher requestDispatcher, MediaItem item, int resultCode, int index, BitmapDrawable bitmapDrawable) {
        int firstVisiblePos = mGridView.getFirstVisiblePosition();
        int lastVisiblePos = mGridView.getLastVisiblePosition();
        // The guard keeps a callback that arrives after onPause reset the counter from pushing it
        // below zero.
        if (mRequestingGetItemGroupImageCount > 0) {
            mRequestingGetItemGroupImageCount--;
        }

        for (int pos = firstVisiblePos; pos <= lastVisiblePos; pos++) {
            View view = mGridView.getChildAt(pos - firstVisiblePos);
            // Relies on every visible child carrying the ViewHolder tag set by
            // GridAdapter.getView.
            ViewHolder holder = (ViewHolder) view.getTag();

            if (mGridInfo[pos].getItem() != null && mGridInfo[pos].getItem().equals(item)) {
                holder.mImage.setImageDrawable(bitmapDrawable);
                if (mIsTablet) {
                    holder.mImage.setBackgroundDrawable(bitmapDrawable != null ? null : holder.mImageBackground);
                }
            }
        }
        updateVisibleAllViews();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops broadcast callbacks while paused; onResume registers the listener again.
        UploadReceiver.removeListener(this);

        // リクエスト中のカウンタをリセットする。
        mRequestingGetItemGroupImageCount = 0 ;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is applied again on each resume; the activity must be an AppCompatActivity
        // with a support action bar.
        setupActionBar(((AppCompatActivity) getActivity()).getSupportActionBar());
        UploadReceiver.addListener(this);
    }

    @Override
    public void onUploadDownload(int status, long albumId, int[] assets) {
        // Acts only on broadcasts for this fragment's record id and only for statuses 6, 7, 9 and
        // 10; assets is read by cell index, so it needs at least one entry per cell.
        if (albumId == getArguments().getLong(ARGUMENT_ID)) {
            if (status == 6 ||
                    status == 7 ||
                    status == 9 ||
                    status == 10) {

                // The record is read again so names and thumbnails reflect the latest progress.
                TransferRecord item = DataCache.getRecord(albumId);

                for (int i = 0; i < mGridInfo.length; i++) {
                    // Cells holding a PhotoItem that is a movie get no animations.
                    if (mGridInfo[i].getItem() != null && mGridInfo[i].getItem() instanceof PhotoItem && mGridInfo[i].getItem().isMovie()) {
                        continue;
                    }

                    // Starts the first animation once per cell, when it has not started yet, the
                    // asset value is positive and the cell's name or thumbnail entry is still
                    // empty.
                    if (mGridInfo[i].getFirstAnimationEndTime() == 0 && assets[i] > 0 &&
                            TextUtils.isEmpty(item.getType() == 0 ? item.getNames()[i] : item.getThumbnails()[i])) {
                        // 初回表示アニメーション開始時

                        mGridInfo[i].setFirstAnimationEndTime(System.currentTimeMillis() + FIRST_ANIMATION_DURATION);

                        // Visible cells are re-bound at once so the mask starts moving; off-screen
                        // cells pick up the state through the newly-shown branch of getView when
                        // scrolled in.
                        if (mGridView.getFirstVisiblePosition() <= i && i <= mGridView.getLastVisiblePosition()) {
                            // 画面表示中
                            View view = mGridView.getChildAt(i - mGridView.getFirstVisiblePosition());
                            mGridView.getAdapter().getView(i, view, mGridView);
                        }
                    } else if (mGridInfo[i].getFinishAnimationEndTime() == 0 &&
                            !TextUtils.isEmpty(item.getType() == 0 ? item.getNames()[i] : item.getThumbnails()[i])) {
                        // アップロード完了時アニメーション開始時

                        mGridInfo[i].setFinishAnimationEndTime(System.currentTimeMillis() + FINISH_ANIMATION_DURATION);

                        // Reached when the entry has become non-empty and no finish time is set,
                        // including cells whose first animation never started; the bind then
                        // starts the slide toward a full cell.
                        if (mGridView.getFirstVisiblePosition() <= i && i <= mGridView.getLastVisiblePosition()) {
                            // 画面表示中
                            View view = mGridView.getChildAt(i - mGridView.getFirstVisiblePosition());
                            mGridView.getAdapter().getView(i, view, mGridView);
                        }
                    }
                }
            }
        }
    }
}
