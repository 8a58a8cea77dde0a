package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Yes on AlbumGridActivity's relogin question (323): restart from the splash screen with the data
 * deleted.
 */
final class GridReloginListener implements DialogInterface.OnClickListener {

    private final AlbumGridActivity activity;

    GridReloginListener(AlbumGridActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.restartWithDataDeleted();
    }
}
