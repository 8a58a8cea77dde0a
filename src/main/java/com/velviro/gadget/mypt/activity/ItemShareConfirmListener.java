package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on ItemActivity's question before sharing an item of a shared group: the share starts.
 */
final class ItemShareConfirmListener implements DialogInterface.OnClickListener {

    private final ItemActivity activity;

    ItemShareConfirmListener(ItemActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startShare();
    }
}
