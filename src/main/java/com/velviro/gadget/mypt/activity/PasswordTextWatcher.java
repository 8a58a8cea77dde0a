package com.velviro.gadget.mypt.activity;

import android.text.Editable;

/**
 * Keeps the typed password for the saved state and enables OK only for an acceptable password.
 */
final class PasswordTextWatcher extends AfterTextWatcher {

    private final SharePasswordSettingActivity activity;

    PasswordTextWatcher(SharePasswordSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.savedPassword = s.toString();
        activity.okButton.setEnabled(activity.shouldEnableOk());
    }
}
