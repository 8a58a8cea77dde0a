package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * No on the dialog that says the login is no longer valid: the dialog goes away and the screen
 * stays as it is.
 */
final class DialogNegativeListener implements DialogInterface.OnClickListener {

    private final Activity activity;

    DialogNegativeListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dialog 323 is the one these listeners are built for.
        activity.removeDialog(323);
    }
}
