package com.velviro.gadget.mypt.activity;

/**
 * Closes the download screen once the result has been shown long enough.
 */
final class DownloadFinishRunnable implements Runnable {

    private final DownloadActivity activity;

    DownloadFinishRunnable(DownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
