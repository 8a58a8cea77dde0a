package com.velviro.gadget.mypt.activity;

import android.text.Editable;

/**
 * Typing a title switches the item to its edited name, until the user has switched that off by
 * hand (autoCheckOn then stays false).
 */
final class TitleTextWatcher extends AfterTextWatcher {

    private final EditItemTitleActivity activity;

    TitleTextWatcher(EditItemTitleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (activity.autoCheckOn) {
            activity.setUseEditName(true);
        }
    }
}
