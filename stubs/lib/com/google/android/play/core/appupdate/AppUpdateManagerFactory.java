package com.google.android.play.core.appupdate;

import android.content.Context;

/**
 * Stand-in for the store's in-app update library, which this build cannot have: see AppUpdateManager.
 */
public final class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context.getApplicationContext());
    }
}
