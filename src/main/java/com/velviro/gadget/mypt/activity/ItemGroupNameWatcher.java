package com.velviro.gadget.mypt.activity;

import android.text.Editable;

/**
 * Enables the save button only while the name holds more than blanks.
 */
final class ItemGroupNameWatcher extends AfterTextWatcher {

    private final RenameItemGroupActivity activity;

    ItemGroupNameWatcher(RenameItemGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (activity.saveButton != null) {
            activity.saveButton.setEnabled(s.toString().trim().length() > 0);
        }
    }
}
