/*
 * Lets the base ArrayAdapter build the single-choice row and its text, then sets the row's check
 * from the activity's selection for that position.
 */
package com.velviro.gadget.mypt.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

/**
 * Rows of SelectMailAddressActivity: one address each, checked when it is the chosen one.
 */
final class MailAddressAdapter extends ArrayAdapter<String> {

    private final SelectMailAddressActivity activity;

    MailAddressAdapter(Context context, SelectMailAddressActivity activity, String[] mailAddresses) {
        super(context, android.R.layout.simple_list_item_single_choice, mailAddresses);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The check is set on every call, because a recycled row may still carry the check of the
        // position it showed before.
        View view = super.getView(position, convertView, parent);
        ((CheckedTextView) view).setChecked(activity.isSelected(position));
        return view;
    }
}
