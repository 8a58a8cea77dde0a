package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on the cache question of CacheSettingActivity: the cache is cleared.
 */
class ClearCacheConfirmListener implements DialogInterface.OnClickListener {

    private final CacheSettingActivity activity;

    ClearCacheConfirmListener(CacheSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showClearCacheDialog();
    }
}
