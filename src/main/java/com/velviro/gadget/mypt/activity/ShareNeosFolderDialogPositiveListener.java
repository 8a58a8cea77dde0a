package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Yes to the log-in-again question of ShareNeosFolderActivity: the app starts over.
 */
final class ShareNeosFolderDialogPositiveListener implements DialogInterface.OnClickListener {

    private final ShareNeosFolderActivity activity;

    ShareNeosFolderDialogPositiveListener(ShareNeosFolderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.restartApp();
    }
}
