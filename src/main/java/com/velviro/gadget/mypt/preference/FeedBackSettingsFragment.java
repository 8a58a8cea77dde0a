/*
 * Shows a settings screen for the Firebase terms: one entry opens the terms page in
 * BrowserActivity, and two check boxes record whether the user accepts or declines. onCreate sets
 * up the action bar, inflates the preferences, attaches the link's intent and click tracking, then
 * loads both check boxes from the single accepted flag in AppPreferenceStore. Each box's click
 * handler writes that flag and re-syncs the pair, so the stored flag is the one source of truth.
 * onResume reports a screen view each time the screen returns.
 */
package com.velviro.gadget.mypt.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.ActionBar;

import app.util2.UrlFactory;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.BrowserActivity;
import com.velviro.gadget.mypt.analytics.AnalyticsTracker;
import com.velviro.gadget.mypt.datastore.AppPreferenceStore;
import settings.AppCompatPreferenceActivity;

public class FeedBackSettingsFragment extends PreferenceFragment {

    CheckBoxPreference acceptPreference;
    CheckBoxPreference declinePreference;

    /**
     * Both boxes read the same stored flag, one negated, so after this call exactly one is
     * checked; it does nothing if either box was not found.
     */
    @SuppressWarnings("deprecation")
    private void syncPreferenceStates() {
        if (acceptPreference != null && declinePreference != null) {
            acceptPreference.setChecked(AppPreferenceStore.isFirebaseTermsAccepted());
            declinePreference.setChecked(!AppPreferenceStore.isFirebaseTermsAccepted());
        }

    }

    private void setupActionBar(ActionBar actionBar) {

        actionBar.show();
        // The mask equals the options, so home and title are both switched on and every other
        // display option is left as it was.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(getResources().getString(R.string.feed_back_settings_preference_terms_of_firebase));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hosting activity must be an AppCompatPreferenceActivity, or this cast throws.
        setupActionBar(((AppCompatPreferenceActivity) getActivity()).getActionBarCompat());

        addPreferencesFromResource(R.xml.terms_of_firebase_settings_preference);

        // The framework starts this intent only when the click listener below returns false.
        findPreference(getResources().getString(R.string.preference_key_terms_of_firebase)).setIntent(
                new Intent(getActivity(), BrowserActivity.class).setData(UrlFactory.getFirebaseTermsUri())
                        .putExtra(Intent.EXTRA_TITLE, R.string.feed_back_settings_preference_terms_of_firebase)
                        .putExtra("ARGUMENT_IS_STAY_IN", false)
                        .putExtra("ARGUMENT_SHOULD_OPEN_BROWSER", true));

        findPreference(getResources().getString(R.string.preference_key_terms_of_firebase)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AnalyticsTracker.trackScreen(getActivity(), 29, false);

                // Returning false lets the attached BrowserActivity intent launch after the screen
                // view is tracked.
                return false;
            }
        });

        acceptPreference = (CheckBoxPreference) findPreference(getResources().getString(R.string.preference_key_terms_of_firebase_accept));
        declinePreference = (CheckBoxPreference) findPreference(getResources().getString(R.string.preference_key_terms_of_firebase_decline));

        syncPreferenceStates();

        // The two check boxes act as a radio pair: clicking the checked one keeps it checked.
        acceptPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The box has already toggled when this runs, so unchecked here means the user
                // tapped the box that was already checked. Example: accept off, tap, so it is now
                // on; the flag becomes true, and the sync turns decline off.
                if (acceptPreference.isChecked()) {
                    AppPreferenceStore.setFirebaseTermsAccepted(acceptPreference.isChecked());
                    AnalyticsTracker.trackEvent("setting", "firebase", "agree");
                    syncPreferenceStates();
                }
                else {
                    acceptPreference.setChecked(true);
                }
                return false;
            }
        });

        declinePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Same rule as accept: checked now means the user chose decline, so the stored
                // flag becomes false.
                if (declinePreference.isChecked()) {
                    AnalyticsTracker.trackEvent("setting", "firebase", "disagree");
                    AppPreferenceStore.setFirebaseTermsAccepted(!declinePreference.isChecked());
                    syncPreferenceStates();
                } else {
                    declinePreference.setChecked(true);
                }

                return false;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on first display.
        AnalyticsTracker.trackScreen(getActivity(), 28, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
