package com.velviro.gadget.mypt.activity;

import android.view.View;

import com.velviro.gadget.mypt.util.EnterKeyListener;

/**
 * The enter key in the name field saves the name while the save button is enabled.
 */
final class ItemGroupNameKeyListener extends EnterKeyListener {

    private final RenameItemGroupActivity activity;

    ItemGroupNameKeyListener(RenameItemGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onEnter(View v) {
        if (activity.saveButton.isEnabled()) {
            activity.saveItemGroup();
        }
    }
}
