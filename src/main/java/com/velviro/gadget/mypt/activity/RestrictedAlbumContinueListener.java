package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on the warning about the album's upload restriction: the remaining check runs, the album's
 * own upload confirmation, and then the choice is returned.
 */
final class RestrictedAlbumContinueListener implements DialogInterface.OnClickListener {

    private final ConfirmUploadActivity activity;

    RestrictedAlbumContinueListener(ConfirmUploadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.album.requiresConfirmation()) {
            activity.showDialog(211);
        } else {
            activity.returnUploadResult();
        }
    }
}
