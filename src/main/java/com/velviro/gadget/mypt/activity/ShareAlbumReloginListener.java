package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Yes to the log-in-again question of ShareNeosAlbumActivity: back to the splash screen, which
 * starts over with the data deleted.
 */
final class ShareAlbumReloginListener implements DialogInterface.OnClickListener {

    private final ShareNeosAlbumActivity activity;

    ShareAlbumReloginListener(ShareNeosAlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.returnToSplash();
    }
}
