package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

import com.velviro.gadget.mypt.util.DialogHelper;

/**
 * OK on LibraryListActivity's question (211) about a group kept on the device: when deleting,
 * the choice of what to delete follows (106 for a folder, 107 for an album); otherwise the group
 * is renamed.
 */
final class ItemGroupDialogListener implements DialogInterface.OnClickListener {

    private final LibraryListActivity activity;
    private final boolean selectDeleteType;
    private final int type;
    private final String itemGroupId;
    private final String itemGroupName;

    ItemGroupDialogListener(LibraryListActivity activity, boolean selectDeleteType, int type, String itemGroupId,
            String itemGroupName) {
        this.activity = activity;
        this.selectDeleteType = selectDeleteType;
        this.type = type;
        this.itemGroupId = itemGroupId;
        this.itemGroupName = itemGroupName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (selectDeleteType) {
            DialogHelper.showDialog(type == 12 ? 106 : 107, activity);
        } else {
            activity.renameItemGroup(type, itemGroupId, itemGroupName);
        }
    }
}
