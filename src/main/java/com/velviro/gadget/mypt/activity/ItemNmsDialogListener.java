package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on ItemNmsSlideShowActivity's playback error: the slide show ends, as back does.
 */
final class ItemNmsDialogListener implements DialogInterface.OnClickListener {

    private final ItemNmsSlideShowActivity activity;

    ItemNmsDialogListener(ItemNmsSlideShowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onBackPressed();
    }
}
