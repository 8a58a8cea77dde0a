/*
 * Renders a mixed list of selection options, libraries (either a single album or an album rack)
 * and albums into one shared row layout. getView reuses or inflates a row, clears a reused row
 * with resetView, then picks a bind method by the item's runtime type. Each bind method fills the
 * title, the thumbnail and the info_row_type, info_id and info_item_count text fields, and shows
 * the check view when the row's id is a key in checkedItems. Thumbnails go through loadThumbnail,
 * which reads the injected ThumbnailCache and otherwise queues a BitmapLoadTask. setCacheProvider
 * must be called before any row with a thumbnail URL is bound, because loadThumbnail dereferences
 * cacheProvider without a null check.
 */
package com.velviro.gadget.mypt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.dto.nis.Album;
import com.velviro.gadget.mypt.dto.nis.AlbumRack;
import com.velviro.gadget.mypt.dto.nis.Library;
import com.velviro.gadget.mypt.dto.nis.LibraryForSelectAlbum;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.dto.nis.ThumbUrl;

import app.model.ApiResult;
import app.model.ApiResult.ItemGroupKey;
import app.model2.MediaObject;
import app.nis.request.BitmapLoadTask;
import com.velviro.gadget.mypt.datastore.DataCache;

import java.util.HashMap;
import java.util.List;

/**
 * getView reads rows from the items field, which the constructor sets from the same list argument
 * it passes to the superclass.
 */
public class AlbumSelectAdapter extends ArrayAdapter<Object> {

    /**
     * Supplied by the caller through setCacheProvider. Keys are built by the bind methods from the
     * row position or the option key, e.g. "5", "5_2", "5_album_in_rack" or an ItemGroupKey key.
     */
    public interface ThumbnailCache {
        Bitmap getCache(String key);

        void putCache(String key, Bitmap bitmap);
    }

    private Context context;
    private int itemLayoutId;
    private ThumbnailCache cacheProvider;
    private List<Object> items;
    /**
     * Only key presence is checked and the inner maps are never read here; null means no row shows
     * a check.
     */
    private HashMap<String, HashMap<String, Object>> checkedItems;
    /**
     * Compared with equals in bindLibrary's rack branch, so it must be non-null before any rack
     * row is bound.
     */
    private String mode;

    /**
     * The list is cast to List<Object> without a check; getView handles any element type, and
     * elements of other types produce an empty row.
     */
    public AlbumSelectAdapter(Context context, int textViewResourceId, List<?> objects, String mode) {
        super(context, textViewResourceId, (List<Object>) objects);

        this.context = context;
        this.itemLayoutId = textViewResourceId;
        this.items = (List<Object>) objects;
        this.mode = mode;

        BitmapLoadTask.clearPending();
    }

    /**
     * A library type of 1 selects the rack branch; every other value is bound as a single album.
     * The two branches show opposite halves of the layout: the single image, or the four-image
     * grid.
     */
    private void bindLibrary(View rowView, int position, Library info) {
        boolean isRackLibrary = (info.getLibraryType() == 1);
        View layoutImage = rowView.findViewById(R.id.album_image_layout);
        GridLayout layoutGrid = rowView.findViewById(R.id.box_image_grid_layout);

        if (!isRackLibrary) {
            Album album = info.getAlbum();
            layoutImage.setVisibility(View.VISIBLE);
            layoutGrid.setVisibility(View.GONE);

            List<ThumbUrl> thumbUrlList = album.getThumbUrlList();
            ((ImageView) rowView.findViewById(R.id.album_image)).setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Only the first entry's getUrl320240 value is used. The cache key is the bare
            // position, e.g. "5".
            if (thumbUrlList != null && !thumbUrlList.isEmpty() && !TextUtils.isEmpty(thumbUrlList.get(0).getUrl320240())) {
                loadThumbnail(findThumbView(rowView, false, -1),
                        thumbUrlList.get(0).getUrl320240(),
                        String.valueOf(position));
            } else {
                ((ImageView) rowView.findViewById(R.id.album_image)).setImageBitmap(null);
            }
            ((TextView) rowView.findViewById(R.id.title)).setText(album.getAlbumName());
            ((TextView) rowView.findViewById(R.id.info_row_type)).setText("album");
            ((TextView) rowView.findViewById(R.id.info_id)).setText(album.getAlbumId());
            ((TextView) rowView.findViewById(R.id.info_item_count)).setText("-1");

            // Library album rows always show "-1" as their item count. A recycled row's check was
            // set INVISIBLE by resetView, so it becomes visible only here.
            if (checkedItems != null && checkedItems.get(album.getAlbumId()) != null) {
                rowView.findViewById(R.id.check).setVisibility(View.VISIBLE);
            }

        } else {
            AlbumRack rack = info.getAlbumRack();
            layoutImage.setVisibility(View.GONE);
            layoutGrid.setVisibility(View.VISIBLE);

            List<ThumbUrl> thumbUrlList = rack.getThumbUrlList();

            if (thumbUrlList != null && !thumbUrlList.isEmpty()) {
                // At most four thumbnails are shown. With 6 URLs, slots 0 to 3 are filled. With 2
                // URLs, only slots 0 and 1 are touched, and slots 2 and 3 stay as resetView or the
                // fresh layout left them.
                int highestIndex = thumbUrlList.size();

                if (highestIndex > 4) {
                    highestIndex = 4;
                }

                for (int i = 0; i < highestIndex; i++) {
                    // A null entry or an empty URL clears that slot instead of loading it.
                    if (thumbUrlList.get(i) == null || TextUtils.isEmpty(thumbUrlList.get(i).getUrl320240())) {
                        switch (i) {
                            case 0:
                                ((ImageView) rowView.findViewById(R.id.rack_image1)).setImageBitmap(null);
                                break;

                            case 1:
                                ((ImageView) rowView.findViewById(R.id.rack_image2)).setImageBitmap(null);
                                break;

                            case 2:
                                ((ImageView) rowView.findViewById(R.id.rack_image3)).setImageBitmap(null);
                                break;

                            case 3:
                                ((ImageView) rowView.findViewById(R.id.rack_image4)).setImageBitmap(null);
                                break;
                        }

                    } else {
                        // The key adds the slot index, e.g. row 5 slot 2 gives "5_2", so each grid
                        // image is cached separately.
                        loadThumbnail(findThumbView(rowView, true, i),
                                thumbUrlList.get(i).getUrl320240(),
                                String.valueOf(position) + "_" + String.valueOf(i));
                    }
                }

            } else {
                ((ImageView) rowView.findViewById(R.id.rack_image1)).setImageBitmap(null);
                ((ImageView) rowView.findViewById(R.id.rack_image2)).setImageBitmap(null);
                ((ImageView) rowView.findViewById(R.id.rack_image3)).setImageBitmap(null);
                ((ImageView) rowView.findViewById(R.id.rack_image4)).setImageBitmap(null);
            }

            ((TextView) rowView.findViewById(R.id.title)).setText(rack.getAlbumRackName());
            //check rack mode
            if (!mode.equals("move_to_rack_mode") && !mode.equals("move_to_other_rack_mode")) {
                ((TextView) rowView.findViewById(R.id.title)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            }
            ((TextView) rowView.findViewById(R.id.info_row_type)).setText("rack");
            ((TextView) rowView.findViewById(R.id.info_id)).setText(rack.getAlbumRackId());
            ((TextView) rowView.findViewById(R.id.info_item_count)).setText(String.valueOf(rack.getAlbumCount()));
            //check rack mode
            if (!mode.equals("move_to_rack_mode") && !mode.equals("move_to_other_rack_mode")) {
                ((ImageView) rowView.findViewById(R.id.check)).setImageResource(R.drawable.ic_in_the_rack);
                // Outside the two move modes, the check view is reused as a rack icon and is
                // always visible on rack rows. resetView restores ic_check before the row is
                // reused.
                rowView.findViewById(R.id.check).setVisibility(View.VISIBLE);
            }

            // In the move modes, only racks whose id is in checkedItems show the check.
            if (checkedItems != null && checkedItems.get(rack.getAlbumRackId()) != null) {
                rowView.findViewById(R.id.check).setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Unlike library album rows, this writes the album's real item count. The "_album_in_rack"
     * suffix keeps the cache key apart from a library row at the same position, e.g.
     * "5_album_in_rack" versus "5".
     */
    private void bindAlbum(View rowView, int position, Album info) {
        rowView.findViewById(R.id.album_image_layout).setVisibility(View.VISIBLE);
        rowView.findViewById(R.id.box_image_grid_layout).setVisibility(View.GONE);

        List<ThumbUrl> thumbUrlList = info.getThumbUrlList();
        ((ImageView) rowView.findViewById(R.id.album_image)).setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (thumbUrlList != null && !thumbUrlList.isEmpty() && !TextUtils.isEmpty(thumbUrlList.get(0).getUrl320240())) {
            loadThumbnail(findThumbView(rowView, false, -1),
                    thumbUrlList.get(0).getUrl320240(),
                    String.valueOf(position) + "_album_in_rack");
        } else {
            ((ImageView) rowView.findViewById(R.id.album_image)).setImageBitmap(null);
        }
        ((TextView) rowView.findViewById(R.id.title)).setText(info.getAlbumName());
        ((TextView) rowView.findViewById(R.id.info_row_type)).setText("album");
        ((TextView) rowView.findViewById(R.id.info_id)).setText(info.getAlbumId());
        ((TextView) rowView.findViewById(R.id.info_item_count)).setText(String.valueOf(info.getItemCount()));

        if (checkedItems != null && checkedItems.get(info.getAlbumId()) != null) {
            rowView.findViewById(R.id.check).setVisibility(View.VISIBLE);
        }
    }

    /**
     * ALL_PHOTOS and ADD_TO_ALL show a cropped thumbnail loaded from the first tag of
     * DataCache.getAllItems(). Any other option shows its static icon with CENTER_INSIDE. The
     * option key fills both the row type and the id fields.
     */
    private void bindSelectAlbumOption(View rowView, ItemGroupKey info) {
        rowView.findViewById(R.id.album_image_layout).setVisibility(View.VISIBLE);
        rowView.findViewById(R.id.box_image_grid_layout).setVisibility(View.GONE);

        if (info.equals(ItemGroupKey.ALL_PHOTOS) || info.equals(ItemGroupKey.ADD_TO_ALL)) {
            ((ImageView) rowView.findViewById(R.id.album_image)).setScaleType(ImageView.ScaleType.CENTER_CROP);
            MediaObject mediaObject = DataCache.getAllItems();

            if (mediaObject != null && mediaObject.getTags() != null && mediaObject.getTags().length != 0) {
                // The cache key is the option key, not the position, so the same bitmap is reused
                // wherever this option appears.
                loadThumbnail(findThumbView(rowView, false, -1),
                        mediaObject.getTags()[0],
                        info.getKey());
            } else {
                ((ImageView) rowView.findViewById(R.id.album_image)).setImageBitmap(null);
            }

        } else {
            ((ImageView) rowView.findViewById(R.id.album_image)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ((ImageView) rowView.findViewById(R.id.album_image)).setImageResource(info.getIconResId());
        }

        ((TextView) rowView.findViewById(R.id.title)).setText(context.getString(info.getTitleResId()));
        ((TextView) rowView.findViewById(R.id.info_row_type)).setText(info.getKey());
        ((TextView) rowView.findViewById(R.id.info_id)).setText(info.getKey());
        ((TextView) rowView.findViewById(R.id.info_item_count)).setText("-1");

        // The option key is the lookup key for checkedItems, matching the value written to
        // info_id.
        if (checkedItems != null && checkedItems.get(info.getKey()) != null) {
            rowView.findViewById(R.id.check).setVisibility(View.VISIBLE);
        }
    }

    /**
     * In rack mode, positions 0 to 3 map to rack_image1 to rack_image4, and callers pass only
     * those values. Outside rack mode the position is ignored.
     */
    private ImageView findThumbView(View rootView, boolean isInRack, int position) {
        int viewId = 0;

        if (isInRack) {
            switch (position) {
                case 0:
                    viewId = R.id.rack_image1;
                    break;

                case 1:
                    viewId = R.id.rack_image2;
                    break;

                case 2:
                    viewId = R.id.rack_image3;
                    break;

                case 3:
                    viewId = R.id.rack_image4;
                    break;

                default:
                    break;
            }

        } else {
            viewId = R.id.album_image;
        }

        return (ImageView)rootView.findViewById(viewId);
    }

    /**
     * Needed because getView reuses rows of any earlier type. Clearing each image's tag makes a
     * load still in flight for the old binding fail its tag comparison in loadThumbnail. The check
     * view goes back to INVISIBLE with ic_check, and the title goes back to normal weight, because
     * rack rows may have changed both.
     */
    private void resetView(View rowView) {
        ((ImageView) rowView.findViewById(R.id.album_image)).setImageBitmap(null);
        ((ImageView) rowView.findViewById(R.id.rack_image1)).setImageBitmap(null);
        ((ImageView) rowView.findViewById(R.id.rack_image2)).setImageBitmap(null);
        ((ImageView) rowView.findViewById(R.id.rack_image3)).setImageBitmap(null);
        ((ImageView) rowView.findViewById(R.id.rack_image4)).setImageBitmap(null);

        rowView.findViewById(R.id.album_image).setTag(null);
        rowView.findViewById(R.id.rack_image1).setTag(null);
        rowView.findViewById(R.id.rack_image2).setTag(null);
        rowView.findViewById(R.id.rack_image3).setTag(null);
        rowView.findViewById(R.id.rack_image4).setTag(null);

        rowView.findViewById(R.id.check).setVisibility(View.INVISIBLE);
        ((ImageView) rowView.findViewById(R.id.check)).setImageResource(R.drawable.ic_check);

        ((TextView) rowView.findViewById(R.id.title)).setText(null);
        ((TextView) rowView.findViewById(R.id.title)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        ((TextView) rowView.findViewById(R.id.info_row_type)).setText(null);
        ((TextView) rowView.findViewById(R.id.info_id)).setText(null);
        ((TextView) rowView.findViewById(R.id.info_item_count)).setText(null);
    }

    /**
     * On a cache hit the bitmap is set at once and no tag is written. On a miss the view is tagged
     * with the key before the task is queued. A result is shown and cached only if the tag still
     * equals that key when it arrives. Failed loads leave the view unchanged.
     */
    private void loadThumbnail(final ImageView thumbView, String url, final String key) {
        Bitmap cache = cacheProvider.getCache(key);
        if (null != cache) {
            thumbView.setImageBitmap(cache);
        } else {
            thumbView.setTag(key);

            BitmapLoadTask task = new BitmapLoadTask(url);
            task.setCallback(new BitmapLoadTask.BitmapListener() {
                @Override
                public void onResult(ApiResult.ResultCode resultCode, Bitmap bitmap) {
                    switch (resultCode) {
                        case SUCCESS:
                            // String.valueOf turns a null tag from resetView into "null", so a
                            // cleared view does not match any real key.
                            String currentTag = String.valueOf(thumbView.getTag());
                            if (key.equals(currentTag)) {
                                // A stale result is neither cached nor shown, so only bitmaps that
                                // match their key enter the cache.
                                cacheProvider.putCache(key, bitmap);
                                thumbView.setImageBitmap(bitmap);
                            }
                            break;
                        default:
                            break;
                    }
                }

                // This overload is empty; this adapter uses only the bitmap result.
                @Override
                public void onResult(ApiResult.ResultCode resultCode, String url, NisAPIResponse response) {
                }
            });
            BitmapLoadTask.enqueue(task);
        }
    }



    /**
     * Rows are inflated with a null parent, so layout params from the parent are not applied.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = null;

        if (convertView != null) {
            rowView = convertView;
            // Reset comes before binding because each bind method sets only the fields it needs.
            resetView(rowView);

        } else {
            rowView = LayoutInflater.from(context).inflate(itemLayoutId, null);
        }

        // LibraryForSelectAlbum is tested before Library, so an object that is both is bound as a
        // selection option.
        Object item = items.get(position);
        if (item instanceof LibraryForSelectAlbum) {
            bindSelectAlbumOption(rowView, ((LibraryForSelectAlbum)item).getSelectAlbumOption());

        } else if (item instanceof Library) {
            bindLibrary(rowView, position, (Library) item);

        } else if (item instanceof Album) {
            bindAlbum(rowView, position, (Album) item);
        }

        return rowView;
    }

    public void setCacheProvider(ThumbnailCache cacheProvider) {
        this.cacheProvider = cacheProvider;
    }

    public void setCheckedItems(HashMap<String, HashMap<String, Object>> checkedItems) {
        this.checkedItems = checkedItems;
    }
}
