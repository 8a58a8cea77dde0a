/*
 * Passes the entry clicked in a share list to the owning screen's enterShareMode; each
 * package-private constructor binds one screen's method as a Consumer for the private constructor
 * to keep.
 */
package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.function.Consumer;

/**
 * An app picked in the share list (150) of CategoryActivity, AlbumGridActivity or
 * LibraryListActivity: the screen goes to share mode for it.
 */
final class ShareTargetDialogListener implements DialogInterface.OnClickListener {

    private final Consumer<ResolveInfo> shareMode;
    private final List<?> shareApps;

    ShareTargetDialogListener(CategoryActivity activity, List<?> shareApps) {
        this(activity::enterShareMode, shareApps);
    }

    ShareTargetDialogListener(AlbumGridActivity activity, List<?> shareApps) {
        this(activity::enterShareMode, shareApps);
    }

    ShareTargetDialogListener(LibraryListActivity activity, List<?> shareApps) {
        this(activity::enterShareMode, shareApps);
    }

    private ShareTargetDialogListener(Consumer<ResolveInfo> shareMode, List<?> shareApps) {
        this.shareMode = shareMode;
        this.shareApps = shareApps;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Object app = shareApps.get(which);
        // The index which picks from shareApps directly, so the list's order must match the
        // dialog's; an entry that is not a ResolveInfo reaches enterShareMode as null.
        shareMode.accept(app instanceof ResolveInfo ? (ResolveInfo) app : null);
    }
}
