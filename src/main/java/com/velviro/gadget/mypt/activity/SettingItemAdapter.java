package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The choices of SettingActivity, one checkable row each; the list's single choice marks the
 * selected one.
 */
class SettingItemAdapter extends ArrayAdapter<String> {

    SettingItemAdapter(Context context, Activity activity, String[] items) {
        super(context, android.R.layout.simple_list_item_single_choice, items);
    }
}
