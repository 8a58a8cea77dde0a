package com.velviro.gadget.mypt.activity;

/**
 * Fades out the item pager's top and bottom bars (ItemActivity's hide timer).
 */
final class HideControlsRunnable implements Runnable {

    private final ItemActivity activity;

    HideControlsRunnable(ItemActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.topView.fadeOut();
        activity.bottomView.hideWithAnimation();
    }
}
