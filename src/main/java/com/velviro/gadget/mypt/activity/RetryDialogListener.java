package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Retry on AlbumBookActivity's load error (304, 306): the pages are loaded again.
 */
final class RetryDialogListener implements DialogInterface.OnClickListener {

    private final AlbumBookActivity activity;

    RetryDialogListener(AlbumBookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.refreshPages();
    }
}
