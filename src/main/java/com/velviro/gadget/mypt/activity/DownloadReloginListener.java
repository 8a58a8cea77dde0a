package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Yes on the dialog that says the login is no longer valid: back to the splash screen with the
 * data deleted.
 */
final class DownloadReloginListener implements DialogInterface.OnClickListener {

    private final DownloadActivity activity;

    DownloadReloginListener(DownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finishAfterDelay(true, 0);
    }
}
