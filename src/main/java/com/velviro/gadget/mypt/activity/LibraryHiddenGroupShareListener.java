/*
 * Carries the type and id of the group asked about, from the dialog's creation to the OK tap, and
 * hands both to the activity's share call.
 */
package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on LibraryListActivity's question (245) whether to share a hidden group: it is shared.
 */
final class LibraryHiddenGroupShareListener implements DialogInterface.OnClickListener {

    private final LibraryListActivity activity;
    private final int type;
    private final String itemGroupId;

    LibraryHiddenGroupShareListener(LibraryListActivity activity, int type, String itemGroupId) {
        this.activity = activity;
        this.type = type;
        this.itemGroupId = itemGroupId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button index is not looked at, so any button this listener is set on shares the
        // group.
        activity.shareItemGroup(type, itemGroupId);
    }
}
