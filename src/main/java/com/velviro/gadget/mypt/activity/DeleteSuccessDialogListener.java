package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on CategoryActivity's note that the items were deleted (301): the groups are read again.
 */
final class DeleteSuccessDialogListener implements DialogInterface.OnClickListener {

    private final CategoryActivity activity;

    DeleteSuccessDialogListener(CategoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.loadGroups();
    }
}
