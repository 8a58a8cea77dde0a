package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Cancel on ItemActivity's share app list: the bars hide again after the usual delay.
 */
final class ShareCancelListener implements DialogInterface.OnClickListener {

    private final ItemActivity activity;

    ShareCancelListener(ItemActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.scheduleHide(4000);
    }
}
