package com.velviro.gadget.mypt.preference;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.ActionBar;

import app.broadcast.ConnectivityReceiver;
import app.model.ApiConstants;
import app.util2.UrlFactory;
import app.util2.UrlUtil;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.BrowserActivity;
import com.velviro.gadget.mypt.activity.UploadDownloadListActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import settings.AppCompatPreferenceActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsFragment extends PreferenceFragment {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Forces the action bar visible. The mask limits the change to the title and home flags and
     * turns both on, so other display options stay as they were.
     */
    private void configureActionBar(ActionBar actionBar) {

        actionBar.show();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME,
                ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setTitle(getResources().getString(R.string.settings));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_preference);
        configureActionBar(((AppCompatPreferenceActivity) getActivity()).getActionBarCompat());

        // The summary and the account screen's extra both read the email from DataCache's account,
        // so what the row shows and what the next screen receives match.
        findPreference(getResources().getString(R.string.preference_key_account)).setSummary(DataCache.getAccount().getEmail());
        // The account screen shows the name it is given (EXTRA_ACCOUNT_NAME), as from SettingListActivity.
        findPreference(getResources().getString(R.string.preference_key_account)).getIntent().putExtra("EXTRA_ACCOUNT_NAME", DataCache.getAccount().getEmail());

        // Replaces whatever intent the XML gave this row with an explicit one for the
        // upload/download list.
        findPreference(getResources().getString(R.string.preference_key_upload_download)).setIntent(new Intent(getActivity(), UploadDownloadListActivity.class));

        final ListPreference mobileImageSize = (ListPreference) findPreference(getResources().getString(R.string.preference_key_mobile_image_size));
        // Returning false from a click listener leaves the default handling in place, so the list
        // dialog still opens.
        mobileImageSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });
        mobileImageSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference pref = (ListPreference) preference;
                // findIndexOfValue returns -1 when newValue matches none of the entry values.
                int idx = pref.findIndexOfValue((String) newValue);

                // The summary falls back from the matching entry label to the raw value, then to
                // the existing summary. For example, with values {"0","1"} and entries
                // {"Small","Large"}, choosing "1" gives idx 1 and the summary "Large".
                pref.setSummary(idx >= 0 ? pref.getEntries()[idx] : newValue != null ? (String)newValue : pref.getSummary());
                // Returning true lets the new value be saved; false would reject the change.
                return true;
            }
        });
        // The starting summary uses the same fallback order as the change listener, so the row
        // reads the same before and after a change.
        mobileImageSize.setSummary(mobileImageSize.getEntry() != null ? mobileImageSize.getEntry() : mobileImageSize.getValue() != null ? mobileImageSize.getValue() : mobileImageSize.getSummary());

        // Wired the same way as the mobile size list, under the Wi-Fi key.
        final ListPreference wifiImageSize = (ListPreference) findPreference(getResources().getString(R.string.preference_key_wifi_image_size));
        wifiImageSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });
        wifiImageSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference pref = (ListPreference) preference;
                int idx = pref.findIndexOfValue((String) newValue);

                pref.setSummary(idx >= 0 ? pref.getEntries()[idx] : newValue != null ? (String)newValue : pref.getSummary());
                return true;
            }
        });
        wifiImageSize.setSummary(wifiImageSize.getEntry() != null ? wifiImageSize.getEntry() : wifiImageSize.getValue() != null ? wifiImageSize.getValue() : wifiImageSize.getSummary());

        final Preference homeSlideShow = findPreference(getResources().getString(R.string.preference_key_home_slide_show));
        // Clicks return false and changes return true, so this preference and the share list
        // behave as if no listeners were set and keep their default storage.
        homeSlideShow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });
        homeSlideShow.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return true;
            }
        });

        final Preference shareAppList = findPreference(getResources().getString(R.string.preference_key_share_app_list));
        shareAppList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });
        shareAppList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return true;
            }
        });

        // The notice address is built from the device's region code and the app's lang string.
        // ACTION_VIEW hands it to whichever app handles the URI.
        Uri uri = UrlUtil.buildUri(ApiConstants.UrlTemplate.NOTICE, Locale.getDefault().getCountry(), getString(R.string.lang));

        final Preference notice = findPreference(getResources().getString(R.string.preference_key_notice));
        notice.setIntent(new Intent(Intent.ACTION_VIEW, uri));
        notice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });

        Preference help = findPreference(getResources().getString(R.string.preference_key_help));
        // The help page is chosen by region only.
        help.setIntent(new Intent(Intent.ACTION_VIEW, UrlFactory.getInfoUri(Locale.getDefault().getCountry())));
        help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });

        Preference privacyPolicy = findPreference(getResources().getString(R.string.preference_key_privacy_policy));
        // Legal pages open in BrowserActivity with the URI as data, the title as a resource id (an
        // int, not text) in EXTRA_TITLE, and the two ARGUMENT_ flags. The privacy, terms and
        // cookie URIs take a null first argument and the region; the EULA URI takes no arguments.
        privacyPolicy.setIntent(new Intent(getActivity(), BrowserActivity.class).setData(UrlFactory.getPrivacyPolicyUri(null, Locale.getDefault().getCountry())).putExtra(Intent.EXTRA_TITLE, R.string.privacy_policy).putExtra("ARGUMENT_IS_STAY_IN", false).putExtra("ARGUMENT_SHOULD_OPEN_BROWSER", true));
        privacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });

        Preference terms = findPreference(getResources().getString(R.string.preference_key_terms));
        terms.setIntent(new Intent(getActivity(), BrowserActivity.class).setData(UrlFactory.getTermsUri(null, Locale.getDefault().getCountry())).putExtra(Intent.EXTRA_TITLE, R.string.terms).putExtra("ARGUMENT_IS_STAY_IN", false).putExtra("ARGUMENT_SHOULD_OPEN_BROWSER", true));
        terms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });

        Preference cookiePolicy = findPreference(getResources().getString(R.string.preference_key_cookie_policy));
        cookiePolicy.setIntent(new Intent(getActivity(), BrowserActivity.class).setData(UrlFactory.getCookieNoticeUri(null, Locale.getDefault().getCountry())).putExtra(Intent.EXTRA_TITLE, R.string.cookie_policy).putExtra("ARGUMENT_IS_STAY_IN", false).putExtra("ARGUMENT_SHOULD_OPEN_BROWSER", true));
        cookiePolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });

        Preference termsOfApplication = findPreference(getResources().getString(R.string.preference_key_terms_of_application));
        termsOfApplication.setIntent(new Intent(getActivity(), BrowserActivity.class).setData(UrlFactory.getEulaUri()).putExtra(Intent.EXTRA_TITLE, R.string.terms_of_application_link).putExtra("ARGUMENT_IS_STAY_IN", false).putExtra("ARGUMENT_SHOULD_OPEN_BROWSER", true));
        termsOfApplication.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });

        try {
            DateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
            Date currentDate = new Date(System.currentTimeMillis());

            Preference version = findPreference(getResources().getString(R.string.preference_key_version_info));
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES).versionName;

            // Produces the version name, a blank line, then the copy_right string with the current
            // year filled in.
            version.setSummary(versionName + LINE_SEPARATOR + LINE_SEPARATOR + getString(R.string.copy_right, yearFormat.format(currentDate)));

        } catch (PackageManager.NameNotFoundException e) {
            // version info stays empty
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // getMaxCacheSize is used directly as an index into settings_max_cache_size_entries, so it
        // must stay within that array's bounds. Reading it on each resume shows a change made on
        // another screen.
        findPreference(getResources().getString(R.string.preference_key_cache)).setSummary(getResources().getStringArray(R.array.settings_max_cache_size_entries)[DataCache.getAppSettings().getMaxCacheSize()]);
        // The mobile image-size list is enabled only while ConnectivityReceiver reports the SIM as
        // ready, and this is checked again on every resume.
        findPreference(getResources().getString(R.string.preference_key_mobile_image_size)).setEnabled(ConnectivityReceiver.isSimReady());


        // Reapplied on each resume, so the settings title and display options are restored
        // whenever this screen comes back to the foreground.
        configureActionBar(((AppCompatPreferenceActivity) getActivity()).getActionBarCompat());

    }
}
