/*
 * Feeds a DraggableGridView with MediaObject cells. GridAdapter turns view positions into data
 * indices, shifting them while a drag is in progress, and fetches items from its leading list, a
 * small LRU cache or DataCache.loadChildList. Each cell is bound through a GridItemViewHolder kept
 * as the view's tag. Missing thumbnails are requested from RequestDispatcher, at most four at a
 * time, and each finished request updates the matching cell and rebinds all visible cells. A drag
 * runs from startDragAt through onDrag, which moves the target, to getNeighbors, which reports the
 * items around the drop point and ends the drag.
 */
package app.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.core.content.res.ResourcesCompat;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.view.AutoResizableTextView;
import com.velviro.gadget.mypt.view.DraggableGridView;
import com.velviro.gadget.mypt.view.DraggableItemLayout;
import com.velviro.gadget.mypt.view.ItemListView;

import java.util.ArrayList;
import java.util.List;

import adapter.BaseDragAdapter;
import app.model2.MediaObject;
import api.nis.RequestDispatcher;
import app.util2.DebugLog;
import app.util2.ItemOrder;

public class DraggableGridPresenter extends PhotoListPresenter<DraggableGridView> implements RequestDispatcher.ItemGroupImageListener {

    /**
     * Caches one cell's child views and is stored as the cell's tag, so later code can cast getTag
     * back to it. Optional children are null when the layout lacks them, and each setter skips a
     * null child.
     */
    private static class GridItemViewHolder {
        private final ImageView[] images;
        private final TextView nameView;
        private final TextView countView;
        private final TextView statusView;
        private final ImageView checkView;
        private final ImageView dragView;
        private final ImageView invisibleView;

        /**
         * The item last bound; bindView compares against it to skip rebinding, and refresh and
         * getPhotoForView read it back.
         */
        public MediaObject photo;
        /**
         * Set after a failed thumbnail load; bind clears it, and while it is set bindView stores
         * whatever the cache returns instead of requesting again.
         */
        public boolean skipLoad;

        public GridItemViewHolder(View view, View.OnTouchListener listener) {
            images = findImageViews(view);
            nameView = findNameView(view);
            countView = findCountView(view);
            statusView = findStatusView(view);
            checkView = findCheckView(view);
            dragView = findDragView(view);
            invisibleView = bindInvisibleView(view, listener);

            // Tagging here is what lets getView build a holder only for freshly inflated views.
            view.setTag(this);
        }

        private ImageView[] findImageViews(View view) {
            // Ids come in the order of the image_view_ids array, and the scan stops at the first
            // id the layout lacks. A layout with two image slots therefore yields a two-element
            // array even if the array lists more ids.
            TypedArray ids = view.getResources().obtainTypedArray(R.array.image_view_ids);
            List<ImageView> views = new ArrayList<>(ids.length());

            for (int i = 0; i < ids.length(); i += 1) {
                int id = ids.getResourceId(i, 0);
                ImageView image = view.findViewById(id);
                if (image == null) break;
                views.add(image);
            }
            // A TypedArray must be recycled once its values have been read.
            ids.recycle();

            return views.toArray(new ImageView[views.size()]);
        }

        private TextView findNameView(View view) {
            return view.findViewById(R.id.name);
        }

        private TextView findCountView(View view) {
            return view.findViewById(R.id.count);
        }

        private TextView findStatusView(View view) {
            return view.findViewById(R.id.status);
        }

        private ImageView findCheckView(View view) {
            return view.findViewById(R.id.check);
        }

        private ImageView findDragView(View view) {
            return view.findViewById(R.id.drag);
        }

        /**
         * The overlay gets the adapter as its touch listener, so touching it starts a drag; it is
         * also tagged with this holder.
         */
        private ImageView bindInvisibleView(View view, View.OnTouchListener listener) {
            ImageView element = view.findViewById(R.id.invisible);
            if (element == null) return null;

            element.setOnTouchListener(listener);
            element.setTag(this);
            return element;
        }

        /**
         * An index at or above images.length throws ArrayIndexOutOfBoundsException.
         */
        public boolean hasImage(int index) {
            return images[index].getDrawable() != null;
        }

        public void setImage(int index, Drawable drawable, ImageView.ScaleType scaleType) {
            images[index].setImageDrawable(drawable);
            images[index].setScaleType(scaleType);
        }

        private void clearImages() {
            for (ImageView image : images) {
                image.setImageDrawable(null);
            }
        }

        private void setName(String name) {
            if (nameView == null) return;

            nameView.setText(name);

            // Auto-resize is on only for a bound item whose canEdit returns false.
            if (nameView instanceof AutoResizableTextView) {
                ((AutoResizableTextView) nameView).setAutoResizeEnabled(photo != null && !photo.canEdit());
            }
        }

        private void setCountText(String count) {
            if (countView == null) return;

            countView.setText(count);
        }

        private void setStatusVisible(boolean visible) {
            if (statusView == null) return;

            statusView.setVisibility((visible) ? View.VISIBLE : View.GONE);
        }

        public void setCheckVisible(boolean visible) {
            if (checkView == null) return;

            checkView.setVisibility((visible) ? View.VISIBLE : View.GONE);
        }

        private void setDragVisible(boolean visible) {
            if (dragView == null) return;

            dragView.setVisibility((visible) ? View.VISIBLE : View.GONE);
        }

        private void setInvisibleVisible(boolean visible) {
            if (invisibleView == null) return;

            invisibleView.setVisibility((visible) ? View.VISIBLE : View.GONE);
        }

        /**
         * Resets all per-item state: images are cleared so bindView loads them again, skipLoad is
         * cleared and all three markers are hidden. A null item blanks both text fields and hides
         * the status.
         */
        public void bind(MediaObject photo) {
            this.photo = photo;
            this.skipLoad = false;

            clearImages();

            if (photo == null) {
                setName(null);
                setCountText(null);
                setStatusVisible(false);
            } else {
                setName(photo.getMimeTypeValue());
                setCountText(String.valueOf(photo.getWidthValue()));
                // The status shows only for items that are not shared.
                setStatusVisible(!photo.isShared());
            }
            setCheckVisible(false);
            setDragVisible(false);
            setInvisibleVisible(false);
        }
    }

    /**
     * Adapter and drag listener in one. It tracks the drag source and target positions, serves
     * items through an LRU cache and acts as touch listener for each cell's overlay.
     */
    private class GridAdapter extends BaseDragAdapter implements View.OnTouchListener, ItemListView.OnDragListener {
        /**
         * At most 10 loaded items are kept, keyed by data index.
         */
        private final int maxCacheSize = 10;
        private final int[] typeIds;
        private final int[] layoutIds;

        private final LayoutInflater inflater;
        private int count;
        /**
         * Items placed ahead of the children loaded from DataCache. The count includes them, and
         * getPhotoAt subtracts their number before loading a child.
         */
        private final ArrayList<MediaObject> leadingItems;

        private final LruCache<Integer, MediaObject> cache;

        public GridAdapter(final Context context, final int[] typeIds, final int[] layoutIds) {
            inflater = LayoutInflater.from(context);
            this.typeIds = typeIds;
            this.layoutIds = layoutIds;
            leadingItems = new ArrayList<>(0);
            cache = new LruCache<>(maxCacheSize);
            // -1 in both fields means no drag is in progress.
            dragFrom = -1;
            dragTo = -1;
        }

        /**
         * Maps a shown position to a data index while the dragged item is displayed at dragTo.
         * Dragging from 2 to 5: positions 2, 3 and 4 show data 3, 4 and 5, position 5 shows data
         * 2, and other positions are unchanged. Dragging from 5 to 2: position 2 shows data 5 and
         * positions 3 to 5 show data 2 to 4.
         */
        private int toDataPosition(int position) {
            if (dragFrom == -1 || dragFrom == dragTo) {
                return position;
            }
            if (dragFrom < dragTo) {
                if (dragFrom <= position && position < dragTo) {
                    return position + 1;
                }
                if (position == dragTo) {
                    return dragFrom;
                }
            } else {
                if (position == dragTo) {
                    return dragFrom;
                }
                if (dragTo < position && position <= dragFrom) {
                    return position - 1;
                }
            }
            return position;
        }

        // region OnTouchListener

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Turns the touch y into grid coordinates by adding the y offset of each view on the
            // way up. The climb stops at the grid's direct child, which is the cell to drag.
            // Returning false leaves the event unconsumed.
            float y = event.getY();
            do {
                y += view.getY();
                ViewParent parent = view.getParent();
                if (parent == DraggableGridPresenter.this.view) {
                    DraggableGridPresenter.this.view.startDrag(view, y);
                    return false;
                }
                view = (View) parent;
            } while (true);
        }

        // endregion OnTouchListener

        // region OnDragListener

        private int dragFrom;
        private int dragTo;

        /**
         * Stores the new target only when it differs from the reported position; dragFrom keeps
         * the value set by startDrag.
         */
        @Override
        public void onDrag(ItemListView itemListView, int position, int dragTo) {
            if (position != dragTo) {
                this.dragTo = dragTo;
            }
        }

        /**
         * Ends the drag and returns the items just before and after the drop position, or null if
         * the item did not move. An edge slot stays null: with 10 items dropped at 0 the result is
         * {null, item at 1}. Neighbors are read while the drag fields are still set, so
         * toDataPosition resolves them in dragged order; both fields reset to -1 afterwards.
         */
        public MediaObject[] getNeighbors() {
            MediaObject[] neighbors = null;
            if (dragFrom != dragTo) {
                if (dragTo > 0) {
                    neighbors = new MediaObject[] {
                            getPhotoAt(this.dragTo - 1),
                            null
                    };
                } else {
                    neighbors = new MediaObject[] {
                            null,
                            null
                    };
                }
                if (this.dragTo < getCount() - 1) {
                    neighbors[1] = getPhotoAt(this.dragTo + 1);
                }
            }
            dragFrom = -1;
            dragTo = -1;
            return neighbors;
        }

        // endregion OnDragListener

        // region Adapter

        private int indexOfType(int[] ids, int id) {
            // Linear search; returns -1 when the id is absent.
            for (int i = 0; i < ids.length; i += 1) {
                if (ids[i] == id) return i;
            }
            return -1;
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * Lookup order is leading items, then the LRU cache, then DataCache with the index shifted
         * past the leading items. A null result is not cached, so it is fetched again on every
         * call.
         */
        public MediaObject getPhotoAt(int position) {
            int index = toDataPosition(position);
            if (index < leadingItems.size()) {
                return leadingItems.get(index);
            }
            MediaObject photo = cache.get(index);
            if (photo != null) {
                return photo;
            }
            photo = loadChildPhoto(index - leadingItems.size());
            if (photo != null) {
                cache.put(index, photo);
            }
            return photo;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // With one layout no lookup is needed. Otherwise the photo's getFlags is matched
            // against typeIds, and a null photo or an unmatched value uses the last layout.
            if (layoutIds.length == 1) return 0;

            // getPhoto routes back through getPhotoAt, so the drag-adjusted and possibly cached
            // item is the one used.
            MediaObject photo = getPhoto(position);
            if (photo == null) {
                DebugLog.logInfo(this, "group == null");
            }
            int index = (photo == null) ? -1 : indexOfType(typeIds, photo.getFlags());
            if (index == -1) index = layoutIds.length - 1;
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The item is fetched before inflation; the holder built for a new view attaches
            // itself as its tag, and bindView reads it from there.
            MediaObject photo = getPhotoAt(position);

            if (convertView == null) {
                convertView = inflater.inflate(layoutIds[getItemViewType(position)], parent, false);
                new GridItemViewHolder(convertView, this);
            }

            bindView(position, convertView, photo);

            return convertView;
        }

        /**
         * Rebinds the holder only when the item changed, so thumbnails already set on a reused
         * cell survive refresh calls.
         */
        public void bindView(int position, View view, MediaObject photo) {
            try {
                GridItemViewHolder holder = (GridItemViewHolder) view.getTag();
                if (holder.photo == null || !holder.photo.equals(photo)) {
                    holder.bind(photo);
                }

                // Returning after bind leaves a null item's cell blank.
                if (photo == null) {
                    DebugLog.logInfo(this, "group == null");
                    return;
                }

                // Items that cannot be downloaded show one placeholder in the first slot, set only
                // while that slot is empty.
                if (!photo.canDownload()) {
                    if (!holder.hasImage(0)) {
                        Drawable drawable = ResourcesCompat.getDrawable(view.getResources(), photo.getPlaceholderResource(), null);
                        holder.setImage(0, drawable, ImageView.ScaleType.CENTER_INSIDE);
                    }
                } else {
                    // One slot per tag, limited by the number of image views. Each empty slot
                    // takes a cached thumbnail, or whatever the cache returns once a load has
                    // failed; otherwise it triggers a request.
                    for (int i = 0; i < photo.getTags().length && i < holder.images.length; i += 1) {
                        if (!holder.hasImage(i)) {
                            BitmapDrawable drawable = getCachedThumbnail(photo, i);
                            if (drawable != null || holder.skipLoad) {
                                holder.setImage(i, drawable, ImageView.ScaleType.CENTER_CROP);
                            } else {
                                requestThumbnailLoad(photo, i);
                            }
                        }
                    }
                }

                // Outside a drag the check mark follows the selection listener; during a drag only
                // the cell at dragTo shows the drag marker and overlay.
                if (dragFrom == -1) {
                    holder.setCheckVisible(isSelectedItem(position, photo));
                    holder.setDragVisible(false);
                } else {
                    holder.setCheckVisible(false);
                    holder.setDragVisible(position == dragTo);
                }
                holder.setInvisibleVisible(dragFrom != -1 && position == dragTo);
            } catch (Exception e) {
                // Any failure while binding, such as a tag that is not a holder, is printed and
                // ignored, leaving the cell partly bound.
                e.printStackTrace();
            }
        }

        /**
         * When four requests are already pending the slot stays empty until a later bind asks
         * again, such as the refresh run after a load ends.
         */
        private void requestThumbnailLoad(MediaObject photo, int imageIndex) {
            if (pendingLoads < 4) {
                RequestDispatcher.getInstance().getItemGroupImage(photo, imageIndex, DraggableGridPresenter.this);
                pendingLoads += 1;
            }
        }

        /**
         * Setting both to the same index keeps toDataPosition an identity until onDrag moves
         * dragTo.
         */
        public void startDrag(int index) {
            dragFrom = index;
            dragTo = index;
        }

        public void clearCache() {
            cache.evictAll();
        }

        /**
         * The count covers the leading items plus the given children; the cache is emptied because
         * its indices may no longer match.
         */
        public void setCount(int count) {
            this.count = leadingItems.size() + count;
            clearCache();
        }

        // endregion Adapter
    }

    private final GridAdapter adapter;
    private MediaObject photo;
    /**
     * When set, maps child positions to DataCache indices; when null, positions are used as they
     * are.
     */
    private ItemOrder indexMapper;
    /**
     * Requests in flight: raised in requestThumbnailLoad, lowered in the load callback and zeroed
     * by reset.
     */
    private int pendingLoads;

    /**
     * typeIds and layoutIds are parallel: an item whose flags equal typeIds[i] uses layoutIds[i].
     * The column count comes from the album_list_num_columns integer resource.
     */
    public DraggableGridPresenter(DraggableGridView displayer, int[] typeIds, int[] layoutIds) {
        super(displayer);
        adapter = new GridAdapter(displayer.getContext(), typeIds, layoutIds);
        displayer.setAdapter(adapter);
        displayer.setOnDragListener(adapter);
        displayer.setNumColumns(displayer.getContext().getResources().getInteger(R.integer.album_list_num_columns));
    }

    private BitmapDrawable getCachedThumbnail(MediaObject photo, int imageIndex) {
        return DataCache.getListBitmap(photo, imageIndex);
    }

    @Override
    public void setItemCount(int count) {
        adapter.setCount(count);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setPhoto(MediaObject photo) {
        this.photo = photo;
        // The child count is the height value only when isDeleted is true, otherwise 0.
        // loadChildPhoto reads the children of this item, so children become available only after
        // it is set.
        setItemCount((photo.isDeleted()) ? photo.getHeightValue() : 0);
    }

    private MediaObject loadChildPhoto(int position) {
        return DataCache.loadChildList(photo, (indexMapper == null) ? position : indexMapper.getIndex(position));
    }

    private boolean isSelectedItem(int position, MediaObject photo) {
        return selectionListener != null && selectionListener.isSelected(this, position, photo);
    }

    @Override
    public void startDragAt(int position) {
        adapter.startDrag(position);
    }

    /**
     * Rebinds each visible cell whose layout position is not -1. It passes the holder's own item
     * rather than a fresh lookup, so this mainly fills empty thumbnail slots and updates the check
     * and drag markers.
     */
    @Override
    public void refresh() {
        for (int i = 0; i < this.view.getChildCount(); i += 1) {
            View view = this.view.getItemViewAt(i);
            DraggableItemLayout.DraggableItemLayoutParams params = (DraggableItemLayout.DraggableItemLayoutParams) view.getLayoutParams();

            if (params.getPosition() == -1) continue;

            adapter.bindView(params.getPosition(), view, ((GridItemViewHolder) view.getTag()).photo);
        }
    }

    /**
     * Detaches the adapter and drag listener from the old grid before attaching them to the new
     * one, so only one grid drives the shared adapter.
     */
    public void replaceView(DraggableGridView newDisplayer) {
        if (view != null) {
            view.setAdapter(null);
            view.setOnDragListener((ItemListView.OnDragListener) null);
        }
        super.setView(newDisplayer);
        newDisplayer.setAdapter(adapter);
        newDisplayer.setOnDragListener(adapter);
        newDisplayer.setNumColumns(newDisplayer.getContext().getResources().getInteger(R.integer.album_list_num_columns));
    }

    @Override
    public void reset() {
        // Unregisters this presenter from RequestDispatcher and zeroes the pending count, so the
        // four-request limit starts fresh.
        RequestDispatcher.getInstance().removeListener(this);

        pendingLoads = 0;
    }

    @Override
    public void clearCache() {
        adapter.clearCache();
    }

    @Override
    public MediaObject[] getNeighbors() {
        return adapter.getNeighbors();
    }

    @Override
    public int getItemCount() {
        return adapter.getCount();
    }

    @Override
    public MediaObject getPhoto(int position) {
        return adapter.getPhotoAt(position);
    }

    /**
     * Expects a cell created by getView; any other view fails the cast.
     */
    @Override
    public MediaObject getPhotoForView(View view) {
        return ((GridItemViewHolder) view.getTag()).photo;
    }

    /**
     * Runs once per finished request: it lowers the pending count, updates the first visible cell
     * showing this item, then refreshes every visible cell, which may issue further requests for
     * empty slots.
     */
    @Override
    public void onGetItemGroupImageEnd(RequestDispatcher sender, MediaObject photo, int imageIndex, int errorCode, BitmapDrawable drawable) {
        pendingLoads -= 1;

        for (int i = 0; i < this.view.getChildCount(); i += 1) {
            View view = this.view.getItemViewAt(i);
            DraggableItemLayout.DraggableItemLayoutParams params = (DraggableItemLayout.DraggableItemLayoutParams) view.getLayoutParams();

            if (params.getPosition() == -1) continue;

            GridItemViewHolder holder = (GridItemViewHolder) view.getTag();
            if (holder.photo != null && holder.photo.equals(photo)) {
                // Error -7 or a missing drawable marks the holder so bindView stops asking for this
                // photo. Only the first visible row holding the photo is updated.
                if (errorCode == -7 || drawable == null) {
                    holder.skipLoad = true;
                } else {
                    holder.setImage(imageIndex, drawable, ImageView.ScaleType.CENTER_CROP);
                }
                break;
            }
        }
        refresh();
    }

    @Override
    public void notifyChanged() {
        adapter.notifyDataSetChanged();
    }
}
