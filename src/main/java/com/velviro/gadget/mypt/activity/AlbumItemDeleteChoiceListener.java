package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * The delete choice in an album (109) of AlbumGridActivity: row 0 takes the selected items out
 * of the album, row 1 deletes them from the service.
 */
final class AlbumItemDeleteChoiceListener implements DialogInterface.OnClickListener {

    private final AlbumGridActivity activity;

    AlbumItemDeleteChoiceListener(AlbumGridActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.deleteSelectedItems(which == 1);
    }
}
