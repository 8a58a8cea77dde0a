package com.velviro.gadget.mypt.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;

import java.util.List;
import java.util.Map;

/**
 * ItemInfoActivity's rows (title and detail); a row whose map has "MAX_LINE" shows its detail on
 * up to that many lines, the others on one.
 */
final class ItemInfoAdapter extends SimpleAdapter {

    private final List<? extends Map<String, ?>> rows;

    ItemInfoAdapter(Context context, List<? extends Map<String, ?>> rows, int resource, String[] from, int[] to) {
        super(context, rows, resource, from, to);
        this.rows = rows;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Object maxLine = rows.get(position).get("MAX_LINE");
        ((TextView) row.findViewById(R.id.detail)).setMaxLines(maxLine != null ? Integer.parseInt(maxLine.toString()) : 1);
        return row;
    }
}
