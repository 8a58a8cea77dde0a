package com.velviro.gadget.mypt.analytics;

import android.util.Log;

/**
 * Usage tracking by numeric page and event codes. No analytics service is part of this build, so
 * each hit is written to the log.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    /**
     * A screen was shown.
     */
    public static void trackPage(int pageId) {
        Log.i(TAG, "page " + pageId);
    }

    /**
     * The user did something the codes count.
     */
    public static void trackEvent(int eventId) {
        Log.i(TAG, "event " + eventId);
    }
}
