package com.velviro.gadget.mypt.activity;

/**
 * Runs when the splash has been shown for its time: a share intent goes on to the upload
 * confirmation, anything else to home or login.
 */
final class SplashTimeoutTask implements Runnable {

    private final SplashActivity activity;

    SplashTimeoutTask(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (this.activity.isShareIntent) {
            this.activity.launchUploadConfirm();
        } else {
            this.activity.launchHomeOrLogin();
        }
    }
}
