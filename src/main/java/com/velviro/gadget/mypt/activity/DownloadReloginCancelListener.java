package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * No on the dialog that says the login is no longer valid: the download screen closes.
 */
final class DownloadReloginCancelListener implements DialogInterface.OnClickListener {

    private final DownloadActivity activity;

    DownloadReloginCancelListener(DownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finishAfterDelay(false, 0);
    }
}
