/*
 * Feeds a sectioned photo grid built on SectionAdapterBase, drawing cells either from a device
 * media group or from an album list. The per-section counts given to the setters set the total and
 * whether sections are shown. Selection is shared with the caller through the passed sets plus an
 * all-selected flag. Cells and section headers reuse holders kept in view tags and show bitmaps
 * already in DataCache. Missing images, items, sections and info are passed to abstract methods,
 * and album section items are kept in a small LRU cache that is cleared when the album or counts
 * are replaced.
 */
package com.velviro.gadget.mypt.adapter;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LruCache;

import holder.GridCellViewHolder;
import holder.SectionViewHolder;

import album.model.AlbumList;
import album.model.PhotoItem;
import album.model.SectionItem;

import app.model2.MediaItem;
import app.model2.MediaObject;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.ItemInfo;

import java.util.HashSet;

import listadapter.SectionAdapterBase;

public abstract class SectionedPhotoGridAdapter extends SectionAdapterBase {
    /**
     * The maximum number of entries each LruCache keeps.
     */
    private static final int CACHE_SIZE = 10;

    private final LayoutInflater mInflater;

    private AlbumList album;

    /**
     * Item count per section. It stays null until a setter runs.
     */
    private int[] mItemsCount;
    private boolean mHasSection;
    /**
     * The sum of mItemsCount, recomputed by each setter.
     */
    private int mTotalItemCount;

    private MediaObject localGroup;

    /**
     * uploadedPhotosAlbumCache is null on an adapter built with a local group; getSection then
     * skips caching.
     */
    private final LruCache<Integer, MediaObject> mCache;
    private final LruCache<Integer, SectionItem> uploadedPhotosAlbumCache;

    /**
     * Cell size in pixel
     */
    private int mCellSize;
    private boolean mIsTablet;

    /**
     * When true, every cell and header is drawn checked, whatever the sets hold.
     */
    private boolean mAllItemsSelected;
    /**
     * Both sets are kept by reference, so changes the caller makes show up on the next bind.
     */
    private HashSet<Integer> mSelectedSections;
    private HashSet<Integer> mSelectedItems;

    public SectionedPhotoGridAdapter(LayoutInflater inflater, AlbumList album, boolean isTablet,
                                     boolean allItemsSelected, HashSet<Integer> selectedSections, HashSet<Integer> selectedItems) {
        mInflater = inflater;
        this.album = album;
        mIsTablet = isTablet;
        mAllItemsSelected = allItemsSelected;
        mSelectedSections = selectedSections;
        mSelectedItems = selectedItems;
        // An album-backed adapter caches section items; the local-group cache stays null.
        mCache = null;
        uploadedPhotosAlbumCache = new LruCache<>(CACHE_SIZE);
    }

    public SectionedPhotoGridAdapter(LayoutInflater inflater, MediaObject localGroup, boolean isTablet,
                                     boolean allItemsSelected, HashSet<Integer> selectedSections, HashSet<Integer> selectedItems) {
        mInflater = inflater;
        this.localGroup = localGroup;
        mIsTablet = isTablet;
        mAllItemsSelected = allItemsSelected;
        mSelectedSections = selectedSections;
        mSelectedItems = selectedItems;
        // A local-group adapter gets mCache instead; setItemCount and setItemsCount clear it.
        mCache = new LruCache<>(CACHE_SIZE);
        uploadedPhotosAlbumCache = null;
    }

    public int getTotalItemCount() {
        return mTotalItemCount;
    }

    @Override
    public long getItemId(int section, int position, int absPosition) {
        return 0;
    }

    @Override
    public long getSectionId(int section) {
        return 0;
    }

    /**
     * A local-group adapter has no album, so it reports 0 sections here.
     */
    public int getSectionCount() {
        return album != null ? album.getGroupCount() : 0;
    }

    @Override
    public int[] getItemsCount() {
        return mItemsCount;
    }

    /**
     * Delegates to getPhotoItem, which looks the item up in the album by absolute position.
     */
    public Object getItem(int section, int position, int absPosition) {
        return getPhotoItem(section, position, absPosition);
    }

    @Override
    public View getItemView(int section, int position, int absPosition, View convertView, ViewGroup parcent) {
        GridCellViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.image_grid_cell, parcent, false);
            // The cell is made square at mCellSize, fixed once at inflation. A cell inflated
            // before setCellSize gets width and height 0, and recycled cells keep their earlier
            // size.
            convertView.getLayoutParams().width = mCellSize;
            convertView.getLayoutParams().height = mCellSize;
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            ImageView selected = (ImageView) convertView.findViewById(R.id.check);
            ImageView pin = (ImageView) convertView.findViewById(R.id.pin);
            ImageView nms = (ImageView) convertView.findViewById(R.id.nms);
            ImageView movie = (ImageView) convertView.findViewById(R.id.movie);
            ImageView snapBridge = (ImageView) convertView.findViewById(R.id.snapBridge);
            ImageView cloud = (ImageView) convertView.findViewById(R.id.cloud);
            ImageView comment = (ImageView) convertView.findViewById(R.id.comment);
            viewHolder = new GridCellViewHolder(imageView, selected, pin, nms, movie, snapBridge, cloud, comment);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (GridCellViewHolder)convertView.getTag();
        }

        // The local branch indexes by position within the section; the album branch below uses
        // absPosition.
        if (localGroup != null) {
            MediaItem item = DataCache.loadItemAt(localGroup, position);
            // A null item also counts as a change, which clears loading so a new fetch can start.
            final boolean isChanged = item == null || !item.equals(viewHolder.mediaItem);
            if (isChanged) {
                viewHolder.loading = false;
            }
            viewHolder.setMediaItem(item);
            if (viewHolder.mediaItem != null) {
                BitmapDrawable thumbnail = DataCache.getItemBitmap(viewHolder.mediaItem);
                // The image is requested only on a cache miss while no request is pending;
                // setImage runs with whatever was found.
                if (thumbnail == null && !viewHolder.loading) {
                    getImageAsync(position);
                }
                viewHolder.setImage(thumbnail, true);
            }
            else {
                // A null section tells the subclass this fetch is not tied to a date section.
                getItems(null, absPosition);
                viewHolder.setImage(null, true);
                viewHolder.clear();
            }
        }
        else {
            PhotoItem item = album.getItem(absPosition);
            final boolean isChanged = item == null || !item.equals(viewHolder.photoItem);
            if (isChanged) {
                viewHolder.loading = false;
            }
            viewHolder.setPhotoItem(item);
            // Item id and orientation must both be known before an image can be looked up or
            // requested.
            if (viewHolder.photoItem != null && viewHolder.photoItem.getItemId() != null &&
                    viewHolder.photoItem.getOrientation() != null) {
                BitmapDrawable smallThumbnail = DataCache.getNisItemBitmap(viewHolder.photoItem);
                if (smallThumbnail == null && !viewHolder.loading) {
                    getImageAsync(viewHolder.photoItem);
                }
                // Info is requested on every bind until the item reports it as loaded.
                if (!item.isInfoLoaded()) {
                    getItemInfo(viewHolder.photoItem.getItemId());
                }
                viewHolder.setImage(smallThumbnail, mIsTablet);
            }
            else {
                // With date groups, the section is fetched first and then the item is fetched
                // within it.
                if (album.hasDateGroups()) {
                    getSection(section);
                    getItems(section, absPosition);
                }
                else {
                    getItems(null, absPosition);
                }
                viewHolder.setImage(null, mIsTablet);
                viewHolder.clear();
            }
        }
        // A cell is checked when everything is selected or its absolute position is in the
        // selected set.
        viewHolder.setChecked(mAllItemsSelected || mSelectedItems.contains(absPosition));
        return convertView;
    }

    @Override
    public View getSectionView(int section, View convertView, ViewGroup parcent) {
        SectionViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_grid_list_row_section, parcent, false);
            TextView textView = (TextView)convertView.findViewById(R.id.section);
            ImageView checkView = (ImageView)convertView.findViewById(R.id.check);
            viewHolder = new SectionViewHolder(textView, checkView);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (SectionViewHolder)convertView.getTag();
        }

        SectionItem item = getSection(section);
        // The header is rebound only when its section item changes.
        if (viewHolder.album == null || !viewHolder.album.equals(item)) {
            viewHolder.setSection(item);
        }
        viewHolder.setChecked(mAllItemsSelected || mSelectedSections.contains(section));
        return convertView;
    }

    @Override
    public boolean hasSection() {
        return mHasSection;
    }

    @Override
    public SectionItem getSection(int position) {
        // A cache hit returns at once. Otherwise the item comes from the album when it is
        // non-empty and is cached only if non-null, so a missing section is looked up again on the
        // next call.
        SectionItem item = uploadedPhotosAlbumCache != null ? uploadedPhotosAlbumCache.get(position) : null;
        if (item != null) {
            return item;
        }
        if (album != null && album.getCount() != 0) {
            item = album.getGroup(position);
        }
        if (item != null && uploadedPhotosAlbumCache != null) {
            uploadedPhotosAlbumCache.put(position, item);
        }
        return item;
    }

    public void setCellSize(int cellSize) {
        mCellSize = cellSize;
    }

    /**
     * Flips the all-selected flag and returns its new value for the caller to act on.
     */
    public boolean changeAllItemSelected() {
        mAllItemsSelected = !mAllItemsSelected;
        return mAllItemsSelected;
    }

    public abstract void getImageAsync(int index);

    public abstract void getImageAsync(PhotoItem item);

    /**
     * Any ItemInfo in the cache store is applied to the item on every call, so the returned item
     * reflects the latest cached info.
     */
    public PhotoItem getPhotoItem(int section, int position, int absPosition) {
        PhotoItem items = album.getItem(absPosition);
        if (items == null) {
            return null;
        }

        ItemInfo info = DataCache.getCacheStore().getItemInfo(items.getItemId());
        if (info != null) {
            items.applyInfo(info);
        }
        return items;
    }

    public abstract void getItems(Integer section, int index);

    public abstract void getItemInfo(String itemId);

    /**
     * The counts are summed: {3, 5} gives a total of 8. With null counts the total is 0 and
     * mHasSection keeps its earlier value.
     */
    public void setAlbumAndItemsCount(AlbumList album, int[] count) {
        this.album = album;
        mItemsCount = count;
        mTotalItemCount = 0;
        if (mItemsCount != null) {
            for (int cnt : mItemsCount) {
                mTotalItemCount += cnt;
            }
            mHasSection = album.hasDateGroups();
        }

        if (uploadedPhotosAlbumCache != null) {
            uploadedPhotosAlbumCache.evictAll();
        }
        notifyDataSetChanged();
    }

    /**
     * Treats the grid as a single section of count items, keeping the current album.
     */
    public void setItemCount(int count) {
        mItemsCount = new int[1];
        mItemsCount[0] = count;
        mTotalItemCount = count;
        if (album != null) {
            mHasSection = album.hasDateGroups();
        }
        if (mCache != null) {
            mCache.evictAll();
        }
        notifyDataSetChanged();
    }

    /**
     * Same as setItemCount(int), but also replaces the album and clears the section cache instead
     * of mCache.
     */
    public void setItemCount(AlbumList album, int count) {
        this.album = album;
        mItemsCount = new int[1];
        mItemsCount[0] = count;
        mTotalItemCount = count;
        if (album != null) {
            mHasSection = album.hasDateGroups();
        }
        if (uploadedPhotosAlbumCache != null) {
            uploadedPhotosAlbumCache.evictAll();
        }
        notifyDataSetChanged();
    }

    /**
     * Any non-null counts array turns sections on, without consulting the album.
     */
    public void setItemsCount(int[] count) {
        mItemsCount = count;
        mTotalItemCount = 0;
        if (mItemsCount != null) {
            for (int cnt : mItemsCount) {
                mTotalItemCount += cnt;
            }
            mHasSection = true;
        }

        if (mCache != null) {
            mCache.evictAll();
        }
        notifyDataSetChanged();
    }

}
