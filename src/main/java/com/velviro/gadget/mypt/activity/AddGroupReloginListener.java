package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Yes on the dialog that says the login is no longer valid: restart from the splash screen with
 * the data deleted.
 */
final class AddGroupReloginListener implements DialogInterface.OnClickListener {

    private final AddItemGroupActivity activity;

    AddGroupReloginListener(AddItemGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.restartWithDataDeletion();
    }
}
