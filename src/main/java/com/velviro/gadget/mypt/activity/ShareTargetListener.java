package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * A service picked in the share service list is returned to the caller. An app comes back with
 * its package, activity and label; any other entry is the mail service, sent without a package.
 */
final class ShareTargetListener implements DialogInterface.OnClickListener {

    private final Activity activity;
    private final List<?> services;

    ShareTargetListener(Activity activity, List<?> services) {
        this.activity = activity;
        this.services = services;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent result = new Intent();
        Object service = services.get(which);
        if (service instanceof ResolveInfo) {
            ResolveInfo app = (ResolveInfo) service;
            ActivityInfo info = app.activityInfo;
            result.putExtra("EXTRA_SHARE_PACKAGE_NAME", info.packageName);
            result.putExtra("EXTRA_SHARE_ACTIVITY_NAME", info.name);
            result.putExtra("EXTRA_SHARE_APP_NAME",
                    app.loadLabel(activity.getPackageManager()).toString());
        }
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
