package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on an error note (214) of LibraryListActivity: the screen closes.
 */
final class ErrorAlertListener implements DialogInterface.OnClickListener {

    private final LibraryListActivity activity;

    ErrorAlertListener(LibraryListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
