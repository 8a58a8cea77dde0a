package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * The download choice (101) of LibraryListActivity: row 0 downloads, row 1 also keeps the
 * album on the device.
 */
final class DownloadChoiceListener implements DialogInterface.OnClickListener {

    private final LibraryListActivity activity;

    DownloadChoiceListener(LibraryListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startDownload(which == 1);
    }
}
