package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Cancel on the upload's retry dialog, by button or back key: the upload screen closes.
 */
final class UploadReloginCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private final UploadActivity activity;

    UploadReloginCancelListener(UploadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finishAfterDelay(false, 0L);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finishAfterDelay(false, 0L);
    }
}
