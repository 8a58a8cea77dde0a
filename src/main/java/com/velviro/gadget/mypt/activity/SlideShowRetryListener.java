package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * OK on a load error of the slide show: loads again what failed.
 */
final class SlideShowRetryListener implements DialogInterface.OnClickListener {

    private final ItemSlideShowActivity activity;

    SlideShowRetryListener(ItemSlideShowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.adapter != null) {
            activity.adapter.retry();
        }
    }
}
