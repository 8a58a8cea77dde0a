/*
 * Extends Switch to block clicks on a linked view for the length of each touch on the switch. The
 * view is linked with setShareButton, and a null link disables the blocking.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

public class ShareSwitch extends Switch {

    private View shareButton;

    public ShareSwitch(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // ACTION_UP or ACTION_CANCEL restores clickability.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (shareButton != null) {
                    shareButton.setClickable(true);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                if (shareButton != null) {
                    shareButton.setClickable(false);
                }
                break;
            default:
                break;
        }
        // The event still reaches Switch in every case, so toggling and dragging behave as usual.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setShareButton(final View shareButton) {
        this.shareButton = shareButton;
    }
}
