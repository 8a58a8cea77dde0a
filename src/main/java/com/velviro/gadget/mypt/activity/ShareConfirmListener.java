package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK to ShareNeosAlbumActivity's note on sharing the group's items: the share goes on.
 */
final class ShareConfirmListener implements DialogInterface.OnClickListener {

    private final ShareNeosAlbumActivity activity;

    ShareConfirmListener(ShareNeosAlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startShareManager();
    }
}
