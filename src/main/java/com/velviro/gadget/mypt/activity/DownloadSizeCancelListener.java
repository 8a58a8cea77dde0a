package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Cancel on ItemActivity's download size dialog: the bars hide again after the usual delay.
 */
final class DownloadSizeCancelListener implements DialogInterface.OnClickListener {

    private final ItemActivity activity;

    DownloadSizeCancelListener(ItemActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.scheduleHide(4000);
    }
}
