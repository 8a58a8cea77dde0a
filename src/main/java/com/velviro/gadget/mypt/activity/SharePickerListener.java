package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * An app picked in AlbumGridActivity's share list (150): the grid goes to share mode for it.
 */
final class SharePickerListener implements DialogInterface.OnClickListener {

    private final AlbumGridActivity activity;
    private final List<?> shareApps;

    SharePickerListener(AlbumGridActivity activity, List<?> shareApps) {
        this.activity = activity;
        this.shareApps = shareApps;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Object app = shareApps.get(which);
        activity.enterShareMode(app instanceof ResolveInfo ? (ResolveInfo) app : null);
    }
}
