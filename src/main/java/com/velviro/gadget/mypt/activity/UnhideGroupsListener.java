package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on LibraryListActivity's question (111) whether to show the hidden groups again.
 */
final class UnhideGroupsListener implements DialogInterface.OnClickListener {

    private final LibraryListActivity activity;

    UnhideGroupsListener(LibraryListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.unhideSelectedItems();
    }
}
