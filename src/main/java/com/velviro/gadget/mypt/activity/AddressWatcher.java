package com.velviro.gadget.mypt.activity;

import android.text.Editable;

/**
 * Warns with dialog 231 as soon as the To field holds more than 100 recipients.
 */
final class AddressWatcher extends AfterTextWatcher {

    private final MailMessageActivity activity;

    AddressWatcher(MailMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (activity.countRecipients() > 100L) {
            activity.showDialog(231);
        }
    }
}
