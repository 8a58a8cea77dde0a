package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Yes on the dialog that says the login is no longer valid: restart from the splash screen with
 * the data deleted.
 */
final class StartShareAppPositiveListener implements DialogInterface.OnClickListener {

    private final StartShareAppActivity activity;

    StartShareAppPositiveListener(StartShareAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.restartSplash();
    }
}
