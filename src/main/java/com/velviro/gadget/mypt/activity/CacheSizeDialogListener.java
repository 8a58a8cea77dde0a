package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on the question whether to take a cache size smaller than the cache now uses: the size at
 * that list position is selected.
 */
class CacheSizeDialogListener implements DialogInterface.OnClickListener {

    private final CacheSettingActivity activity;
    private final int position;

    CacheSizeDialogListener(CacheSettingActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.selectedIndex = position;
        activity.adapter.notifyDataSetChanged();
    }
}
