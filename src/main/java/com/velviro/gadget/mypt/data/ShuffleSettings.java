package com.velviro.gadget.mypt.data;

import android.content.SharedPreferences;

/**
 * Whether the album book shows its pages in shuffled order. Off until the user turns it on.
 */
public class ShuffleSettings {
    private boolean shuffle;

    public ShuffleSettings(SharedPreferences preferences) {
        this.shuffle = preferences.getBoolean("albumBookShuffle", false);
    }

    public boolean isShuffle() {
        return this.shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public void save(SharedPreferences preferences) {
        preferences.edit().putBoolean("albumBookShuffle", this.shuffle).apply();
    }
}
