package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on a note (216) of AlbumGridActivity: back to normal mode.
 */
final class ConfirmDialogListener implements DialogInterface.OnClickListener {

    private final AlbumGridActivity activity;

    ConfirmDialogListener(AlbumGridActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.resetToNormalMode();
    }
}
