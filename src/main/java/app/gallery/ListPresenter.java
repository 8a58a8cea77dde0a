/*
 * Shows the children of one media group, after any groups added directly, in a ListView. Each
 * row's views are kept in a holder stored in the row's tag. Binding fills the text, shows a
 * placeholder or bitmaps from DataCache, and requests missing bitmaps from RequestDispatcher, with
 * at most four requests counted as pending. A finished load updates the matching visible row or
 * marks it as failed, then rebinds every visible row. The item count and the source of child items
 * come from setPhotoGroup or setPositionMapper, and photoAt reads both photoGroup and
 * positionMapper.
 */
package app.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.core.content.res.ResourcesCompat;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.view.AutoResizableTextView;

import java.util.ArrayList;
import java.util.List;

import api.nis.RequestDispatcher;
import app.model2.MediaObject;
import app.util2.ItemOrder;

public class ListPresenter
        implements RequestDispatcher.ItemGroupImageListener {

    /**
     * Answers whether a row should show its check mark; the presenter asks it on each binding of a
     * row.
     */
    public interface ItemSelector {
        boolean isSelected(ListPresenter sender, int position, MediaObject group);
    }

    /**
     * Caches one row's views and the item it shows. Any single view may be missing from a layout,
     * and each setter checks for null.
     */
    private static class ListItemHolder {

        private final ImageView[] imageViews;
        private final TextView nameView;
        private final TextView countView;
        private final TextView statusView;
        private final ImageView checkView;
        /**
         * Set after a failed bitmap request so rebinding the same item does not ask again. Binding
         * another item clears it.
         */
        public boolean loadFailed;
        public MediaObject photo;

        public ListItemHolder(View itemView) {
            imageViews = findImageViews(itemView);
            nameView = findNameView(itemView);
            countView = findCountView(itemView);
            statusView = findStatusView(itemView);
            checkView = findCheckView(itemView);
            itemView.setTag(this);
        }

        private void clearImages() {
            for (ImageView i : imageViews) {
                i.setImageDrawable(null);
            }
        }

        private ImageView findCheckView(View itemView) {
            return itemView.findViewById(R.id.check);
        }

        private TextView findCountView(View itemView) {
            return itemView.findViewById(R.id.count);
        }

        /**
         * Stops at the first listed id the layout lacks, so the array holds only the leading ids
         * that are present, in order.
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

        /**
         * Auto-resize depends on photo, which bind assigns before calling this.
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
         * index must be below the number of image views; needsLoad checks that for tag slots.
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
         * Clears images, text and the failure flag for a new item, then sets the text from the
         * item when it is not null.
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
        }

        /**
         * Tags beyond the layout's image views are skipped rather than causing an index error.
         */
        public boolean needsLoad(int index) {
            return imageViews.length > index && !hasImage(index);
        }
    }

    /**
     * selectedPos and targetPos work like a drag's start and target: when both are set and differ,
     * resolvePosition remaps positions as if the item had moved. At -1 it leaves positions
     * unchanged.
     */
    private class ListItemAdapter extends BaseAdapter {

        private final int[] imageViewIds;
        private final int[] layoutIds;
        private final LayoutInflater inflater;
        /**
         * Groups added with addGroup occupy the first positions, ahead of the loaded children, and
         * they are included in count.
         */
        private final ArrayList<MediaObject> groups;
        private int count;
        /**
         * Holds up to 10 loaded children, keyed by resolved position; setCount empties it.
         */
        private final LruCache<Integer, MediaObject> groupCache;
        private int cacheSize = 10;
        private int selectedPos, targetPos;

        public ListItemAdapter(Context context, int[] imageViewIds, int[] layoutIds) {
            inflater = LayoutInflater.from(context);
            this.imageViewIds = imageViewIds;
            this.layoutIds = layoutIds;
            groups = new ArrayList<>(0);
            groupCache = new LruCache<>(cacheSize);
            selectedPos = -1;
            targetPos = -1;
        }

        private int indexOfType(int[] array, int value) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == value) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * The count grows by one so the appended group becomes visible alongside the loaded
         * children.
         */
        public void addGroup(MediaObject photo) {
            groups.add(photo);
            count++;
        }

        public void clearGroupCache() {
            groupCache.evictAll();
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * Example: with 2 added groups and setCount(5), the count is 7. Position 1 returns an
         * added group, and position 3 loads child 1 through photoAt. A null child is not cached
         * and is looked up again on the next call.
         */
        @Override
        public MediaObject getItem(int position) {
            position = resolvePosition(position);
            if (position < groups.size()) {
                return groups.get(position);
            }
            MediaObject group = groupCache.get(position);
            if (group != null) {
                return group;
            }
            group = photoAt(position - groups.size());
            if (group != null) {
                groupCache.put(position, group);
            }
            return group;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * With one layout every row is type 0. Otherwise the item's placeholder resource picks the
         * matching index in imageViewIds, and an unlisted placeholder or a null item uses the last
         * layout.
         */
        @Override
        public int getItemViewType(int position) {
            if (layoutIds.length == 1) {
                return 0;
            }
            MediaObject group = getGroupAt(position);
            int type = (group == null) ? -1 : indexOfType(imageViewIds, group.getPlaceholderResource());
            return (type == -1) ? (layoutIds.length - 1) : type;
        }

        /**
         * Matches the number of layouts, so the ListView recycles rows only into the layout of
         * their own type.
         */
        @Override
        public int getViewTypeCount() {
            return layoutIds.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaObject group = getItem(position);
            // A holder is created for every newly inflated row; it stores itself in the view's
            // tag, which bindView reads.
            if (convertView == null) {
                convertView = inflater.inflate(layoutIds[getItemViewType(position)], parent, false);
                new ListItemHolder(convertView);
            }
            bindView(position, convertView, group);
            return convertView;
        }

        public void bindView(int position, View convertView, MediaObject group) {
            ListItemHolder holder = (ListItemHolder) convertView.getTag();
            // The row is rebound only when its item changed, so refreshes of the same item keep
            // loaded images and the failure flag.
            if (holder.photo == null || !holder.photo.equals(group)) {
                holder.bind(group);
            }
            if (group == null) {
                return;
            }
            // load images if uncashed
            if (!group.canDownload()) {
                if (!holder.hasImage(0)) {
                    Drawable unknown = ResourcesCompat.getDrawable(convertView.getResources(),
                            group.getPlaceholderResource(), null);
                    holder.setImage(0, unknown, ImageView.ScaleType.CENTER_INSIDE);
                }
            } else if (group.getTags() != null) {
                for (int i = 0; i < group.getTags().length; i++) {
                    if (holder.needsLoad(i)) {
                        final BitmapDrawable drawable = getCachedImage(group, i);
                        // A miss requests the bitmap unless an earlier request failed. After a
                        // failure the null drawable is stored and the slot stays empty.
                        if (drawable == null && !holder.loadFailed) {
                            requestLoad(group, i);
                        } else {
                            holder.setImage(i, drawable, ImageView.ScaleType.CENTER_CROP);
                        }
                    }
                }
            }
            // While selectedPos is set, all check marks are hidden.
            if (selectedPos == -1) {
                holder.setCheckVisible(isSelected(position, group));
            } else {
                holder.setCheckVisible(false);
            }
        }

        /**
         * Keeps the added groups in the count and drops cached children, since positions now point
         * at new data.
         */
        public void setCount(int count) {
            this.count = groups.size() + count;
            clearGroupCache();
        }

        /**
         * Example with selectedPos 1 and targetPos 3: positions 1 and 2 read 2 and 3, position 3
         * reads 1, and every other position is unchanged. The reverse order shifts the range the
         * other way.
         */
        private int resolvePosition(int position) {
            if (selectedPos == -1 || selectedPos == targetPos) {
                return position;
            }
            if (selectedPos < targetPos) {
                if (selectedPos <= position && position < targetPos) {
                    return position + 1;
                }
                if (position == targetPos) {
                    return selectedPos;
                }
            } else {
                if (position == targetPos) {
                    return selectedPos;
                }
                if (targetPos < position && position <= selectedPos) {
                    return position - 1;
                }
            }
            return position;
        }
    }

    private final ListItemAdapter adapter;
    private MediaObject photoGroup;
    private int pendingLoads;
    private ItemSelector selector;
    private ItemOrder positionMapper;
    private final ListView listView;

    /**
     * A single layout with no image ids, so every row uses that layout and type 0.
     */
    public ListPresenter(ListView listView, int layoutId) {
        this(listView, new int[0], new int[]{layoutId});
    }

    public ListPresenter(ListView listView, int[] imageViewIds, int[] layoutIds) {
        this.listView = listView;
        adapter = new ListItemAdapter(listView.getContext(), imageViewIds, layoutIds);
        listView.setAdapter(adapter);
    }

    /**
     * The list index goes through positionMapper when one is set before the child of photoGroup is
     * loaded.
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

    private boolean isSelected(int position, MediaObject group) {
        return selector != null && selector.isSelected(this, position, group);
    }

    /**
     * Nothing is sent while four requests are pending. The row requests again when it is next
     * bound, for instance after a load completes.
     */
    private void requestLoad(MediaObject group, int position) {
        if (pendingLoads < 4) {
            RequestDispatcher.getInstance().getItemGroupImage(group, position, this);
            pendingLoads++;
        }
    }

    public MediaObject getGroupAt(int position) {
        return adapter.getItem(position);
    }

    public void notifyChanged() {
        adapter.notifyDataSetChanged();
    }

    public void setCount(int count) {
        adapter.setCount(count);
        adapter.notifyDataSetChanged();
    }

    /**
     * The mapper's size becomes the child count, so rows follow the mapper's order and length.
     */
    public void setPositionMapper(ItemOrder orderMapper) {
        this.positionMapper = orderMapper;
        setCount(orderMapper.getSize());
    }

    /**
     * The child count is the group's height value when isDeleted() is true, and 0 otherwise.
     */
    public void setPhotoGroup(MediaObject photo) {
        photoGroup = photo;
        setCount(photo.isDeleted() ? photo.getHeightValue() : 0);
    }

    /**
     * ListView positions include header rows, so the loop starts past them and subtracts the
     * header count for adapter positions. Example: with one header, first visible 0 and last
     * visible 5, children 1 to 5 are rebound as adapter positions 0 to 4.
     */
    public void refreshVisibleItems() {
        final int firstPos = listView.getFirstVisiblePosition();
        final int lastPos = listView.getLastVisiblePosition();
        final int headerCount = listView.getHeaderViewsCount();
        final int pos = Math.max(listView.getFirstVisiblePosition(), headerCount);
        for (int i = pos; i <= lastPos; i++) {
            View child = listView.getChildAt(i - firstPos);
            adapter.bindView(i - headerCount, child, ((ListItemHolder) child.getTag()).photo);
        }
    }

    /**
     * The data-set change makes the list pick up the larger count.
     */
    public void addGroup(MediaObject group) {
        adapter.addGroup(group);
        adapter.notifyDataSetChanged();
    }

    /**
     * Stops callbacks and resets the counter so requests that will never be answered do not block
     * later ones.
     */
    public void onDetach() {
        RequestDispatcher.getInstance().removeListener(this);
        pendingLoads = 0;
    }

    @Override
    public void onGetItemGroupImageEnd(RequestDispatcher dispatcher, MediaObject group,
                              int index, int errorStatus, BitmapDrawable drawable) {
        // The slot is freed first, so the rebinding at the end may issue new requests.
        pendingLoads--;
        final int firstPos = listView.getFirstVisiblePosition();
        final int lastPos = listView.getLastVisiblePosition();
        final int pos = Math.max(firstPos, listView.getHeaderViewsCount());
        for (int i = pos; i <= lastPos; i++) {
            View child = listView.getChildAt(i - firstPos);
            ListItemHolder holder = (ListItemHolder) child.getTag();
            if (holder.photo != null && holder.photo.equals(group)) {
                // An error status of -7 or a null drawable marks the row as failed. Otherwise the
                // bitmap goes into the tag slot given by index.
                if (errorStatus == -7 || drawable == null) {
                    holder.loadFailed = true;
                } else {
                    holder.setImage(index, drawable, ImageView.ScaleType.CENTER_CROP);
                }
                break;
            }
        }
        // Rebinding every visible row updates selection and lets rows request bitmaps that are
        // still missing.
        refreshVisibleItems();
    }

    public int getItemCount() {
        return adapter.getCount();
    }
}
