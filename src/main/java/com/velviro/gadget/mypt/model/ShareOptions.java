package com.velviro.gadget.mypt.model;

import android.content.SharedPreferences;

/**
 * The share choices last confirmed by the user: whether viewers may download, and whether the
 * location is kept in the shared items. Both default to true.
 */
public class ShareOptions {
    private boolean allowDownload;
    private boolean locationEnabled;

    public ShareOptions(boolean allowDownload, boolean locationEnabled) {
        this.allowDownload = allowDownload;
        this.locationEnabled = locationEnabled;
    }

    public ShareOptions(SharedPreferences preferences) {
        this(preferences.getBoolean("shareAllowDownload", true),
                preferences.getBoolean("shareLocationEnabled", true));
    }

    public boolean isAllowDownload() {
        return this.allowDownload;
    }

    public boolean isLocationEnabled() {
        return this.locationEnabled;
    }

    public void save(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("shareAllowDownload", this.allowDownload);
        editor.putBoolean("shareLocationEnabled", this.locationEnabled);
        editor.apply();
    }
}
