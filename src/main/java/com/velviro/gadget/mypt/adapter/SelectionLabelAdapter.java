/*
 * Holds the labels of a selection menu, rebuilding them from how many items are selected so the
 * menu offers select all, unselect all, or both.
 */
package com.velviro.gadget.mypt.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.velviro.gadget.mypt.R;

public class SelectionLabelAdapter extends ArrayAdapter<String> {

    public SelectionLabelAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public long getItemId(int position) {
        final String item = getItem(position);
        // The "select all" label maps to id 0 and any other label to 1, so callers can tell the
        // actions apart by id.
        return item.equals(getContext().getString(R.string.select_all)) ? 0 : 1;
    }

    /**
     * No selection leaves only "select all", and a full selection leaves only "unselect all". A
     * partial selection shows both, but the list is rebuilt only when it holds fewer than two
     * labels.
     */
    public void updateSelectLabels(int numSelected, int numTotal, boolean allSelected) {
        if (numSelected == 0) {
            clear();
            addAll(getContext().getString(R.string.select_all));
        }
        else if (allSelected) {
            clear();
            addAll(getContext().getString(R.string.unselect_all));
        }
        else{
            if (2 > getCount()) {
                clear();
                addAll(getContext().getString(R.string.select_all),
                        getContext().getString(R.string.unselect_all));
                this.notifyDataSetChanged();
            }
        }
    }
}
