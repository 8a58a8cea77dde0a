package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on AlbumMapActivity's question whether the group's stored copy may go: the action that asked
 * goes on (1 update, 2 sort); updating the group from the service replaces the stored copy.
 */
final class ConfirmDeleteListener implements DialogInterface.OnClickListener {

    private final AlbumMapActivity activity;
    private final int actionType;

    ConfirmDeleteListener(AlbumMapActivity activity, int actionType) {
        this.activity = activity;
        this.actionType = actionType;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (actionType == 1) {
            activity.reloadItems();
        } else if (actionType == 2) {
            activity.openSortActivity();
        }
    }
}
