package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on the confirmation for adding items to the picked album: the addition starts.
 */
final class AddItemsConfirmListener implements DialogInterface.OnClickListener {

    private final SelectAlbumActivity activity;

    AddItemsConfirmListener(SelectAlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startCreation();
    }
}
