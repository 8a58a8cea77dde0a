package com.velviro.gadget.mypt.activity;

import android.text.Editable;

/**
 * Enables the save button only while the album name holds more than blanks.
 */
final class AlbumNameWatcher extends AfterTextWatcher {

    private final RenameNewAlbumActivity activity;

    AlbumNameWatcher(RenameNewAlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The name is set in onCreate before saveButton is looked up.
        if (activity.saveButton != null) {
            activity.saveButton.setEnabled(s.toString().trim().length() > 0);
        }
    }
}
