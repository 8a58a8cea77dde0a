/*
 * Shows the child items of one media group as a draggable list of rows. The adapter inflates one
 * of several row layouts and keeps a holder in each row's tag. When it binds a row it fills in the
 * text, then shows either a placeholder drawable or per-tag bitmaps from DataCache; bitmaps that
 * are not cached are requested from RequestDispatcher, with a shared pendingLoads counter limiting
 * how many are in flight. While a drag is under way, positions are remapped so rows look as if the
 * dragged item already sits at its target, and takeNeighbors reports the items around the drop and
 * ends the drag. A finished load puts its bitmap into the matching visible row, or marks that row
 * as failed, and then every visible row is bound again.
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
import com.velviro.gadget.mypt.view.DraggableListView;
import com.velviro.gadget.mypt.view.ItemListView;
import com.velviro.gadget.mypt.view.WideDraggableItemLayout;

import java.util.ArrayList;
import java.util.List;

import api.nis.RequestDispatcher;
import adapter.BaseDragAdapter;
import app.model2.MediaObject;
import app.util2.DebugLog;
import app.util2.ItemOrder;

public class DraggableListPresenter extends PhotoListPresenter<DraggableListView>
        implements RequestDispatcher.ItemGroupImageListener {

    /**
     * Caches the views of one row and remembers which item the row shows, so rebinding does not
     * repeat findViewById. Any of the single views may be null when the layout lacks that id, and
     * each setter checks for that.
     */
    private static class DragItemHolder {

        private final ImageView[] imageViews;
        private final TextView nameView;
        private final TextView countView;
        private final TextView statusView;
        private final ImageView checkView;
        private final ImageView dragView;
        private final ImageView invisibleView;
        /**
         * Set when a bitmap request for this row's item failed, so later bindings stop asking for
         * it. It is cleared only when the row is bound to a different item.
         */
        public boolean loadFailed;
        public MediaObject photo;

        public DragItemHolder(View itemView, View.OnTouchListener onTouchListener) {
            imageViews = findImageViews(itemView);
            nameView = findNameView(itemView);
            countView = findCountView(itemView);
            statusView = findStatusView(itemView);
            checkView = findCheckView(itemView);
            dragView = findDragView(itemView);
            invisibleView = findInvisibleView(itemView, onTouchListener);
            itemView.setTag(this);
        }

        private void clearImages() {
            for (ImageView v : imageViews) {
                v.setImageDrawable(null);
            }
        }

        private ImageView findCheckView(View itemView) {
            return itemView.findViewById(R.id.check);
        }

        private TextView findCountView(View itemView) {
            return itemView.findViewById(R.id.count);
        }

        private ImageView findDragView(View itemView) {
            return itemView.findViewById(R.id.drag);
        }

        /**
         * Collects image views in the order of the resource array and stops at the first id the
         * layout does not contain. A layout holding only the first two ids therefore yields a
         * two-element array, whatever the array's length.
         */
        private ImageView[] findImageViews(View itemView) {
            final TypedArray ids = itemView.getResources().obtainTypedArray(R.array.image_view_ids);
            List<ImageView> results = new ArrayList<>(ids.length());
            for (int i = 0; i < ids.length(); i++) {
                View v = itemView.findViewById(ids.getResourceId(i, 0));
                if (v == null) {
                    break;
                }
                results.add((ImageView) v);
            }
            ids.recycle();
            return results.toArray(new ImageView[results.size()]);
        }

        /**
         * The overlay gets the adapter as its touch listener and this holder as its tag, so
         * touching it starts a drag from this row.
         */
        private ImageView findInvisibleView(View itemView, View.OnTouchListener onTouchListener) {
            ImageView v = itemView.findViewById(R.id.invisible);
            if (v != null) {
                v.setOnTouchListener(onTouchListener);
                v.setTag(this);
            }
            return v;
        }

        private TextView findNameView(View itemView) {
            return itemView.findViewById(R.id.name);
        }

        private TextView findStatusView(View itemView) {
            return itemView.findViewById(R.id.status);
        }

        private void setCountText(final String text) {
            if (countView != null) {
                countView.setText(text);
            }
        }

        private void setDragVisible(boolean visible) {
            if (dragView != null) {
                dragView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        private void setInvisibleVisible(boolean visible) {
            if (invisibleView != null) {
                invisibleView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Auto-resizing reads the photo field, so bind must assign photo before it calls this.
         */
        private void setNameText(final String text) {
            if (nameView != null) {
                nameView.setText(text);
                if (nameView instanceof AutoResizableTextView) {
                    ((AutoResizableTextView) nameView).setAutoResizeEnabled(
                            photo != null && !photo.canEdit());
                }
            }
        }

        private void setStatusVisible(boolean visible) {
            if (statusView != null) {
                statusView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Throws if index is not below the number of image views; callers go through needsLoad
         * first, or use index 0 for the placeholder.
         */
        public boolean hasImage(int index) {
            return imageViews[index].getDrawable() != null;
        }

        public void setCheckVisible(boolean visible) {
            if (checkView != null) {
                checkView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        public void setImage(int index, Drawable drawable, ImageView.ScaleType scaleType) {
            imageViews[index].setImageDrawable(drawable);
            imageViews[index].setScaleType(scaleType);
        }

        /**
         * Resets the row for a new item: it drops old images and the failure flag and hides the
         * check, drag handle and overlay. bindView shows them again afterwards as needed.
         */
        public void bind(MediaObject photo) {
            this.photo = photo;
            loadFailed = false;
            clearImages();
            if (photo == null) {
                setNameText(null);
                setCountText(null);
                setStatusVisible(false);
            } else {
                setNameText(photo.getMimeTypeValue());
                setCountText(String.valueOf(photo.getWidthValue()));
                setStatusVisible(!photo.isShared());
            }
            setCheckVisible(false);
            setDragVisible(false);
            setInvisibleVisible(false);
        }

        /**
         * Returns false for tag indexes beyond the layout's image views, so a layout with fewer
         * views than the item has tags just skips the extra tags.
         */
        public boolean needsLoad(int index) {
            return imageViews.length > index && !hasImage(index);
        }
    }

    /**
     * Adapter that also acts as the touch and drag listener. dragFrom and dragTo are -1 when no
     * drag is active; otherwise they hold the start position and the latest distinct target.
     */
    private class DragListAdapter extends BaseDragAdapter
            implements View.OnTouchListener, ItemListView.OnDragListener {

        private final int[] imageViewIds;
        private final int[] layoutIds;
        private final LayoutInflater inflater;
        private final ArrayList<MediaObject> fixedGroups;
        private int count;
        /**
         * Holds at most cacheSize (10) loaded items, keyed by resolved position. setCount clears
         * it because positions then refer to new data.
         */
        private final LruCache<Integer, MediaObject> groupCache;
        private int cacheSize = 10;
        private int dragFrom;
        private int dragTo;

        public DragListAdapter(Context context, int[] imageViewIds, int[] layoutIds) {
            inflater = LayoutInflater.from(context);
            this.imageViewIds = imageViewIds;
            this.layoutIds = layoutIds;
            fixedGroups = new ArrayList<>(0);
            groupCache = new LruCache<>(cacheSize);
            dragFrom = -1;
            dragTo = -1;
        }

        /**
         * Linear search that returns -1 when the value is absent; getItemViewType turns that into
         * the fallback layout.
         */
        private int indexOfType(int[] array, int value) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == value) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // With a single layout, every row is type 0 and no item is fetched.
            if (layoutIds.length == 1) {
                return 0;
            }
            MediaObject group = getPhoto(position);
            if (group == null) {
                DebugLog.logInfo(this, "group == null");
            }
            int type = (group == null)
                    ? -1 : indexOfType(imageViewIds, group.getPlaceholderResource());
            // An item whose placeholder resource is not listed, or a null item, uses the last
            // layout. Example: with imageViewIds {a, b} and three layouts, placeholder b gives
            // type 1, and an unlisted one gives type 2.
            return (type == -1) ? (layoutIds.length - 1) : type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaObject group = getGroup(position);
            if (convertView == null) {
                // A row is inflated only when no recycled view is offered. The holder is created
                // right after, so every row passed to bindView carries one in its tag.
                convertView = inflater.inflate(layoutIds[getItemViewType(position)], parent, false);
                // The constructor stores the holder in the view's tag, so the reference is not
                // lost even though the result is not kept.
                new DragItemHolder(convertView, this);
            }
            bindView(position, convertView, group);
            return convertView;
        }

        public void bindView(int position, View convertView, MediaObject group) {
            DragItemHolder holder = (DragItemHolder) convertView.getTag();
            // The row is rebound only when it shows a different item. Repeated bindings of the
            // same item, as refresh does, keep loaded images and the loadFailed flag.
            if (holder.photo == null || !holder.photo.equals(group)) {
                holder.bind(group);
            }
            // A null item leaves the row cleared by bind, with no images and no check.
            if (group == null) {
                DebugLog.logInfo(this, "group == null");
                return;
            }
            // load images if uncashed
            if (!group.canDownload()) {
                // The placeholder is set only while slot 0 is empty, so later refreshes do not
                // reload the resource.
                if (!holder.hasImage(0)) {
                    Drawable unknown = ResourcesCompat.getDrawable(convertView.getResources(),
                            group.getPlaceholderResource(), null);
                    holder.setImage(0, unknown, ImageView.ScaleType.CENTER_INSIDE);
                }
            } else {
                for (int i = 0; i < group.getTags().length; i++) {
                    if (holder.needsLoad(i)) {
                        final BitmapDrawable drawable = getCachedImage(group, i);
                        // A cache miss starts a request unless an earlier one failed. After a
                        // failure the miss instead stores a null drawable, and the slot stays
                        // empty without being requested again.
                        if (drawable == null && !holder.loadFailed) {
                            requestLoad(group, i);
                        } else {
                            holder.setImage(i, drawable, ImageView.ScaleType.CENTER_CROP);
                        }
                    }
                }
            }
            boolean invisibleVisible = false;
            // With no drag, the check mark follows the selection listener. During a drag, checks
            // are hidden and only the row at dragTo shows the drag handle and overlay.
            if (dragFrom == -1) {
                holder.setCheckVisible(isItemSelected(position, group));
                holder.setDragVisible(false);
            } else {
                holder.setCheckVisible(false);
                holder.setDragVisible(position == dragTo);
                invisibleVisible = position == dragTo;
            }
            holder.setInvisibleVisible(invisibleVisible);
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            // Climbs from the touched view to the list's direct child, adding each view's Y so the
            // offset ends in list coordinates. Example: a touch at 12 in an icon at y 30, inside a
            // row at y 200, gives 12 + 30 + 200 = 242, and v ends as the row.
            float offset = event.getY();
            while (true) {
                offset += v.getY();
                final ViewParent parent = v.getParent();
                if (parent == view) {
                    break;
                }
                v = (View) parent;
            }
            ((DraggableListView) view).startDrag(v, offset);
            // Returning false leaves the touch to the touched view as well.
            return false; // let the view receive the event
        }

        @Override
        public void onDrag(ItemListView parent, int fromPosition, int toPosition) {
            // A report with equal positions is ignored, so dragTo keeps the last distinct target.
            if (fromPosition != toPosition) {
                dragTo = toPosition;
            }
        }

        /**
         * The count is the fixed groups plus the children reported by the caller.
         */
        public void setCount(int count) {
            this.count = fixedGroups.size() + count;
            clearGroupCache();
        }

        /**
         * The position is remapped first, so during a drag every lookup returns the item that
         * appears there.
         */
        public MediaObject getGroup(int position) {
            position = resolvePosition(position);
            if (position < fixedGroups.size()) {
                return fixedGroups.get(position);
            }
            // Only positions past the fixed groups are cached. A null result from photoAt is not
            // stored, so it is looked up again next time.
            MediaObject group = groupCache.get(position);
            if (group != null) {
                return group;
            }
            // Fixed groups come first in the list, so the child index is shifted down by their
            // number.
            group = photoAt(position - fixedGroups.size());
            if (group != null) {
                groupCache.put(position, group);
            }
            return group;
        }

        public void clearGroupCache() {
            groupCache.evictAll();
        }

        /**
         * Must be called while the drag state is still set: getGroup then returns the remapped
         * items beside the drop. At the list's ends the missing neighbor is null. Example: with 10
         * rows and dragTo 0 it returns {null, item at 1}. When the item did not move, the result
         * is null.
         */
        public MediaObject[] takeNeighbors() {
            MediaObject[] neighbors = null;
            if (dragFrom != dragTo) {
                neighbors = new MediaObject[]{
                        (dragTo > 0) ? getGroup(dragTo - 1) : null,
                        (dragTo < getCount() - 1) ? getGroup(dragTo + 1) : null
                };
            }
            // Ends the drag, so resolvePosition becomes the identity again.
            dragFrom = -1;
            dragTo = -1;
            return neighbors;
        }

        /**
         * Maps a displayed position to the underlying one as if the dragged item were already
         * moved. Example with dragFrom 2 and dragTo 5: positions 2, 3, 4 read 3, 4, 5 and position
         * 5 reads 2. With dragFrom 5 and dragTo 2: position 2 reads 5 and positions 3, 4, 5 read
         * 2, 3, 4.
         */
        private int resolvePosition(int position) {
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

        /**
         * Both ends start at the same position, so nothing is remapped until onDrag reports a
         * different target.
         */
        public void startDrag(int position) {
            dragFrom = position;
            dragTo = position;
        }
    }

    private MediaObject photoGroup;
    private final DragListAdapter adapter;
    /**
     * Counts image requests issued and not yet answered. requestLoad sends nothing once it reaches
     * 4, and reset sets it back to 0.
     */
    private int pendingLoads;
    private ItemOrder positionMapper;

    /**
     * The adapter serves both as the list's data source and as its drag listener.
     */
    public DraggableListPresenter(DraggableListView listView, int[] imageViewIds, int[] layoutIds) {
        super(listView);
        adapter = new DragListAdapter(listView.getContext(), imageViewIds, layoutIds);
        listView.setAdapter(adapter);
        listView.setOnDragListener(adapter);
    }

    /**
     * Maps the list index through positionMapper when one is set, then loads that child of
     * photoGroup. setPhoto must therefore come first.
     */
    private MediaObject photoAt(int position) {
        if (positionMapper != null) {
            position = positionMapper.getIndex(position);
        }
        return DataCache.loadChildList(photoGroup, position);
    }

    private BitmapDrawable getCachedImage(MediaObject group, int index) {
        return DataCache.getListBitmap(group, index);
    }

    private boolean isItemSelected(int position, MediaObject group) {
        return selectionListener != null && selectionListener.isSelected(this, position, group);
    }

    /**
     * Requests beyond the limit are dropped, not queued. The row keeps its empty slot and asks
     * again on a later binding, such as the refresh after a load ends.
     */
    private void requestLoad(MediaObject group, int position) {
        if (pendingLoads < 4) {
            RequestDispatcher.getInstance().getItemGroupImage(group, position, this);
            pendingLoads++;
        }
    }

    @Override
    public void setPhoto(MediaObject photo) {
        photoGroup = photo;
        // The row count is the group's height value only when isDeleted() is true; otherwise the
        // list is empty.
        setItemCount(photo.isDeleted() ? photo.getHeightValue() : 0);
    }

    @Override
    public void startDragAt(int position) {
        adapter.startDrag(position);
    }

    @Override
    public void refresh() {
        // only visible children will be iterated
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getConvertViewAt(i);
            WideDraggableItemLayout.WideDraggableItemLayoutParams params
                    = (WideDraggableItemLayout.WideDraggableItemLayoutParams) child.getLayoutParams();
            // Rows whose layout params hold position -1 are skipped. Others are rebound with the
            // item they already show, which updates check, drag and image state without a data-set
            // change.
            if (params.getPosition() != -1) {
                adapter.bindView(params.getPosition(), child, ((DragItemHolder) child.getTag()).photo);
            }
        }
    }

    @Override
    public void reset() {
        // Unregistering and zeroing the counter together keep answers that will never arrive from
        // blocking later requests.
        RequestDispatcher.getInstance().removeListener(this);
        pendingLoads = 0;
    }

    @Override
    public void clearCache() {
        adapter.clearGroupCache();
    }

    @Override
    public MediaObject[] getNeighbors() {
        return adapter.takeNeighbors();
    }

    @Override
    public int getItemCount() {
        return adapter.getCount();
    }

    @Override
    public MediaObject getPhoto(int position) {
        return adapter.getGroup(position);
    }

    /**
     * Returns the item last bound to the row, not one recomputed from its position.
     */
    @Override
    public MediaObject getPhotoForView(View convertView) {
        return ((DragItemHolder) convertView.getTag()).photo;
    }

    @Override
    public void onGetItemGroupImageEnd(RequestDispatcher dispatcher, MediaObject group,
                              int index, int errorStatus, BitmapDrawable drawable) {
        // Frees a request slot before the rows are scanned, so the refresh below may issue new
        // requests.
        pendingLoads--;
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getConvertViewAt(i);
            WideDraggableItemLayout.WideDraggableItemLayoutParams params
                    = (WideDraggableItemLayout.WideDraggableItemLayoutParams) child.getLayoutParams();
            if (params.getPosition() != -1) {
                DragItemHolder holder = (DragItemHolder) child.getTag();
                if (holder.photo != null && holder.photo.equals(group)) {
                    // An error status of -7 or a null drawable marks the row as failed, which
                    // stops further requests for it until it shows another item.
                    if (errorStatus == -7 || drawable == null) {
                        holder.loadFailed = true;
                    } else {
                        holder.setImage(index, drawable, ImageView.ScaleType.CENTER_CROP);
                    }
                    // Only the first visible row showing this item is updated.
                    break;
                }
            }
        }
        // Rebinding all visible rows lets them fetch other missing bitmaps with the freed slot.
        refresh();
    }

    @Override
    public void notifyChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setItemCount(int count) {
        // The data-set change makes the list query the new count and rebuild its rows.
        adapter.setCount(count);
        adapter.notifyDataSetChanged();
    }
}
