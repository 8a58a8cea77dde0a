package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Yes on ItemActivity's dialog that says the login is no longer valid: back to the splash screen
 * with the data deleted.
 */
final class ItemReloginListener implements DialogInterface.OnClickListener {

    private final ItemActivity activity;

    ItemReloginListener(ItemActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.returnToSplash();
    }
}
