package com.velviro.gadget.mypt.datastore;

import android.content.Context;
import android.content.SharedPreferences;

import com.velviro.gadget.mypt.MyptApplication;

/**
 * App-wide choices kept outside the account data: whether the user accepted the usage-statistics
 * terms. Not accepted until the user says so.
 */
public final class AppPreferenceStore {

    private static final String FILE = "firebaseTerms";
    private static final String KEY_ACCEPTED = "firebaseTermsAccepted";

    private AppPreferenceStore() {
    }

    private static SharedPreferences preferences() {
        return MyptApplication.getContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean isFirebaseTermsAccepted() {
        return preferences().getBoolean(KEY_ACCEPTED, false);
    }

    public static void setFirebaseTermsAccepted(boolean accepted) {
        preferences().edit().putBoolean(KEY_ACCEPTED, accepted).apply();
    }
}
