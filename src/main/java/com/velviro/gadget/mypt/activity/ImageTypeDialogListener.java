package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Cancel on ItemActivity's progress dialog while the item is saved in one image type: stops the
 * save.
 */
final class ImageTypeDialogListener implements DialogInterface.OnClickListener {

    private final ItemActivity activity;
    private final int imageType;

    ImageTypeDialogListener(ItemActivity activity, int imageType) {
        this.activity = activity;
        this.imageType = imageType;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.cancelSaveItemToPhone(imageType);
    }
}
