package com.velviro.gadget.mypt.model;

import android.content.SharedPreferences;

/**
 * Upload state kept in the preferences passed in. appStarted tells whether the app has been started
 * from its launcher since the data was cleared.
 */
public class UploadSettings {
    private boolean appStarted;

    public UploadSettings(SharedPreferences preferences) {
        this.appStarted = preferences.getBoolean("appStarted", false);
    }

    public boolean isAppStarted() {
        return this.appStarted;
    }

    public void setAppStarted(boolean appStarted) {
        this.appStarted = appStarted;
    }

    public void save(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("appStarted", this.appStarted);
        editor.apply();
    }
}
