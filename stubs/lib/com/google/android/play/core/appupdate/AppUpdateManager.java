package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the store's in-app update manager. The app asks it only after its own server has
 * said that this version must be updated; the update itself happens on the store's page for the
 * app. So an update counts as available (immediate type) when an app that shows that page is
 * installed, and as unknown when none is.
 */
public final class AppUpdateManager {

    private final Context context;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    /**
     * A task already complete; as with any task, success listeners are called on the main thread.
     */
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        final boolean storeAvailable =
                storeIntent().resolveActivity(context.getPackageManager()) != null;
        return Tasks.forResult(new AppUpdateInfo(context.getPackageName(),
                storeAvailable ? 2 : 0, storeAvailable));
    }

    /**
     * Opens the store page of the app; the result comes back to the activity with requestCode.
     */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity,
            int requestCode) throws IntentSender.SendIntentException {
        if (!info.isUpdateTypeAllowed(updateType)) {
            return false;
        }
        Intent intent = storeIntent();
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            throw new IntentSender.SendIntentException("no store app for " + info.packageName());
        }
        activity.startActivityForResult(intent, requestCode);
        return true;
    }

    private Intent storeIntent() {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
    }
}
