package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

import app.model.ApiConstants;

/**
 * A size picked in the download size dialog (102 to 105) of AlbumGridActivity or CategoryActivity
 * downloads the selected items in that size. Row 0 is the original; the dialogs for smaller images
 * leave out the larger sizes, so the other rows are shifted by the dialog's place after 102.
 */
final class DownloadSizeDialogListener implements DialogInterface.OnClickListener {

    private final AlbumGridActivity gridActivity;
    private final CategoryActivity categoryActivity;
    private final int dialogId;

    DownloadSizeDialogListener(AlbumGridActivity activity, int dialogId) {
        this.gridActivity = activity;
        this.categoryActivity = null;
        this.dialogId = dialogId;
    }

    DownloadSizeDialogListener(CategoryActivity activity, int dialogId) {
        this.gridActivity = null;
        this.categoryActivity = activity;
        this.dialogId = dialogId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int imageType = ApiConstants.DOWNLOAD_SIZES[which != 0 ? dialogId - 102 + which : 0];
        if (gridActivity != null) {
            gridActivity.openDownloadActivity(imageType);
        } else {
            categoryActivity.startDownload(imageType);
        }
    }
}
