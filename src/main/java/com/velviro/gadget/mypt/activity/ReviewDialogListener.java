package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on the dialog that asks to confirm uploading into the chosen album: the choice is returned.
 */
final class ReviewDialogListener implements DialogInterface.OnClickListener {

    private final ConfirmUploadActivity activity;

    ReviewDialogListener(ConfirmUploadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.returnUploadResult();
    }
}
