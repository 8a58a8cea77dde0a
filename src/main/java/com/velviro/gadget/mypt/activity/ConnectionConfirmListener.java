package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on ItemActivity's question before sharing an item of a shared group: the share starts.
 */
final class ConnectionConfirmListener implements DialogInterface.OnClickListener {

    private final ItemActivity activity;

    ConnectionConfirmListener(ItemActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startShare();
    }
}
