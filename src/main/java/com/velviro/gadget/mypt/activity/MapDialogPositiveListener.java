package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Yes on AlbumMapActivity's dialog that says the login is no longer valid: restart from the
 * splash screen with the data deleted.
 */
final class MapDialogPositiveListener implements DialogInterface.OnClickListener {

    private final AlbumMapActivity activity;

    MapDialogPositiveListener(AlbumMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startSplashActivity();
    }
}
