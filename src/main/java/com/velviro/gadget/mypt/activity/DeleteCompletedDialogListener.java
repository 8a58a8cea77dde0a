package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on AlbumGridActivity's note that the items were deleted (301): the group is read again.
 */
final class DeleteCompletedDialogListener implements DialogInterface.OnClickListener {

    private final AlbumGridActivity activity;

    DeleteCompletedDialogListener(AlbumGridActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.reload();
    }
}
