package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on the delete-account question: the app logs out and then opens the page that deletes the
 * account.
 */
class DeleteAccountDialogListener implements DialogInterface.OnClickListener {

    private final AccountSettingActivity activity;

    DeleteAccountDialogListener(AccountSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.prepareLogout();
    }
}
