package settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.ActionBar;

import app.model.ApiConstants;
import app.util2.UrlUtil;
import app.util2.UrlFactory;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.BrowserActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Taken from the system property, so the summary uses the platform's own line break.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        addPreferencesFromResource(R.xml.settings_preference_not_login);


        configureActionBar(((AppCompatPreferenceActivity) getActivity()).getActionBarCompat());

        // The notice URI is built from the default locale's country code and the app's lang
        // string.
        Uri uri = UrlUtil.buildUri(ApiConstants.UrlTemplate.NOTICE, Locale.getDefault().getCountry(), getString(R.string.lang));
        Preference preference = findPreference(getResources().getString(R.string.preference_key_notice));
        preference.setIntent(new Intent(Intent.ACTION_VIEW, uri));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning false lets Preference carry on with its default click handling, which
                // starts the intent set above; the same holds for every listener in this method.
                return false;
            }
        });

        preference = findPreference(getResources().getString(R.string.preference_key_help));
        preference.setIntent(new Intent(Intent.ACTION_VIEW, UrlFactory.getInfoUri(Locale.getDefault().getCountry())));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });

        preference = findPreference(getResources().getString(R.string.preference_key_privacy_policy));
        // EXTRA_TITLE carries the int resource id, not the resolved text, and the two boolean
        // extras go under these literal key strings, which must match what BrowserActivity looks
        // up.
        preference.setIntent(new Intent(getActivity(), BrowserActivity.class)
                .setData(UrlFactory.getPrivacyPolicyUri(null, Locale.getDefault().getCountry()))
                .putExtra(Intent.EXTRA_TITLE, R.string.privacy_policy)
                .putExtra("ARGUMENT_IS_STAY_IN", false)
                .putExtra("ARGUMENT_SHOULD_OPEN_BROWSER", true));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });

        preference = findPreference(getResources().getString(R.string.preference_key_terms));
        preference.setIntent(new Intent(getActivity(), BrowserActivity.class)
                .setData(UrlFactory.getTermsUri(null, Locale.getDefault().getCountry()))
                .putExtra(Intent.EXTRA_TITLE, R.string.terms)
                .putExtra("ARGUMENT_IS_STAY_IN", false)
                .putExtra("ARGUMENT_SHOULD_OPEN_BROWSER", true));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });

        preference = findPreference(getResources().getString(R.string.preference_key_cookie_policy));
        preference.setIntent(new Intent(getActivity(), BrowserActivity.class)
                .setData(UrlFactory.getCookieNoticeUri(null, Locale.getDefault().getCountry()))
                .putExtra(Intent.EXTRA_TITLE, R.string.cookie_policy)
                .putExtra("ARGUMENT_IS_STAY_IN", false)
                .putExtra("ARGUMENT_SHOULD_OPEN_BROWSER", true));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });

        preference = findPreference(getResources().getString(R.string.preference_key_terms_of_application));
        preference.setIntent(new Intent(getActivity(), BrowserActivity.class)
                .setData(UrlFactory.getEulaUri())
                .putExtra(Intent.EXTRA_TITLE, R.string.terms_of_application_link)
                .putExtra("ARGUMENT_IS_STAY_IN", false)
                .putExtra("ARGUMENT_SHOULD_OPEN_BROWSER", true));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });

        //Version info
        try {
            //copyright year
            DateFormat dataFormatter = new SimpleDateFormat("yyyy", Locale.getDefault());
            // The yyyy pattern gives the four-digit current year, which fills the argument of
            // copy_right.
            Date toDay = new Date(System.currentTimeMillis());

            preference = findPreference(getResources().getString(R.string.preference_key_version_info));
            preference.setSummary(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES).versionName
                    + LINE_SEPARATOR + LINE_SEPARATOR
                    + getString(R.string.copy_right, dataFormatter.format(toDay)));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    private void configureActionBar(ActionBar actionBar) {
        actionBar.show();
        // Passing the same flags as value and mask turns title and home on and leaves all other
        // display options as they were.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);

        //アクションバータイトル設定
        actionBar.setTitle(getResources().getString(R.string.settings));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplied on every resume, so the title and display options are set again whenever the
        // fragment returns to the foreground.
        configureActionBar(((AppCompatPreferenceActivity) getActivity()).getActionBarCompat());
    }
}
