package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on a share error, or no on the relogin question: the share screen closes.
 */
final class StartShareAppErrorListener implements DialogInterface.OnClickListener {

    private final StartShareAppActivity activity;

    StartShareAppErrorListener(StartShareAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
