package com.velviro.gadget.mypt.activity;

/**
 * One step of AlbumBookActivity's slide show: the next page (after the last, the first) is shown.
 */
final class SlideShowTask implements Runnable {

    private final AlbumBookActivity activity;

    SlideShowTask(AlbumBookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        int next = activity.currentPosition + 1 < activity.pagerAdapter.getCount() ? activity.currentPosition + 1 : 0;
        activity.slideShowStartTime = System.currentTimeMillis();
        activity.pager.setCurrentItem(next, next != 0);
        activity.advanceSlideShow();
    }
}
