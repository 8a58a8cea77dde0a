package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on AlbumBookActivity's question (211) to read the kept group again from the service.
 */
final class BookCacheReloadListener implements DialogInterface.OnClickListener {

    private final AlbumBookActivity activity;

    BookCacheReloadListener(AlbumBookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.loadItemGroup();
        activity.scheduleAutoScroll(0);
    }
}
