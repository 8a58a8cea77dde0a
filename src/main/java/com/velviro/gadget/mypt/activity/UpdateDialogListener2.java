package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on AlbumBookActivity's question (211) to read the kept group again from the service.
 */
final class UpdateDialogListener2 implements DialogInterface.OnClickListener {

    private final AlbumBookActivity activity;

    UpdateDialogListener2(AlbumBookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.loadItemGroup();
        activity.scheduleAutoScroll(0);
    }
}
