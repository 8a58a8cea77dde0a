package com.velviro.gadget.mypt.activity;

import android.text.Editable;

/**
 * Keeps the typed album name, which is saved with the state and set again after the layout is
 * rebuilt.
 */
final class ImageNameWatcher extends AfterTextWatcher {

    private final ShareItemSettingActivity activity;

    ImageNameWatcher(ShareItemSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.albumName = s.toString();
    }
}
