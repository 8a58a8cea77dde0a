package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on the upload's retry dialog (the session is no longer valid): back to the splash screen,
 * which deletes the data and asks for a new login.
 */
final class UploadReloginListener implements DialogInterface.OnClickListener {

    private final UploadActivity activity;

    UploadReloginListener(UploadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finishAfterDelay(true, 0L);
    }
}
