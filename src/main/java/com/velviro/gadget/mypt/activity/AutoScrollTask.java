package com.velviro.gadget.mypt.activity;

/**
 * Run by AlbumBookActivity some time after the last touch: the bars fade out.
 */
final class AutoScrollTask implements Runnable {

    private final AlbumBookActivity activity;

    AutoScrollTask(AlbumBookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.topView.fadeOut();
        activity.bottomView.fadeOut();
    }
}
