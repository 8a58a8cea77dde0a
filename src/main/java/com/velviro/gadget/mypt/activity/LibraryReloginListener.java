package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Yes on LibraryListActivity's relogin question (323): restart from the splash screen with the
 * data deleted.
 */
final class LibraryReloginListener implements DialogInterface.OnClickListener {

    private final LibraryListActivity activity;

    LibraryReloginListener(LibraryListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.restartApp();
    }
}
