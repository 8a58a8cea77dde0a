package com.velviro.gadget.mypt.activity;

import android.view.View;
import android.widget.EditText;

/**
 * A field of the mail form that gets the focus puts its cursor after the text already there.
 */
final class MailCursorToEndListener implements View.OnFocusChangeListener {

    private final MailMessageActivity activity;

    MailCursorToEndListener(MailMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && !activity.isFinishing() && v instanceof EditText) {
            EditText field = (EditText) v;
            field.setSelection(field.length());
        }
    }
}
