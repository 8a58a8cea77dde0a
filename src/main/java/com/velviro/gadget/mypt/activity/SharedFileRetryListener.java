/*
 * A dialog click makes ConfirmUploadWithLoginActivity collect its shared files again.
 */
package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Reads the shared files again after a shared-file error.
 */
final class SharedFileRetryListener implements DialogInterface.OnClickListener {

    private final ConfirmUploadWithLoginActivity activity;

    SharedFileRetryListener(ConfirmUploadWithLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so any button wired to this listener retries.
        activity.collectSharedFiles();
    }
}
