package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on AlbumGridActivity's question (108) to delete the selected items from the service.
 */
final class DeleteItemsDialogListener implements DialogInterface.OnClickListener {

    private final AlbumGridActivity activity;

    DeleteItemsDialogListener(AlbumGridActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.deleteSelectedItems(true);
    }
}
