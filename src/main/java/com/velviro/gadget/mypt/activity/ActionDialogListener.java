package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * The action choice (110) of AlbumBookActivity: row 0 starts the slide show from the current page.
 */
final class ActionDialogListener implements DialogInterface.OnClickListener {

    private final AlbumBookActivity activity;

    ActionDialogListener(AlbumBookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            activity.startSlideShow(activity.currentPosition);
        }
    }
}
