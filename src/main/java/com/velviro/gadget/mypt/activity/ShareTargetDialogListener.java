package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * An app picked in CategoryActivity's share list (150): the screen goes to share mode for it.
 */
final class ShareTargetDialogListener implements DialogInterface.OnClickListener {

    private final CategoryActivity activity;
    private final List<?> shareApps;

    ShareTargetDialogListener(CategoryActivity activity, List<?> shareApps) {
        this.activity = activity;
        this.shareApps = shareApps;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Object app = shareApps.get(which);
        activity.enterShareMode(app instanceof ResolveInfo ? (ResolveInfo) app : null);
    }
}
