package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on LibraryListActivity's question (243) to read the list again from the service.
 */
final class SyncDialogListener implements DialogInterface.OnClickListener {

    private final LibraryListActivity activity;

    SyncDialogListener(LibraryListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.reloadItemGroup();
    }
}
