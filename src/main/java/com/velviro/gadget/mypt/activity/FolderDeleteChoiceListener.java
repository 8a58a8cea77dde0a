package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * The delete choice for a folder (106) of LibraryListActivity: row 0 deletes the folder only,
 * row 1 with its albums, row 2 with its albums and their photos.
 */
final class FolderDeleteChoiceListener implements DialogInterface.OnClickListener {

    private final LibraryListActivity activity;

    FolderDeleteChoiceListener(LibraryListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.requestItemAction(which == 1, which == 2);
    }
}
