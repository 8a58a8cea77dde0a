package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on a note (216) of CategoryActivity: back to browse mode.
 */
final class ErrorDialogListener implements DialogInterface.OnClickListener {

    private final CategoryActivity activity;

    ErrorDialogListener(CategoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.resetMode();
    }
}
