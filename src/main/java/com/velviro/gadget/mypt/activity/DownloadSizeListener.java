package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

import app.model.ApiConstants;

/**
 * A size picked in ItemActivity's download size dialog (102 to 105) saves the item in that size.
 * Row 0 is the original; the dialogs for smaller images leave out the larger sizes, so the other
 * rows are shifted by the dialog's place after 102 (as the newer grid's size dialogs do).
 */
final class DownloadSizeListener implements DialogInterface.OnClickListener {

    private final ItemActivity activity;
    private final int dialogId;

    DownloadSizeListener(ItemActivity activity, int dialogId) {
        this.activity = activity;
        this.dialogId = dialogId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int index = which != 0 ? dialogId - 102 + which : 0;
        activity.showDialogForType(ApiConstants.DOWNLOAD_SIZES[index]);
        activity.scheduleHide(4000);
    }
}
