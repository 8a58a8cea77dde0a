/*
 * Presents a list item's children as rows in a draggable list view and loads each row's thumbnails
 * on demand. The inner adapter resolves a displayed position to an item in stages: a drag-position
 * remap, a small in-memory list, a ten-entry LRU cache, and finally the parent library or the
 * shared data cache. Each row view keeps an ItemHolder in its tag, which bindView fills.
 * Asynchronous thumbnail loads write back into whichever visible holder is still bound to the same
 * item. A drag starts with startDragAt, follows the onDrag updates, and ends when getNeighbors
 * reads and resets the drag state.
 */
package app.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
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

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;
import album.model.AlbumList;
import album.model.AlbumRackList;
import album.model.LibraryList;
import album.model.ListItem;
import adapter.BaseDragAdapter;
import app.model.ApiResult;
import app.nis.request.ApiTask;
import app.nis.request.ImageLoadTask;
import app.util2.DebugLog;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.dto.nis.ThumbUrl;
import com.velviro.gadget.mypt.view.AutoResizableTextView;
import com.velviro.gadget.mypt.view.DraggableListView;
import com.velviro.gadget.mypt.view.ItemListView;
import com.velviro.gadget.mypt.view.WideDraggableItemLayout;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailDraggableList extends AlbumListPresenter<DraggableListView> {

    /**
     * Serves rows to the list view, tracks the drag in progress and starts drags from the row's
     * invisible marker.
     */
    private class DraggableAdapter extends BaseDragAdapter implements View.OnTouchListener, ItemListView.OnDragListener {

        /**
         * Keyed by the remapped data position, so it must be emptied whenever the count or the
         * parent changes, which setCount does.
         */
        private final LruCache<Integer, ListItem> cache;
        private final int cacheSize = 10;
        /**
         * The sum of the local items and the item count supplied through setCount.
         */
        private int count;
        /**
         * Both are -1 when no drag is active; startDrag sets them equal and only onDrag moves
         * dragTo.
         */
        private int dragFrom;
        private int dragTo;
        private final ArrayList<ListItem> items;
        private final LayoutInflater inflater;

        public DraggableAdapter(final Context context) {
            super();
            inflater = LayoutInflater.from(context);
            items = new ArrayList<ListItem>(0);
            cache = new LruCache<Integer, ListItem>(cacheSize);
            dragFrom = -1;
            dragTo = -1;
        }

        // Maps a displayed position to the data position while an item is being dragged.
        private int adjustPosition(int position) {
            // With no drag, or a drag that has not moved yet, positions are left as they are.
            if ((dragFrom == -1) || (dragFrom == dragTo)) {
                return position;
            }
            // Dragging down, e.g. from 2 to 5: displayed 2, 3 and 4 show data 3, 4 and 5 because
            // those rows shift up, and displayed 5 shows the dragged item from 2.
            if (dragFrom < dragTo) {
                if ((dragFrom <= position) && (position < dragTo)) {
                    return position + 1;
                }
                return (position == dragTo) ? dragFrom : position;
            } else if (position != dragTo) {
                return (dragTo < position) && (position <= dragFrom) ? position - 1
                        : position;
            } else {
                return dragFrom;
            }
        }

        /**
         * Linear search of itemKinds; the index serves both as the view type and as the index into
         * layoutIds, and is -1 when the kind is absent.
         */
        private int indexOfItemView(final AlbumList.ViewType type) {
            for (int index = 0; index < itemKinds.length; ++index) {
                if (itemKinds[index] == type) {
                    return index;
                }
            }
            return -1;
        }

        @Override
        public void onDrag(final ItemListView view, final int from, final int to) {
            // A report whose ends are equal is ignored, so dragTo keeps the last real target.
            if (from != to) {
                dragTo = to;
            }
        }

        public void clearCache() {
            cache.evictAll();
        }

        /**
         * Returns the items above and below the drop slot, or null when nothing moved, and always
         * ends the drag. The neighbours are read before the reset, so getItemAt still applies the
         * remap and sees the new order. An end slot gives null on that side; for example, dropping
         * at 0 gives {null, item at 1}.
         */
        public ListItem[] consumeDragState() {
            ListItem[] result = null;
            if (dragFrom != dragTo) {
                result = new ListItem[] {
                    (dragTo > 0) ? getItemAt(dragTo - 1) : null,
                    (dragTo < getCount() - 1) ? getItemAt(dragTo + 1) : null };
            }
            dragFrom = -1;
            dragTo = -1;
            return result;
        }

        /**
         * The remapped position first indexes the local items list, then the LRU cache, then
         * findItem with the offset past that list. Only non-null results are cached, so a miss is
         * looked up again on the next call.
         */
        public ListItem getItemAt(final int originalPosition) {
            int position = adjustPosition(originalPosition);
            if (position < items.size()) {
                return items.get(position);
            }

            ListItem item = cache.get(position);
            if (item != null) {
                return item;
            }

            item = findItem(position - items.size());
            if (item != null) {
                cache.put(position, item);
            }
            return item;
        }

        /**
         * Starts a drag with no movement yet, so adjustPosition leaves positions unchanged until
         * onDrag reports a new target.
         */
        public void startDrag(final int position) {
            dragFrom = position;
            dragTo = position;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public long getItemId(final int position) {
            return 0L;
        }

        @Override
        public int getItemViewType(final int position) {
            // With one layout, every row shares view type 0. Otherwise the type is the item's kind
            // index, and the last layout is the fallback for a null item or an unknown kind.
            if (layoutIds.length == 1) {
                return 0;
            } else {
                final ListItem item = ThumbnailDraggableList.this.getItem(position);
                if (item == null) {
                    DebugLog.logInfo(this, "library == null");
                }
                int index = (item == null) ? -1 : indexOfItemView(item.getType());
                return index != -1 ? index : (layoutIds.length - 1);
            }
        }

        @Override
        public View getView(final int position, View view, final ViewGroup group) {
            final ListItem item = getItemAt(position);
            // Only freshly inflated rows get a holder; the holder stores itself in the view's tag,
            // and recycled views keep theirs.
            if (view == null) {
                view = inflater.inflate(layoutIds[getItemViewType(position)], group, false);
                new ItemHolder(view, this);
            }
            bindView(position, view, item);
            return view;
        }

        /**
         * The holder is rebound only when the item differs by equals, which clears its thumbnails
         * and loadFailed. The same item keeps its images, so repeated refreshes do not reload
         * them.
         */
        public void bindView(final int position, final View view, final ListItem item) {
            final ItemHolder holder = (ItemHolder) view.getTag();

            if ((holder.item == null) || !(holder.item.equals(item))) {
                holder.bind(item);
            }
            // A null item leaves the row blank after the rebind above.
            if (item == null) {
                DebugLog.logInfo(this, "library == null");
                return;
            }

            // An item without thumbnail URLs gets a placeholder drawable in the first slot, scaled
            // to fit, unless that slot already holds an image.
            if (!item.hasThumbUrl()) {
                if (!holder.hasThumb(0)) {
                    holder.setThumb(0,
                                    ResourcesCompat.getDrawable(view.getResources(),
                                                      item.getPlaceholderColor(), null),
                                    ImageView.ScaleType.CENTER_INSIDE);
                }
            } else {
                for (int i = 0; i < item.getThumbUrls().size(); ++i) {
                    List<ThumbUrl> thumbUrls = item.getThumbUrls();
                    // A slot is filled only if this row has a view for it, that view is still
                    // empty, and its URL entry reports a thumbnail. A cached bitmap is used
                    // directly; otherwise a load is requested unless one has already failed for
                    // this binding.
                    if (holder.canLoad(i)
                            && ((thumbUrls == null) || thumbUrls.get(i).existThumbUrl())) {
                        final BitmapDrawable thumbnailDrawable = getCachedThumbnail(item, i);
                        if ((thumbnailDrawable == null) && !holder.loadFailed) {
                            requestThumbnail(item, i);
                        } else {
                            holder.setThumb(i, thumbnailDrawable,
                                            ImageView.ScaleType.CENTER_CROP);
                        }
                    }
                }
            }

            // During a drag, selection checks are hidden, and only the row at dragTo shows the
            // drag and invisible markers; otherwise the check follows the presenter's selection.
            boolean invisibleVisible = false;
            if (dragFrom == -1) {
                holder.setCheckVisible(isSelected(position, item));
                holder.setDragVisible(false);
            } else {
                holder.setCheckVisible(false);
                holder.setDragVisible(position == dragTo);
                if (position == dragTo) {
                    invisibleVisible = true;
                }
            }
            holder.setInvisibleVisible(invisibleVisible);
        }

        /**
         * Converts the touch y into the list view's coordinates by adding each ancestor's y offset
         * up to the list, then starts the list's drag from that point. It returns false, so the
         * event is not consumed.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, final MotionEvent event) {
            float y = event.getY();
            for(;;) {
                y += view.getY();
                final ViewParent viewParent = view.getParent();
                if (viewParent == ThumbnailDraggableList.this.view) {
                    ((DraggableListView) ThumbnailDraggableList.this.view).startDrag(view, y);
                    return false;
                }
                view = (View) viewParent;
            }
        }

        /**
         * The local items plus numItems from the parent. Cached positions are dropped because they
         * may now map to other items.
         */
        public void setCount(final int numItems) {
            count = items.size() + numItems;
            clearCache();
        }
    }

    /**
     * Per-row view lookups kept in the row's tag. Each optional view may be missing from a layout,
     * so the setters check for null.
     */
    private static class ItemHolder {

        /**
         * The item last passed to bind; a finished thumbnail load compares against it by identity.
         */
        public ListItem item;
        /**
         * Set when a load for the bound item fails, which stops bindView from requesting again
         * until the next bind.
         */
        public boolean loadFailed;
        private final TextView nameView;
        private final TextView countView;
        private final ImageView[] thumbViews;
        private final ImageView checkView;
        private final ImageView dragView;
        private final ImageView invisibleView;

        public ItemHolder(final View view, final View.OnTouchListener listener) {
            thumbViews = findThumbViews(view);
            nameView = findNameView(view);
            countView = findCountView(view);
            checkView = findCheckView(view);
            dragView = findDragView(view);
            invisibleView = findInvisibleView(view, listener);
            view.setTag(this);
        }

        private void clearThumbs() {
            for (final ImageView thumbView : thumbViews) {
                thumbView.setImageDrawable(null);
            }
        }

        private ImageView findCheckView(final View view) {
            return view.findViewById(R.id.check);
        }

        private TextView findCountView(final View view) {
            return view.findViewById(R.id.count);
        }

        private ImageView findDragView(final View view) {
            return view.findViewById(R.id.drag);
        }

        /**
         * Looks up thumbnail views in the order of the image_view_ids array and stops at the first
         * id missing from this layout, so the result holds only the leading run of found views.
         * The typed array is recycled after use.
         */
        private ImageView[] findThumbViews(final View view) {
            final TypedArray ids = view.getResources().obtainTypedArray(R.array.image_view_ids);
            final ArrayList<ImageView> imageViewList = new ArrayList<ImageView>(ids.length());
            for (int i = 0; i < ids.length(); ++i) {
                ImageView thumbView = view.findViewById(ids.getResourceId(i, 0));
                if (thumbView == null) break;
                imageViewList.add(thumbView);
            }
            ids.recycle();
            return imageViewList.toArray(new ImageView[imageViewList.size()]);
        }

        /**
         * The invisible marker carries the adapter's touch listener, which starts a drag, and gets
         * the holder as its tag, like the row itself.
         */
        private ImageView findInvisibleView(final View view, final View.OnTouchListener listener) {
            final ImageView imageView = view.findViewById(R.id.invisible);
            if (null != imageView) {
                imageView.setOnTouchListener(listener);
                imageView.setTag(this);
            }
            return imageView;
        }

        private TextView findNameView(final View view) {
            return view.findViewById(R.id.name);
        }

        private void setCountText(final String text) {
            if (countView != null) {
                countView.setText(text);
            }
        }

        private void setDragVisible(final boolean visible) {
            if (dragView != null) {
                dragView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        private void setInvisibleVisible(final boolean visible) {
            if (invisibleView != null) {
                invisibleView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * When the name view is an AutoResizableTextView, auto-resizing is switched on again each
         * time the text is set.
         */
        private void setNameText(final String text) {
            if (nameView != null) {
                nameView.setText(text);
                if (nameView instanceof AutoResizableTextView) {
                    ((AutoResizableTextView) nameView).setAutoResizeEnabled(true);
                }
            }
        }

        /**
         * Throws for an index past thumbViews; canLoad checks the length first.
         */
        public boolean hasThumb(final int index) {
            return thumbViews[index].getDrawable() != null;
        }

        /**
         * INVISIBLE keeps the check's space in the layout, unlike the GONE used for the drag and
         * invisible markers.
         */
        public void setCheckVisible(final boolean visible) {
            if (checkView != null) {
                checkView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        public void setThumb(final int index, final Drawable drawable, final ImageView.ScaleType scaleType) {
            thumbViews[index].setImageDrawable(drawable);
            thumbViews[index].setScaleType(scaleType);
        }

        /**
         * Resets the holder for a new item, or for null, clearing the images, the text and all
         * markers.
         */
        public void bind(final ListItem item) {
            this.item = item;
            loadFailed = false;
            clearThumbs();
            setNameText((item == null) ? null : item.getDisplayName());
            setCountText((item == null) ? null : String.valueOf(item.getCount()));
            setCheckVisible(false);
            setDragVisible(false);
            setInvisibleVisible(false);
        }

        public boolean canLoad(final int index) {
            return ((thumbViews.length > index) && !hasThumb(index));
        }
    }

    private final DraggableAdapter adapter;
    private ListItem library;
    /**
     * Number of thumbnail loads in flight; at most four are started at once.
     */
    private int pendingLoads;

    public ThumbnailDraggableList(final DraggableListView view) {
        super(view);
        adapter = new DraggableAdapter(view.getContext());
        view.setAdapter(adapter);
        view.setOnDragListener(adapter);
    }

    private BitmapDrawable getCachedThumbnail(final ListItem item, final int index) {
        return DataCache.getGroupBitmap(item, index);
    }

    private void requestThumbnail(final ListItem item, final int index) {
        // Requests beyond four are dropped, not queued; the slot stays empty and a later bindView
        // retries it.
        if (pendingLoads < 4) {
            final ImageLoadTask task = new ImageLoadTask(item, index);
            task.setCallback(new ImageLoadTask.BitmapListener() {

                @Override
                public void onResult(final ApiResult.ResultCode result, final Bitmap bitmap) {
                    // Each result frees a slot, whatever its outcome.
                    --pendingLoads;

                    // Searches the visible rows for a holder still bound to this same item
                    // instance, so a row recycled to another item in the meantime is skipped.
                    for (int position = 0; position < view.getChildCount(); ++position) {
                        final View child = view.getConvertViewAt(position);
                        final WideDraggableItemLayout.WideDraggableItemLayoutParams layoutParams =
                            (WideDraggableItemLayout.WideDraggableItemLayoutParams) child.getLayoutParams();

                        if (layoutParams.getPosition() != -1) {
                            final ItemHolder holder = (ItemHolder) child.getTag();

                            if ((holder.item != null) && (holder.item == item)) {
                                switch (result) {
                                // On success the bitmap is shown, stored in the shared cache for
                                // later binds, and the rows are rebound; the method returns there.
                                case SUCCESS:
                                    if (bitmap != null) {
                                        final BitmapDrawable thumb = new BitmapDrawable(
                                                MyptApplication.getContext().getResources(), bitmap);
                                        holder.setThumb(index, thumb, ImageView.ScaleType.CENTER_CROP);
                                        DataCache.cacheGroupBitmap(item, index, thumb);
                                        refresh();
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                                }
                                // A failure, or a success without a bitmap, marks the holder so
                                // the refresh below does not request this thumbnail again.
                                holder.loadFailed = true;
                                break;
                            }
                        }
                    }

                    // Also runs when no row still holds the item, and lets other rows request
                    // their empty slots now that a load slot is free.
                    refresh();
                }

                @Override
                public void onResult(final ApiResult.ResultCode result, final String content,
                                     final NisAPIResponse response) {
                }
            });
            ImageLoadTask.enqueue(task);
            ++pendingLoads;
        }
    }

    // Looks the item up in the loaded list first, then in the data cache.
    private ListItem findItem(final int position) {
        // A LibraryList or AlbumRackList parent answers first. A null result, or any other parent
        // type including null, falls back to the data cache's adjacent-library lookup with the
        // same position.
        if (library instanceof LibraryList) {
            final ListItem item = ((LibraryList) library).getItemAt(position);
            if (item != null) {
                return item;
            }
        } else if (library instanceof AlbumRackList) {
            final AlbumList album = ((AlbumRackList) library).getAlbum(position);
            if (album != null) {
                return album;
            }
        }
        return DataCache.getCacheStore().getAdjacentLibrary(library, position);
    }

    private boolean isSelected(final int position, final ListItem item) {
        // False when no presenter is attached.
        return (presenter != null) && presenter.isSelected(this, position, item);
    }

    @Override
    public void clear() {
        // Cancels all API and image tasks and resets the in-flight count so new thumbnail loads
        // can start.
        ApiTask.cancelAll();
        ImageLoadTask.cancelAll();
        pendingLoads = 0;
    }

    @Override
    public void clearCache() {
        adapter.clearCache();
    }

    @Override
    public ListItem[] getNeighbors() {
        // Gives the drop neighbours only once; a second call after the reset returns null.
        return adapter.consumeDragState();
    }

    @Override
    public int getItemCount() {
        return adapter.getCount();
    }

    @Override
    public ListItem getItemForView(final View view) {
        return ((ItemHolder) view.getTag()).item;
    }

    @Override
    public void notifyChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setItemCount(final int count) {
        // Updates the base count, then the adapter's count and cache, and notifies the list.
        super.setItemCount(count);
        adapter.setCount(count);
        adapter.notifyDataSetChanged();
        notifyChanged();
    }

    @Override
    public void setParentLibrary(final ListItem item) {
        // The parent must be set before the count, so items fetched after the cache is cleared
        // come from the new parent; item must not be null.
        library = item;
        setItemCount(item.getCount());
    }

    @Override
    public void startDragAt(final int position) {
        adapter.startDrag(position);
    }

    @Override
    public void refresh() {
        // Rebinds each visible row that has a position, using the item its holder already holds
        // rather than a fresh lookup.
        for (int i = 0; i < view.getChildCount(); ++i) {
            final View child = view.getConvertViewAt(i);
            final WideDraggableItemLayout.WideDraggableItemLayoutParams layoutParams =
                (WideDraggableItemLayout.WideDraggableItemLayoutParams) child.getLayoutParams();

            if (layoutParams.getPosition() != -1) {
                adapter.bindView(layoutParams.getPosition(), child,
                                 ((ItemHolder) child.getTag()).item);
            }
        }
    }

    /**
     * The position is in displayed order and is remapped during a drag.
     */
    public ListItem getItem(int position) {
        return adapter.getItemAt(position);
    }
}
