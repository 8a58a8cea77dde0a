package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Yes on AlbumBookActivity's relogin question (323): restart from the splash screen with the data
 * deleted.
 */
final class BookReloginListener implements DialogInterface.OnClickListener {

    private final AlbumBookActivity activity;

    BookReloginListener(AlbumBookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.returnToSplash();
    }
}
