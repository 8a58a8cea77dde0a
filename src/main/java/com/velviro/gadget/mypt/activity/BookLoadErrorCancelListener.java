/*
 * Stops the slide show when the load error dialog is cancelled. The pressed button is not checked.
 */
package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Cancel on AlbumBookActivity's load error (304, 306): the slide show stops.
 */
final class BookLoadErrorCancelListener implements DialogInterface.OnClickListener {

    private final AlbumBookActivity activity;

    BookLoadErrorCancelListener(AlbumBookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.stopSlideShow();
    }
}
