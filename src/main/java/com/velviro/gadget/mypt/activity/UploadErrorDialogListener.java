package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on an upload limit error: the dialog closes and the screen stays, so another album can be
 * chosen or the upload cancelled.
 */
final class UploadErrorDialogListener implements DialogInterface.OnClickListener {

    private final ConfirmUploadActivity activity;

    UploadErrorDialogListener(ConfirmUploadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
