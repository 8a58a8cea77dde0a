/*
 * Hands the OK click to CategoryActivity.deleteSelected, ignoring the dialog and button.
 */
package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on CategoryActivity's question (108) to delete the selected items.
 */
final class DeleteDialogListener implements DialogInterface.OnClickListener {

    private final CategoryActivity activity;

    DeleteDialogListener(CategoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This deletes what is selected at click time.
        activity.deleteSelected();
    }
}
