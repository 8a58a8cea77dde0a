package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

/**
 * Cancel on a load error of the slide show: the slide show ends.
 */
final class SlideShowCancelListener implements DialogInterface.OnClickListener {

    private final ItemSlideShowActivity activity;

    SlideShowCancelListener(ItemSlideShowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onBackPressed();
    }
}
