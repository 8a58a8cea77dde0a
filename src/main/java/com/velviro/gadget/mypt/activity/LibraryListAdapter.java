/*
 * Maps list positions across two ranges. Positions below the header count resolve through the
 * repository from the header arrays, and later ones through the activity. The base count set by
 * setItemCount covers only the activity's groups, and getCount adds the headers on top. getView
 * reuses row holders and asks the activity for thumbnails and selection state.
 */
package com.velviro.gadget.mypt.activity;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * The rows of LibraryListActivity: first the fixed header groups the intent names (by type and
 * id), then the groups of the shown group. A row shows the group's thumbnail (asked of the loader
 * when it is not in the cache), its name, its item count and, when picked, a check.
 */
final class LibraryListAdapter extends CountedAdapter {

    private final LibraryListActivity activity;
    private final int[] headerTypes;
    private final String[] headerIds;

    LibraryListAdapter(LibraryListActivity activity, int[] headerTypes, String[] headerIds) {
        this.activity = activity;
        this.headerTypes = headerTypes;
        this.headerIds = headerIds;
    }

    int getHeaderCount() {
        // The header count is the shorter of the two arrays, so an unpaired type or id is dropped,
        // and a null array gives no headers; for example, 3 types and 2 ids give 2 headers.
        return headerTypes != null && headerIds != null ? Math.min(headerTypes.length, headerIds.length) : 0;
    }

    void setItemCount(int itemCount) {
        setCount(itemCount);
    }

    @Override
    public int getCount() {
        return getHeaderCount() + super.getCount();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null, which getView shows as an empty row.
        if (position < 0 || position >= getCount()) {
            return null;
        }
        if (position < getHeaderCount()) {
            return ItemRepository.getItemGroup(headerTypes[position], headerIds[position]);
        }
        // The activity receives the list position itself, with the headers counted in, not an
        // offset into its groups.
        return activity.getItemAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        LibraryListViewHolder holder;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.library_list_row, parent, false);
            holder = new LibraryListViewHolder();
            holder.thumbnail = row.findViewById(R.id.thumbnail);
            holder.title = row.findViewById(R.id.title);
            holder.count = row.findViewById(R.id.count);
            holder.check = row.findViewById(R.id.check);
            row.setTag(holder);
        } else {
            holder = (LibraryListViewHolder) row.getTag();
        }
        ItemGroup group = (ItemGroup) getItem(position);
        // A null group clears every view, so a reused row shows nothing from its previous
        // position.
        if (group == null) {
            holder.thumbnail.setImageDrawable(null);
            holder.title.setText(null);
            holder.count.setText(null);
            holder.check.setVisibility(View.GONE);
            return row;
        }
        holder.title.setText(group.getName());
        // Only albums and folders show a count; for other types the field is cleared.
        holder.count.setText(group.getType() == ItemGroup.TYPE_ALBUM || group.getType() == ItemGroup.TYPE_FOLDER
                ? String.valueOf(group.getItemCount()) : null);
        BitmapDrawable thumbnail = activity.createThumbnail(group);
        if (thumbnail == null) {
            holder.thumbnail.setImageResource(group.getIconResource());
            activity.requestThumbnail(group);
        } else {
            holder.thumbnail.setImageDrawable(thumbnail);
        }
        // The check shows only when mode is not 0, and selectedIndexes is checked against list
        // positions with the headers counted in.
        holder.check.setVisibility(activity.mode != 0 && activity.selectedIndexes.contains(position)
                ? View.VISIBLE : View.GONE);
        return row;
    }
}
