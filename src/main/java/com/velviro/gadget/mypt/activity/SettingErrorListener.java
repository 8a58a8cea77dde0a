package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK on a load error of a setting screen that has nothing to choose from, or on an error of the
 * camera launcher: the screen closes.
 */
final class SettingErrorListener implements DialogInterface.OnClickListener {

    private final Activity activity;

    SettingErrorListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
