package com.velviro.gadget.mypt.activity;

import android.text.Editable;

/**
 * Keeps the typing position of the body field in view while the body grows.
 */
final class BodyWatcher extends AfterTextWatcher {

    private final MailMessageActivity activity;

    BodyWatcher(MailMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.bodyField.bringPointIntoView(activity.bodyField.getSelectionEnd());
    }
}
