package com.velviro.gadget.mypt.activity;

import android.app.Activity;

/**
 * Finishes the activity when the delay after a result or error screen is over.
 */
final class DelayedFinishTask implements Runnable {

    private final Activity activity;

    DelayedFinishTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
