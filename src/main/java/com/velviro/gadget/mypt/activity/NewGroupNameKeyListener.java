package com.velviro.gadget.mypt.activity;

import android.view.View;

import com.velviro.gadget.mypt.util.EnterKeyListener;

/**
 * The enter key in the name field saves, as the save button does, while that button is enabled.
 */
final class NewGroupNameKeyListener extends EnterKeyListener {

    private final AddItemGroupActivity activity;

    NewGroupNameKeyListener(AddItemGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onEnter(View v) {
        if (activity.saveButton.isEnabled()) {
            activity.save();
        }
    }
}
