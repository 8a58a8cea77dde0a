/*
 * Binds the rows of a flowing photo list, taking items either from a device media group or from an
 * album list, depending on which constructor was used. getView picks its source by checking
 * whether album is null. Each row keeps an ItemViewHolder in its tag and resets its
 * FlowImageLayout when the bound item changes. It shows bitmaps already in DataCache and passes
 * anything missing (thumbnails, unloaded positions, item info) to the abstract fetch methods that
 * subclasses implement. The row count is set only through setCount or setAlbumAndItemsCount, so
 * the list stays empty until one of them runs.
 */
package com.velviro.gadget.mypt.adapter;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import holder.ItemViewHolder;

import album.model.AlbumList;
import album.model.PhotoItem;

import app.model2.MediaItem;
import app.model3.LocalMediaItem;
import app.model2.MediaObject;

import app.util2.DateUtil;
import app.util2.LayoutUtil;
import app.util2.ValueFormatter;

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.ItemInfo;
import com.velviro.gadget.mypt.view.FlowImageLayout;

import adapter.DraggableViewAdapter;

public abstract class AbstractPhotoAdapter extends BaseAdapter implements DraggableViewAdapter {

    /**
     * Package-private so subclasses can reach it; getView uses it to inflate each new row with no
     * parent.
     */
    LayoutInflater inflater;

    /**
     * Once this is non-null, getView always takes the album branch, even for an adapter built with
     * a local group.
     */
    private AlbumList album;
    /**
     * Starts at 0, so getCount reports no rows until a setter supplies a count.
     */
    private int count;
    /**
     * Read only when album is null; DataCache.loadItemAt resolves positions against it.
     */
    private MediaObject localGroup;

    public AbstractPhotoAdapter(LayoutInflater inflater, AlbumList album) {
        this.inflater = inflater;
        this.album = album;
    }

    public AbstractPhotoAdapter(LayoutInflater inflater, MediaObject localGroup) {
        this.inflater = inflater;
        this.localGroup = localGroup;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Row data is reached through the view holder, not through the adapter, so any caller of
        // getItem receives null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parcent) {
        ItemViewHolder viewHolder = null;
        if (convertView == null) {
            // Inflated with a null root, so layout parameters declared on the XML root are not
            // applied; the lint warning for this is suppressed above.
            convertView = inflater.inflate(R.layout.flow_list_row, null);
            viewHolder = new ItemViewHolder();
            // The root of flow_list_row must be a FlowImageLayout, or this cast fails.
            viewHolder.layout = (FlowImageLayout)convertView;
            convertView.setTag(viewHolder);
        }
        else {
            // The tag is set only when this method inflates a row, so a recycled view must have
            // come from this adapter.
            viewHolder = (ItemViewHolder)convertView.getTag();
        }

        if (album == null) {
            MediaItem item = DataCache.loadItemAt(localGroup, position);
            // A null item also counts as a change, so an unloaded position always resets the row.
            // Clearing loading allows a new request for the newly bound item.
            final boolean isChanged = item == null || !item.equals(viewHolder.mediaItem);
            if (isChanged) {
                viewHolder.loading = false;
                viewHolder.layout.reset();
            }
            viewHolder.mediaItem = item;

            if (viewHolder.mediaItem != null) {
                // The first image is requested as type 1 only on a cache miss with nothing
                // pending. setImage runs even when the thumbnail is null.
                if (!viewHolder.layout.isImageSet()) {
                    BitmapDrawable thumbnail = DataCache.getItemBitmap(viewHolder.mediaItem);
                    if (thumbnail == null && !viewHolder.loading) {
                        getImageAsync(position, 1);
                    }
                    viewHolder.layout.setImage(thumbnail, 1);
                }

                // A second request asks for the image in this item's grid image type, once the
                // layout is not yet loaded and nothing is pending.
                if (!viewHolder.layout.isLoaded() && !viewHolder.loading) {
                    int imageType = LayoutUtil.getLocalImageType(item, false);
                    getImageAsync(position, imageType);
                }

                // The third argument is fixed to false, so local items never get the SnapBridge
                // badge.
                viewHolder.layout.setImageFormatResource(
                        getItemTypeResourceId(
                                viewHolder.mediaItem.isNms(),
                                viewHolder.mediaItem.isMovie(),
                                false));
                viewHolder.layout.setTitle(viewHolder.mediaItem.getDisplayName());
                viewHolder.layout.setGpsIconVisiblity(viewHolder.mediaItem.hasLocation());
                // For local items the comment icon follows whether the path is non-empty.
                viewHolder.layout.setCommentIconVisiblity(
                        !TextUtils.isEmpty(viewHolder.mediaItem.getPath()));
                StringBuilder exifString = new StringBuilder();
                // a device item: its file and camera data
                LocalMediaItem local = (LocalMediaItem) viewHolder.mediaItem;
                // Fields are joined in a fixed order: caption, date, model, size, file size, lens,
                // aperture, shutter, focal length. Each helper returns null for a missing value,
                // so addExif leaves it out.
                addExif(exifString, getCaption(viewHolder.mediaItem.getThumbnailUrl(), viewHolder.mediaItem.isCaptionFlag()));
                addExif(exifString, getCreateDate(local.getCreateDate()));
                addExif(exifString, getModel(local.getCameraModel()));
                addExif(exifString,
                        getImageSize(local.getWidth(), local.getHeight()));
                addExif(exifString, getFileSize(local.getFileSize()));
                addExif(exifString, getLensName(local.getLens()));
                addExif(exifString, getFNumber(local.getFNumber()));
                addExif(exifString, getExposureTime(local.getShutterSpeed()));
                addExif(exifString, getFocalLength(local.getFocalLength()));
                viewHolder.layout.setExif(exifString.toString());
            }
            else {
                // A null item means the position has not been fetched yet. The subclass is asked
                // to fetch it, and the row is blanked in the meantime.
                getItems(position);
                viewHolder.layout.reset();
                viewHolder.layout.setTitle(null);
                viewHolder.layout.setExif(null);
            }
        }
        else {
            PhotoItem item = album.getItem(position);
            final boolean isChanged = item == null || !item.equals(viewHolder.photoItem);
            if (isChanged) {
                viewHolder.loading = false;
                viewHolder.layout.reset();
            }
            viewHolder.photoItem = item;

            if (viewHolder.photoItem  != null) {
                // An image is requested only once both the item id and the orientation are known.
                if (!viewHolder.layout.isImageSet() &&
                        viewHolder.photoItem.getItemId() != null &&
                        viewHolder.photoItem.getOrientation() != null) {
                    BitmapDrawable smallThumbnail = DataCache.getNisItemBitmap(viewHolder.photoItem);
                    if (smallThumbnail == null && !viewHolder.loading) {
                        getImageAsync(viewHolder.photoItem, 1);
                    }
                    viewHolder.layout.setImage(smallThumbnail,
                            PhotoItem.ImageSize.Small.getValue());
                }

                // The small thumbnail is read again because the request above may have filled the
                // cache. When the layout is already loaded, it is re-set with the grid image
                // type.
                BitmapDrawable smallThumbnail = DataCache.getNisItemBitmap(viewHolder.photoItem);
                if (viewHolder.layout.isLoaded() && smallThumbnail != null) {
                    int imageType = LayoutUtil.getImageType(item, false);
                    viewHolder.layout.setImage(smallThumbnail, imageType);
                }
                else if (!viewHolder.layout.isLoaded() && !viewHolder.loading &&
                        viewHolder.photoItem.getItemId() != null &&
                        viewHolder.photoItem.getOrientation() != null) {
                    int imageType = LayoutUtil.getImageType(item, false);
                    getImageAsync(viewHolder.photoItem, imageType);
                }

                // Cached info is applied to the item now. If none is cached, a fetch by id is
                // requested instead, and this row shows the item's current fields.
                ItemInfo info = DataCache.getCacheStore().getItemInfo(viewHolder.photoItem.getItemId());
                if (info != null) {
                    viewHolder.photoItem.applyInfo(info);
                }
                else {
                    getItemInfo(viewHolder.photoItem.getItemId());
                }

                // The badge priority comes from getItemTypeResourceId: NMS, then streamed, then
                // thumb type.
                viewHolder.layout.setImageFormatResource(
                        getItemTypeResourceId(viewHolder.photoItem.isNms(), viewHolder.photoItem.isStreamed(), viewHolder.photoItem.isThumbType()));
                viewHolder.layout.setTitle(viewHolder.photoItem.getDisplayFileName());
                viewHolder.layout.setGpsIconVisiblity(viewHolder.photoItem.hasLocation());
                viewHolder.layout.setCommentIconVisiblity(!TextUtils.isEmpty(viewHolder.photoItem.getComment()));
                StringBuilder exifString = new StringBuilder();
                addExif(exifString, getCaption(viewHolder.photoItem.getCaption(), viewHolder.photoItem.isCaptionFlag()));
                // getShotDate returns the "no shot date" string when the flag is unset, so the
                // date slot is never skipped in this branch.
                addExif(exifString, getShotDate(viewHolder.photoItem.getShotDate(), viewHolder.photoItem.isShotDateFlagSet()));
                addExif(exifString, getModel(viewHolder.photoItem.getViewCount()));
                addExif(exifString, getImageSize(viewHolder.photoItem.getResW(), viewHolder.photoItem.getResH()));
                addExif(exifString, getFileSize(viewHolder.photoItem.getFileSize()));
                addExif(exifString, getLensName(viewHolder.photoItem.getLensName()));
                addExif(exifString, getFNumber(viewHolder.photoItem.getFNumber()));
                // The exposure time is appended as it stands, without going through
                // getExposureTime.
                addExif(exifString, viewHolder.photoItem.getExposureTime());
                addExif(exifString, getFocalLength(viewHolder.photoItem.getFocalLength()));
                viewHolder.layout.setExif(exifString.toString());
            }
            else {
                getItems(position);
                viewHolder.layout.reset();
                viewHolder.layout.setTitle(null);
                viewHolder.layout.setExif(null);
            }
        }
        return convertView;
    }

    /**
     * Replacing the album switches every row to the album branch, and notifyDataSetChanged makes
     * the list rebind.
     */
    public void setAlbumAndItemsCount(AlbumList album, int count) {
        this.album = album;
        this.count = count;
        notifyDataSetChanged();
    }

    /**
     * Changes only the row count; the data source stays the same.
     */
    public void setCount(int count) {
        this.count = count;
        notifyDataSetChanged();
    }

    /**
     * The second argument is 1 for the first thumbnail request, or the image type from LayoutUtil
     * for the follow-up request.
     */
    public abstract void getImageAsync(int index, int column);

    public abstract void getImageAsync(PhotoItem item, int column);

    /**
     * 指定位置アイテムのフェッチ要求
     *
     * @param position 指定位置
     */
    public abstract void getItems(int position);

    /**
     * Called when the cache store holds no ItemInfo for the bound album item.
     */
    public abstract void getItemInfo(String itemId);

    /**
     * Adds non-null entries with a comma separator: "" plus "A" gives "A", then "B" gives "A, B",
     * and null leaves the text unchanged.
     */
    private void addExif(StringBuilder exifString, String item) {
        if (item != null) {
            if (exifString.length() > 0) {
                exifString.append(", ");
            }
            exifString.append(item);
        }
    }

    /**
     * Returns the caption only when the flag is false and the text is non-empty; otherwise null,
     * so nothing is shown.
     */
    private String getCaption(String caption, boolean hiddenCaption) {
        if (!hiddenCaption && !TextUtils.isEmpty(caption)) {
            return caption;
        }
        return null;
    }

    /**
     * A value of 0 is treated as "no date" and dropped.
     */
    private String getCreateDate(long createdTime) {
        if (createdTime != 0) {
            return DateUtil.formatDateLocalized(createdTime, false);
        }
        return null;
    }

    /**
     * Formats the date with the boolean argument set to true, unlike getCreateDate, which passes
     * false.
     */
    private String getShotDate(long shotDate, boolean isShotDateFlagSet) {
        if (isShotDateFlagSet) {
            return DateUtil.formatDateLocalized(shotDate, true);
        }
        return MyptApplication.getAppString(R.string.non_shot_date);
    }

    private String getModel(String model) {
        if (!TextUtils.isEmpty(model)) {
            return model;
        }
        return null;
    }

    /**
     * Both sides must be positive: 4000 and 3000 give "4000x3000", and a zero or negative side
     * gives null.
     */
    private String getImageSize(int width, int height) {
        if (width > 0 && height > 0) {
            return String.valueOf(width) + "x" +  String.valueOf(height);
        }
        return null;
    }

    /**
     * Sizes of 0 or less are dropped; anything else is formatted by ValueFormatter.
     */
    private String getFileSize(long fileSize) {
        if (fileSize > 0) {
            return ValueFormatter.formatFileSize(fileSize, false);
        }
        return null;
    }

    private String getLensName(String lensName) {
        if (!TextUtils.isEmpty(lensName)) {
            return lensName;
        }
        return null;
    }

    /**
     * An empty formatter result becomes null so addExif skips it. The same pattern is used for
     * shutter speed and focal length.
     */
    private String getFNumber(String fNumber) {
        String aperture = ValueFormatter.formatAperture(fNumber, true);
        if (!TextUtils.isEmpty(aperture)) {
            return aperture;
        }
        return null;
    }

    private String getExposureTime(String exposureTime) {
        String shutter = ValueFormatter.formatShutter(exposureTime, true);
        if (!TextUtils.isEmpty(shutter)) {
            return shutter;
        }
        return null;
    }

    private String getFocalLength(String focalLength) {
        String length = ValueFormatter.formatFocalLength(focalLength);
        if (!TextUtils.isEmpty(length)) {
            return length;
        }
        return null;
    }

    /**
     * Checks run in order: NMS wins over movie, which wins over SnapBridge. With no flag set, 0 is
     * passed to setImageFormatResource.
     */
    private int getItemTypeResourceId(boolean isNms, boolean isStreamTakeOut, boolean isSnapBridgeThumbType) {
        if (isNms) {
            return R.drawable.ic_grid_nms;
        }
        if (isStreamTakeOut) {
            return R.drawable.ic_grid_movie;
        }
        if (isSnapBridgeThumbType) {
            return R.drawable.ic_grid_snapbridge;
        }
        return 0;
    }
}
