package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on AlbumGridActivity's question (245) whether to share items of a hidden group.
 */
final class HiddenGroupShareListener implements DialogInterface.OnClickListener {

    private final AlbumGridActivity activity;

    HiddenGroupShareListener(AlbumGridActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openShareActivity();
    }
}
