/*
 * Shows the children of one parent list item as a grid of tiles in a DraggableGridView, with each
 * tile's thumbnails loaded in the background and drag-to-reorder. GridAdapter turns a grid
 * position into an item: it shifts the position for any drag in progress, then looks the item up
 * in items, then in a small position-keyed LRU, and only then asks resolveLibrary. bindView fills
 * a ViewHolder from that item and takes thumbnails from DataCache or starts an ImageLoadTask, at
 * most four at a time. Each load callback writes into the visible tile that still shows the same
 * item, then calls refresh, which binds every visible tile again. A drag runs through startDragAt,
 * then onDrag moving dragTo, then getNeighbors, which reads the neighbours of the drop slot and
 * ends the drag.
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
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.view.AutoResizableTextView;
import com.velviro.gadget.mypt.view.DraggableGridView;
import com.velviro.gadget.mypt.view.DraggableItemLayout;
import com.velviro.gadget.mypt.view.ItemListView;

import album.model.AlbumList;
import album.model.AlbumRackList;
import album.model.LibraryList;
import album.model.ListItem;

import adapter.BaseDragAdapter;
import app.model.ApiResult;
import app.nis.request.ApiTask;
import app.nis.request.ImageLoadTask;
import app.util2.DebugLog;

import java.util.ArrayList;

/**
 * アルバムの親ライブラリのサムネイル一覧表示を制御するコンポーネントです。
 */
public class AlbumGridPresenter extends AlbumListPresenter<DraggableGridView> {

    /**
     * Parent item whose children fill the grid; replaced by setParentLibrary.
     */
    private ListItem library;
    /**
     * One adapter lives as long as the presenter, so attachView can move it to a new grid without
     * losing its drag state or cache.
     */
    private final GridAdapter adapter;
    /**
     * Counts image loads sent but not yet answered. Each callback lowers it and clear sets it back
     * to zero.
     */
    private int pendingLoads;

    public AlbumGridPresenter(DraggableGridView view) {
        super(view);

        adapter = new GridAdapter(view.getContext());
        view.setAdapter(adapter);
        view.setOnDragListener(adapter);
        view.setNumColumns(view.getContext().getResources().getInteger(R.integer.album_list_num_columns));
    }

    private BitmapDrawable getCachedThumbnail(ListItem library, int thumbIndex) {
        // キャッシュからサムネイルを取得（キャッシュになければnull）
        return DataCache.getGroupBitmap(library, thumbIndex);
    }

    /**
     * A request turned away by the limit is not queued. The thumb stays empty, so a later
     * bindView, usually from the refresh after another load ends, asks again.
     */
    private void requestThumbnail(final ListItem library, final int thumbIndex) {
        // 同時に行う読み込みは4件まで
        if (pendingLoads < 4) {
            ImageLoadTask task = new ImageLoadTask(library, thumbIndex);
            task.setCallback(new ImageLoadTask.BitmapListener() {
                @Override
                public void onResult(ApiResult.ResultCode resultCode, Bitmap bitmap) {
                    // This frees a slot before anything else runs, so the refresh below can start
                    // another waiting thumbnail.
                    --pendingLoads;

                    // 同じライブラリを表示中のViewにサムネイルを設定
                    for (int i = 0; i < view.getChildCount(); i++) {
                        View convertView = view.getItemViewAt(i);
                        // Tiles whose position is -1 are skipped, both here and in refresh, and
                        // are never rebound.
                        if (((DraggableItemLayout.DraggableItemLayoutParams)
                                convertView.getLayoutParams()).getPosition() != -1) {
                            ViewHolder holder = (ViewHolder) convertView.getTag();
                            // Matching uses object identity, and only the first visible tile
                            // showing this item is updated. The break and return stop the loop
                            // there.
                            if (holder.library != null && holder.library == library) {
                                switch (resultCode) {
                                    case SUCCESS:
                                        if (bitmap != null) {
                                            // サムネイル表示
                                            BitmapDrawable drawable = new BitmapDrawable(MyptApplication.getContext().getResources(), bitmap);
                                            holder.setThumb(thumbIndex, drawable, ImageView.ScaleType.CENTER_CROP);
                                            // キャッシュに保存
                                            DataCache.cacheGroupBitmap(library, thumbIndex, drawable);
                                            // It refreshes and returns here, so a tile that loaded
                                            // fine is never marked as failed.
                                            refresh();
                                            return;
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // 取得失敗（再取得を行わないようマーク）
                                holder.loadFailed = true;
                                // loadFailed covers the whole holder, not one thumb index. After
                                // one failure, bindView puts a null drawable in every missing slot
                                // and starts no request for this tile until bind resets the flag.
                                break;
                            }
                        }
                    }

                    // This also runs when no visible tile shows the item any more, so slots left
                    // empty by the limit still get another try.
                    refresh();
                }

                @Override
                public void onResult(ApiResult.ResultCode resultCode, String message, NisAPIResponse response) {
                }
            });
            ImageLoadTask.enqueue(task);
            ++pendingLoads;
        }
    }

    /**
     * childIndex counts from the end of items, not from grid position 0. When the parent is
     * neither a LibraryList nor an AlbumRackList, or its lookup returns null, DataCache supplies
     * the item. This reads library, so setParentLibrary must come first.
     */
    private ListItem resolveLibrary(int childIndex) {
        if (library instanceof LibraryList) {
            LibraryList libraryList = (LibraryList) library;
            ListItem item = libraryList.getItemAt(childIndex);
            if (item != null) {
                return item;
            }
        } else if (library instanceof AlbumRackList) {
            AlbumRackList rackList = (AlbumRackList) library;
            AlbumList album = rackList.getAlbum(childIndex);
            if (album != null) {
                return album;
            }
        }
        return DataCache.getCacheStore().getAdjacentLibrary(library, childIndex);
    }

    private boolean isItemSelected(int position, ListItem library) {
        // With no presenter set, no tile shows as checked.
        return presenter != null && presenter.isSelected(this, position, library);
    }

    @Override
    public void clear() {
        // 未完了のリクエストをキャンセル
        ApiTask.cancelAll();
        ImageLoadTask.cancelAll();
        // The counter goes back to zero so that fresh requests are not blocked by loads that were
        // cancelled.
        pendingLoads = 0;
    }

    @Override
    public void clearCache() {
        adapter.clearCache();
    }

    @Override
    public ListItem[] getNeighbors() {
        // ドラッグ&ドロップによる表示順変更
        return adapter.takeDragLibraries();
    }

    @Override
    public int getItemCount() {
        return adapter.getCount();
    }

    @Override
    public ListItem getItemForView(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        return holder.library;
    }

    @Override
    public void notifyChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setItemCount(int count) {
        // Changing the count wipes the position cache, because a cached position can hold a
        // different item under the new parent.
        super.setItemCount(count);
        // setCount also empties the position cache.
        adapter.setCount(count);
        adapter.notifyDataSetChanged();
        notifyChanged();
    }

    @Override
    public void setParentLibrary(ListItem item) {
        // item must not be null, because its count is read at once.
        library = item;
        setItemCount(library.getCount());
    }

    @Override
    public void startDragAt(int position) {
        adapter.startDrag(position);
    }

    @Override
    public void refresh() {
        // Each visible tile is rebound with the item its holder already has, not one looked up
        // again from its position. bindView then only fills in missing thumbs and updates the
        // check and drag marks.
        for (int i = 0; i < view.getChildCount(); i++) {
            View convertView = view.getItemViewAt(i);
            DraggableItemLayout.DraggableItemLayoutParams params = (DraggableItemLayout.DraggableItemLayoutParams)
                    convertView.getLayoutParams();
            if (params.getPosition() != -1) {
                adapter.bindView(params.getPosition(), convertView, ((ViewHolder) convertView.getTag()).library);
            }
        }
    }

    public ListItem getLibrary(int childIndex) {
        return adapter.getLibraryAt(childIndex);
    }

    /**
     * The old grid loses its adapter and drag listener first, so it stops calling into this
     * presenter.
     */
    public void attachView(DraggableGridView view) {
        if (this.view != null) {
            ((DraggableGridView) this.view).setAdapter(null);
            ((DraggableGridView) this.view).setOnDragListener((ItemListView.OnDragListener) null);
        }
        super.setView(view);
        view.setAdapter(adapter);
        view.setOnDragListener(adapter);
        view.setNumColumns(view.getContext().getResources().getInteger(R.integer.album_list_num_columns));
    }

    /**
     *  Adapter
     */
    private class GridAdapter extends BaseDragAdapter
            implements View.OnTouchListener, ItemListView.OnDragListener {
        private int count;
        private final int MAX_CACHE_SIZE = 10;
        private final ArrayList<ListItem> items;
        private final LruCache<Integer, ListItem> cache;
        private final LayoutInflater inflater;
        /** ドラッグ中のみ有効 */
        private int dragFrom;
        /** ドラッグ中のみ有効 */
        private int dragTo;

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            items = new ArrayList<>(0);
            cache = new LruCache<>(MAX_CACHE_SIZE);
            dragFrom = -1;
            dragTo = -1;
        }

        /**
         * This maps a grid slot to the slot whose item it shows while the dragged tile sits at
         * dragTo. Drag forward with dragFrom=2 and dragTo=5: slots 2, 3 and 4 show items 3, 4 and
         * 5, and slot 5 shows item 2. Drag back with dragFrom=5 and dragTo=2: slot 2 shows item 5,
         * slots 3, 4 and 5 show items 2, 3 and 4. All other slots are unchanged.
         */
        private int adjustForDrag(int position) {
            if (dragFrom != -1 && dragFrom != dragTo) {
                if (dragFrom < dragTo) {
                    if (dragFrom <= position && position < dragTo) {
                        // ドラッグ先に向かってアルバムを左詰め
                        ++position;
                    } else if (position == dragTo) {
                        // ドラッグ先はドラッグ元で置き換え
                        position = dragFrom;
                    }
                } else {
                    if (position == dragTo) {
                        // ドラッグ先はドラッグ元で置き換え
                        position = dragFrom;
                    } else if (dragTo < position && position <= dragFrom) {
                        // ドラッグ先に向かってアルバムを右詰め
                        --position;
                    }
                }
            }
            return position;
        }

        private int indexOf(AlbumList.ViewType type) {
            for (int i = 0; i < itemKinds.length; i++) {
                if (itemKinds[i] == type) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void onDrag(ItemListView view, int position, int newPosition) {
            // A callback whose position and new position are equal leaves dragTo as it was.
            if (position != newPosition) {
                dragTo = newPosition;
            }
        }

        public void clearCache() {
            cache.evictAll();
        }

        /**
         * The neighbours are read before dragFrom and dragTo are reset, so they follow the
         * on-screen order. With dragTo=3 and 10 items, it returns the items shown at slots 2 and
         * 4. The first is null at slot 0 and the second is null at the last slot. If nothing
         * moved, or no drag is active, it returns null.
         */
        public ListItem[] takeDragLibraries() {
            ListItem[] libraries = null;
            if (dragFrom != dragTo) {
                // ドラッグ先の前後にあるライブラリアイテムを抜き出す
                libraries = new ListItem[] {
                        (dragTo > 0) ? getLibraryAt(dragTo - 1) : null,
                        (dragTo < getCount() - 1) ? getLibraryAt(dragTo + 1) : null
                };
            }
            dragFrom = dragTo = -1;
            return libraries;
        }

        /**
         * Positions go through adjustForDrag first, so both the cache key and the resolveLibrary
         * index are item slots, not screen slots. A null result is not cached, so it is looked up
         * again next time.
         */
        public ListItem getLibraryAt(int position) {
            position = adjustForDrag(position);
            if (position < items.size()) {
                return items.get(position);
            } else {
                ListItem library = cache.get(position);
                if (library != null) {
                    return library;
                } else {
                    library = resolveLibrary(position - items.size());
                    if (library != null) {
                        cache.put(position, library);
                    }
                    return library;
                }
            }
        }

        public void startDrag(int position) {
            dragFrom = dragTo = position;
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * All items report id 0.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // With a single layout there is no need to look up the item. Otherwise an item that is
            // null, or whose type is not in itemKinds, falls back to the last layout.
            if (layoutIds.length == 1) {
                return 0;
            }

            ListItem library = getLibrary(position);
            if (library == null) {
                DebugLog.logInfo(this, "library == null");
            }
            int index = (library != null) ? indexOf(library.getType()) : -1;
            return (index != -1) ? index : layoutIds.length - 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem library = getLibraryAt(position);

            // 再利用可能なViewを使い回す
            if (convertView == null) {
                convertView = inflater.inflate(layoutIds[getItemViewType(position)], parent, false);
                // The holder stores itself in the view's tag from inside its constructor. That is
                // why the new object is not assigned here.
                new ViewHolder(convertView, this);
            }

            bindView(position, convertView, library);

            return convertView;
        }

        public void bindView(int position, View convertView, ListItem library) {
            ViewHolder holder = (ViewHolder) convertView.getTag();

            // 再利用の場合は内容をリセット
            if (holder.library == null || !holder.library.equals(library)) {
                holder.bind(library);
            }
            if (library == null) {
                DebugLog.logInfo(this, "library == null");
                return;
            }

            if (!library.hasThumbUrl()) {
                // サムネイルなし
                if (!holder.hasThumb(0)) {
                    // Items without thumb URLs get a placeholder colour drawable in slot 0, set
                    // only once while that slot is empty.
                    holder.setThumb(0, ResourcesCompat.getDrawable(convertView.getResources(),
                            library.getPlaceholderColor(), null),
                            ImageView.ScaleType.CENTER_INSIDE);
                }
            } else {
                // サムネイル表示
                for (int i = 0; i < library.getThumbUrls().size(); i++) {
                    // 表示済みのサムネイルは再度設定しない
                    if (holder.hasThumb(i)) {
                        continue;
                    }

                    if (library.getThumbUrls().get(i).existThumbUrl()) {
                        BitmapDrawable drawable = getCachedThumbnail(library, i);
                        // After a failure, the null drawable from the cache is put in the slot
                        // anyway, so no new request is made.
                        if (drawable != null || holder.loadFailed) {
                            holder.setThumb(i, drawable, ImageView.ScaleType.CENTER_CROP);
                        } else {
                            requestThumbnail(library, i);
                        }
                    }
                }
            }

            // ドラッグ中はチェックを隠し、ドラッグ先のみドラッグ表示
            if (dragFrom == -1) {
                holder.setCheckVisible(isItemSelected(position, library));
                holder.setDragVisible(false);
            } else {
                holder.setCheckVisible(false);
                holder.setDragVisible(dragFrom != -1 && position == dragTo);
            }
            holder.setInvisibleVisible(dragFrom != -1 && position == dragTo);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Adds each view's y offset while walking up the parents, converting the touch y into
            // list view coordinates. The touched view must be inside the list view, or the walk ends on
            // a null parent.
            float y = event.getY();
            // Each step adds the offset of the view within its parent. A tap 10px down a thumb at
            // y=40 inside a tile at y=300 gives y=350 in grid coordinates.
            View v = view;
            do {
                y += v.getY();
                ViewParent parent = v.getParent();
                if (parent == AlbumGridPresenter.this.view) {
                    ((DraggableGridView) AlbumGridPresenter.this.view).startDrag(v, y);
                    // Returning false leaves the touch event unconsumed, so other handlers still
                    // receive it.
                    return false;
                }
                v = (View) parent;
            } while (true);
        }

        public void setCount(int count) {
            // The count includes the entries in items ahead of the ones that resolveLibrary finds.
            this.count = items.size() + count;
            clearCache();
        }
    }

    /**
     *  ViewHolder
     */
    private static class ViewHolder {
        /**
         * This is the item the tile last showed through bind. Refresh and the load callback read
         * it back from the view tag.
         */
        public ListItem library;
        /**
         * Set by a failed load callback and cleared only by bind. While it is set, bindView starts
         * no load for this tile.
         */
        public boolean loadFailed;

        private final ImageView[] thumbViews;
        private final TextView nameView;
        private final TextView countView;
        private final ImageView checkView;
        private final ImageView dragView;
        private final ImageView invisibleView;

        private ImageView[] findThumbViews(View convertView) {
            // Slots are read in array order and the search stops at the first id the layout lacks.
            // A layout with views for the first two of four ids gets two thumb slots. recycle then
            // releases the TypedArray.
            TypedArray ids = convertView.getResources().obtainTypedArray(R.array.image_view_ids);
            ArrayList<ImageView> views = new ArrayList<>(ids.length());
            for (int i = 0; i < ids.length(); i++) {
                ImageView view = convertView.findViewById(ids.getResourceId(i, 0));
                if (view != null) {
                    views.add(view);

                } else {
                    break;
                }
            }
            ids.recycle();
            return views.toArray(new ImageView[views.size()]);
        }
        private TextView findNameView(View convertView) {
            return convertView.findViewById(R.id.name);
        }
        private TextView findCountView(View convertView) {
            return convertView.findViewById(R.id.count);
        }
        private ImageView findCheckView(View convertView) {
            return convertView.findViewById(R.id.check);
        }
        private ImageView findDragView(View convertView) {
            return convertView.findViewById(R.id.drag);
        }
        /**
         * This overlay gets the adapter's touch listener, so a touch on it reaches onTouch and
         * starts a drag. Its tag is the holder as well.
         */
        private ImageView findInvisibleView(View convertView, View.OnTouchListener listener) {
            ImageView invisibleView = convertView.findViewById(R.id.invisible);
            if (invisibleView != null) {
                invisibleView.setOnTouchListener(listener);
                invisibleView.setTag(this);
            }
            return invisibleView;
        }
        private void clearThumbs() {
            for (ImageView view : thumbViews) {
                view.setImageDrawable(null);
            }
        }
        private void setNameText(String text) {
            if (nameView != null) {
                nameView.setText(text);
                // After the text changes, auto-resize is switched on for resizable name views.
                if (nameView instanceof AutoResizableTextView) {
                    ((AutoResizableTextView) nameView).setAutoResizeEnabled(true);
                }
            }
        }
        private void setCountText(String text) {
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
         * A slot counts as filled only when it holds a drawable. A slot set to null after a
         * failure still reads as empty.
         */
        public boolean hasThumb(int thumbIndex) {
            return thumbViews[thumbIndex].getDrawable() != null;
        }
        public void setCheckVisible(boolean visible) {
            if (checkView != null) {
                checkView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
        public void setThumb(int thumbIndex, Drawable drawable, ImageView.ScaleType scaleType) {
            thumbViews[thumbIndex].setImageDrawable(drawable);
            thumbViews[thumbIndex].setScaleType(scaleType);
        }

        public ViewHolder(View convertView, View.OnTouchListener listener) {
            thumbViews = findThumbViews(convertView);
            nameView = findNameView(convertView);
            countView = findCountView(convertView);
            checkView = findCheckView(convertView);
            dragView = findDragView(convertView);
            invisibleView = findInvisibleView(convertView, listener);
            convertView.setTag(this);
        }

        /**
         * This resets the tile for a new item: it clears the failure mark and empties every thumb
         * slot so that bindView reloads them. It also hides the check, drag and invisible views. A
         * null item blanks the name and count.
         */
        public void bind(ListItem library) {
            this.library = library;
            loadFailed = false;

            clearThumbs();
            setNameText((library != null) ? library.getDisplayName() : null);
            setCountText((library != null) ? String.valueOf(library.getCount()) : null);
            setCheckVisible(false);
            setDragVisible(false);
            setInvisibleVisible(false);
        }
    }
}
