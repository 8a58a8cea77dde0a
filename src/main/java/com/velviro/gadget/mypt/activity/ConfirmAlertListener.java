package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on a note (215) of LibraryListActivity: back to normal mode.
 */
final class ConfirmAlertListener implements DialogInterface.OnClickListener {

    private final LibraryListActivity activity;

    ConfirmAlertListener(LibraryListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.resetMode();
    }
}
