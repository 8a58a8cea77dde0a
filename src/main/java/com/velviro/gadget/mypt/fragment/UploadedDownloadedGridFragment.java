/*
 * Builds a thumbnail grid for one stored transfer record. setGridData runs from onCreateView,
 * finds the record by the id argument and turns it into a list of MediaItem. For type 0 it loads
 * each non-empty name from DataCache. For other types it builds a LocalMediaItem from a tag-name
 * URI or a thumbnail file and applies the EXIF rotation. GridAdapter binds each cell from the
 * cache or starts a request, and onGetItemImageEnd then updates the visible cells whose item
 * matches. A configuration change detaches and reattaches the fragment so the grid is rebuilt.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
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

import api.nis.RequestDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.util2.ScreenUtil;

import app.model2.MediaItem;
import app.model2.TransferRecord;

import app.model3.LocalMediaItem;

/**
 * Shows the media of the stored record selected by ARGUMENT_ID. Thumbnails come from DataCache when
 * present, otherwise from RequestDispatcher, which answers through onGetItemImageEnd.
 */
public class UploadedDownloadedGridFragment extends Fragment implements
        RequestDispatcher.ItemImageListener {

    public static final String ARGUMENT_ID = "ARGUMENT_ID";
    public static final String ARGUMENT_TITLE = "ARGUMENT_TITLE";
    private GridAdapter mAdapter;
    private GridView mGridView;
    /**
     * Rebuilt by each setGridData; GridAdapter takes its count from this list, which holds the
     * same items as the array passed to the adapter.
     */
    private ArrayList<MediaItem> mItemArray;
    /**
     * Read once in onCreate; on tablets, cells swap their background depending on whether a bitmap
     * is shown.
     */
    private boolean mIsTablet;

    /**
     * Stored as each cell view's tag; mItem records which item a recycled cell now shows, so a
     * late image result can find the right cell.
     */
    private static class CellViewHolder {
        ImageView mImage;
        ImageView mMask;
        MediaItem mItem;
        /**
         * The original background is captured at construction so setImage can restore it.
         */
        Drawable mImageBackground;

        public CellViewHolder(ImageView image, ImageView mask) {
            mImage = image;
            mImageBackground = image.getBackground();
            mMask = mask;
        }

        /**
         * On tablets the background is cleared while a bitmap is shown and restored when the image
         * is null; on phones the background is never touched.
         */
        private void setImage(BitmapDrawable image, boolean isTablet) {
            mImage.setImageDrawable(image);
            if (isTablet) {
                if (image != null) {
                    mImage.setBackgroundDrawable(null);
                } else {
                    mImage.setBackgroundDrawable(mImageBackground);
                }
            }
        }

        private void setItem(MediaItem item) {
            mItem = item;
        }
    }

    /**
     * A null result means the item's bitmap is not in the cache.
     */
    private BitmapDrawable getImage(MediaItem item) {
        return DataCache.getItemBitmap(item);
    }


    private void getImageAsync(MediaItem item) {
        final int type = 1;
        // This fragment is the listener, so the bitmap arrives later through onGetItemImageEnd.
        RequestDispatcher.getInstance().getItemImage(item, type, this);
    }

    private class GridAdapter extends ArrayAdapter<Object> {
        private LayoutInflater mInflater;
        private int mResourceId;
        /**
         * Width and height in pixels for each square cell, computed in setGridData.
         */
        private int mCellSize;

        public GridAdapter(Context context, int textViewResourceId,
                           MediaItem[] objects, int cellsize) {
            super(context, textViewResourceId, objects);
            mResourceId = textViewResourceId;
            mCellSize = cellsize;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mItemArray.size();
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            View view = convertView;
            CellViewHolder holder;
            // A new cell is inflated, sized square and given a holder once; a recycled cell reuses
            // the holder from its tag.
            if (view == null) {
                view = mInflater.inflate(mResourceId, parent, false);
                ((FrameLayout) view.findViewById(R.id.image_block)).setLayoutParams(
                        new AbsListView.LayoutParams(mCellSize, mCellSize));
                holder = new CellViewHolder((ImageView) view
                        .findViewById(R.id.image), (ImageView) view
                        .findViewById(R.id.mask));
                view.setTag(holder);
            } else {
                holder = (CellViewHolder) view.getTag();
            }

            holder.mMask.setVisibility(View.GONE);
            // The item is set before the image lookup, so a late callback matches the new item and
            // not the one the recycled view showed before.
            holder.setItem((MediaItem) getItem(position));
            if (holder.mItem != null) {
                final BitmapDrawable image = getImage(holder.mItem);
                if (image != null) {
                    // キャッシュがある場合
                } else {
                    // キャッシュがない場合、非同期で取得する。
                    getImageAsync(holder.mItem);
                }
                // When nothing is cached, image is null, which clears the recycled cell's old
                // bitmap (restoring the background on tablets) until the callback fills it.
                holder.setImage(image, mIsTablet);
            }

            return view;
        }
    }


    public static UploadedDownloadedGridFragment newInstance(long key, String title) {
        final UploadedDownloadedGridFragment f = new UploadedDownloadedGridFragment();
        final Bundle args = new Bundle(3);
        args.putLong(ARGUMENT_ID, key);
        args.putString(ARGUMENT_TITLE, title);
        f.setArguments(args);
        return f;
    }


    private void setGridData() {
        // Assumes DataCache holds a record for this key.
        final TransferRecord item = DataCache.getRecord(getArguments().getLong(UploadedDownloadedGridFragment.ARGUMENT_ID));

        if (mItemArray != null) {
            mItemArray.clear();
        }
        mItemArray = new ArrayList<MediaItem>();
        if (item.getType() == 0) {
            // Empty names are skipped, so grid positions need not match name indices.
            for (int i = 0; i < item.getNames().length; i++) {
                if (!TextUtils.isEmpty(item.getNames()[i])) {
                    final MediaItem mediaItem = DataCache.loadItem(65536, item.getNames()[i]);
                    mItemArray.add(mediaItem);
                }
            }
        } else {
            // tagNames is read with the same index, so it has to be at least as long as
            // thumbnails.
            for (int i = 0; i < item.getThumbnails().length; i++) {
                LocalMediaItem mediaItem = null;
                // A tag-name URI is preferred over the thumbnail file; an entry with both empty
                // adds no item.
                if (!TextUtils.isEmpty(item.getTagNames()[i])) {
                    mediaItem = LocalMediaItem.fromUri(Uri.parse(item
                            .getTagNames()[i]));
                } else {
                    if (!TextUtils.isEmpty(item.getThumbnails()[i])) {
                        mediaItem = LocalMediaItem
                                .fromFile(new File(item.getThumbnails()[i]));
                    }
                }
                if (mediaItem != null) {
                    try {
                        // Orientation is read from the thumbnail path; a missing tag gives 0, and
                        // an IOException leaves the orientation unset but still adds the item. For
                        // example ORIENTATION_ROTATE_90 sets 90, while mirrored or transposed
                        // values match no case and change nothing.
                        final int orientation = new ExifInterface(item.getThumbnails()[i]).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                mediaItem.setOrientation(90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                mediaItem.setOrientation(180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                mediaItem.setOrientation(270);
                                break;
                            case ExifInterface.ORIENTATION_NORMAL:
                                break;
                        }
                    } catch (IOException e) {
                    }
                    mItemArray.add(mediaItem);
                }
            }
        }
        // Cell size is screen width divided by the column count, with the remainder dropped; for
        // example, 1080 pixels and 3 columns give 360-pixel cells.
        mAdapter = new GridAdapter(getActivity(), R.layout.upload_download_grid_cell,
                mItemArray.toArray(new MediaItem[mItemArray.size()]),
                ScreenUtil.getScreenWidth() / getResources().getInteger(R.integer.grid_num_columns)
        );
        mGridView.setAdapter(mAdapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Detaching and reattaching recreates the view, so onCreateView and setGridData run again
        // with the new width and column count; commitAllowingStateLoss lets the commit go through
        // even after state has been saved.
        getParentFragmentManager().beginTransaction()
                .detach(this).attach(this).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // メニュー無効
        setHasOptionsMenu(false);
        mIsTablet = getResources().getBoolean(R.bool.is_tablet);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(
                R.layout.fragment_upload_download_grid, container, false);
        mGridView = (GridView) view.findViewById(R.id.grid);
        // The same resource sets the cell size in setGridData, so the cells fill the grid's width.
        mGridView.setNumColumns(getResources()
                .getInteger(R.integer.grid_num_columns));
        setGridData();
        return view;
    }


    @Override
    public void onGetItemImageEnd(RequestDispatcher r, MediaItem item,
                                  int requestType, int success, BitmapDrawable image) {
        // Only visible cells are checked; cells off screen repeat the cache lookup when next
        // bound.
        final int first = mGridView.getFirstVisiblePosition();
        final int last = mGridView.getLastVisiblePosition();
        for (int i = first; i <= last; i++) {
            // The child index is the position minus the first visible one; for example, with first
            // 12, position 14 is child 2.
            final View view = mGridView.getChildAt(i - first);
            final CellViewHolder holder = (CellViewHolder) view.getTag();
            // Every visible cell whose item is equal to the loaded one is updated.
            if (holder.mItem != null && holder.mItem.equals(item)) {
                holder.setImage(image, mIsTablet);
            }
        }
    }

    // アクションバー関連
    private void setupActionBar(ActionBar actionBar) {
        actionBar.show();
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME,
                ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        // The title comes from the argument given to newInstance.
        actionBar.setTitle(getArguments().getString(ARGUMENT_TITLE));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host to be an AppCompatActivity.
        setupActionBar(((AppCompatActivity) getActivity())
                .getSupportActionBar());
    }

}
