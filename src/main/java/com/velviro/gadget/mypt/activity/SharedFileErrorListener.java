package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Closes the upload confirmation when a shared file cannot be uploaded.
 */
final class SharedFileErrorListener implements DialogInterface.OnClickListener {

    private final ConfirmUploadWithLoginActivity activity;

    SharedFileErrorListener(ConfirmUploadWithLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
