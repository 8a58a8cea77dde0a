package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on LibraryListActivity's delete confirmation (212): the selected groups are deleted with
 * their photos, or the selected album alone.
 */
final class LibraryDeleteConfirmListener implements DialogInterface.OnClickListener {

    private final LibraryListActivity activity;
    private final boolean shouldDeleteAlbums;

    LibraryDeleteConfirmListener(LibraryListActivity activity, boolean shouldDeleteAlbums) {
        this.activity = activity;
        this.shouldDeleteAlbums = shouldDeleteAlbums;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (shouldDeleteAlbums) {
            activity.deleteSelectedItems();
        } else {
            activity.requestItemUpdate(false);
        }
    }
}
