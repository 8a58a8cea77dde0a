package com.velviro.gadget.mypt.activity;

/**
 * Posted by AlbumGridActivity when the fast scroll guide shows at the end: keeps the last row in view.
 */
final class ScrollToEndTask implements Runnable {

    private final AlbumGridActivity activity;

    ScrollToEndTask(AlbumGridActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.gridView.setSelection(activity.adapter.getCount() - 1);
    }
}
