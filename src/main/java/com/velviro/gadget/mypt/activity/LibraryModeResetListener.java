package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on LibraryListActivity's note (112) that visible groups are selected: back to normal mode.
 */
final class LibraryModeResetListener implements DialogInterface.OnClickListener {

    private final LibraryListActivity activity;

    LibraryModeResetListener(LibraryListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.resetMode();
    }
}
