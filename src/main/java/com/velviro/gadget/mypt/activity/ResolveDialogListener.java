package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * An app picked in LibraryListActivity's share list (150): the screen goes to share mode for it.
 */
final class ResolveDialogListener implements DialogInterface.OnClickListener {

    private final LibraryListActivity activity;
    private final List<?> shareApps;

    ResolveDialogListener(LibraryListActivity activity, List<?> shareApps) {
        this.activity = activity;
        this.shareApps = shareApps;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Object app = shareApps.get(which);
        activity.enterShareMode(app instanceof ResolveInfo ? (ResolveInfo) app : null);
    }
}
