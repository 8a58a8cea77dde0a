package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * The delete choice for an album (107) of LibraryListActivity: row 0 deletes the album, row 1
 * the album and its photos.
 */
final class AlbumDeleteChoiceListener implements DialogInterface.OnClickListener {

    private final LibraryListActivity activity;

    AlbumDeleteChoiceListener(LibraryListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.requestItemUpdate(which == 1);
    }
}
