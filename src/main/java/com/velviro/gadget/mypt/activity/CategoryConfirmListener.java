package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Yes on CategoryActivity's relogin question (323): restart from the splash screen with the data
 * deleted.
 */
final class CategoryConfirmListener implements DialogInterface.OnClickListener {

    private final CategoryActivity activity;

    CategoryConfirmListener(CategoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.returnToSplash();
    }
}
