package com.velviro.gadget.mypt.analytics;

import android.app.Activity;
import android.util.Log;

import com.velviro.gadget.mypt.datastore.AppPreferenceStore;

/**
 * Usage statistics by screen and by event name, sent only while the user has accepted the
 * statistics terms. No statistics service is part of this build, so each hit is written to the
 * log, like Analytics does.
 */
public final class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";

    private AnalyticsTracker() {
    }

    /**
     * A screen was shown; interactive tells whether the user opened it.
     */
    public static void trackScreen(Activity activity, int screenId, boolean interactive) {
        if (AppPreferenceStore.isFirebaseTermsAccepted()) {
            Log.i(TAG, "screen " + screenId + (activity != null ? " in " + activity.getClass().getSimpleName() : "")
                    + (interactive ? " (user)" : ""));
        }
    }

    public static void trackEvent(String category, String action, String label) {
        if (AppPreferenceStore.isFirebaseTermsAccepted()) {
            Log.i(TAG, "event " + category + "/" + action + "/" + label);
        }
    }
}
