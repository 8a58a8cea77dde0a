package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Yes on the dialog that says the login is no longer valid: back to the splash screen with the
 * data deleted.
 */
final class SelectAlbumReloginListener implements DialogInterface.OnClickListener {

    private final SelectAlbumActivity activity;

    SelectAlbumReloginListener(SelectAlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.returnToSplash();
    }
}
