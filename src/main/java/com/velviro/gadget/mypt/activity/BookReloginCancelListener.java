package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * No on AlbumBookActivity's relogin question (323): the dialog closes and the slide show stops.
 */
final class BookReloginCancelListener implements DialogInterface.OnClickListener {

    private final AlbumBookActivity activity;

    BookReloginCancelListener(AlbumBookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.stopSlideShow();
    }
}
