package com.velviro.gadget.mypt.activity;

import android.text.Editable;

/**
 * Enables the save button only while the name field holds more than blanks.
 */
final class TextInputWatcher extends AfterTextWatcher {

    private final AddItemGroupActivity activity;

    TextInputWatcher(AddItemGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.saveButton.setEnabled(s.toString().trim().length() > 0);
    }
}
