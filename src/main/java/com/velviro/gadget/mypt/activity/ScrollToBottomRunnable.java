/*
 * Selects the last tile of ShareNeosAlbumActivity's grid when run.
 */
package com.velviro.gadget.mypt.activity;

/**
 * Scrolls ShareNeosAlbumActivity's grid to its last tile.
 */
final class ScrollToBottomRunnable implements Runnable {

    private final ShareNeosAlbumActivity activity;

    ScrollToBottomRunnable(ShareNeosAlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The count is read when the task runs, so tiles added after posting are included.
        activity.gridView.setSelection(activity.gridView.getCount() - 1);
    }
}
