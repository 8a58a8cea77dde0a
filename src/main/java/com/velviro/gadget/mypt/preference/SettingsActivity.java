package com.velviro.gadget.mypt.preference;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import app.model2.AppSettings;
import com.velviro.gadget.mypt.activity.AccountSettingActivity;
import com.velviro.gadget.mypt.activity.CacheSettingActivity;
import com.velviro.gadget.mypt.activity.HomeSlideShowSettingActivity;
import com.velviro.gadget.mypt.data.ItemRepository;
import settings.AppCompatPreferenceActivity;

/**
 * Hosts the settings of a logged-in user (preference.SettingsFragment) with the AppCompat action bar.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added once; after a re-creation the restored one stays.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // The account, cache and home slide show screens answer the choice as a result, as to
        // SettingListActivity: they open for it with the current value under the same extra.
        AppSettings settings = ItemRepository.getAppSettings();
        String screen = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (screen.equals(AccountSettingActivity.class.getName())) {
            intent.putExtra("EXTRA_HOLD_LOGIN_ENABLED", settings.isAutoLoginEnabled());
        } else if (screen.equals(CacheSettingActivity.class.getName())) {
            intent.putExtra("EXTRA_CASHE_SIZE_INDEX", settings.getMaxCacheSize());
        } else if (screen.equals(HomeSlideShowSettingActivity.class.getName())) {
            intent.putExtra("EXTRA_ITEM_GROUP_ID", settings.getHomeSlideShowAlbumId());
        } else {
            super.startActivity(intent);
            return;
        }
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Saves what the screen answered (only its own extra); the fragment shows it on resume.
        if (resultCode == RESULT_OK && data != null) {
            AppSettings settings = ItemRepository.getAppSettings();
            if (data.hasExtra("EXTRA_HOLD_LOGIN_ENABLED")) {
                settings.setAutoLoginEnabled(data.getBooleanExtra("EXTRA_HOLD_LOGIN_ENABLED", true));
            }
            if (data.hasExtra("EXTRA_CASHE_SIZE_INDEX")) {
                settings.setMaxCacheSize(data.getIntExtra("EXTRA_CASHE_SIZE_INDEX", 1));
            }
            if (data.hasExtra("EXTRA_ITEM_GROUP_ID")) {
                settings.setHomeSlideShowAlbumId(data.getStringExtra("EXTRA_ITEM_GROUP_ID"));
            }
            ItemRepository.setAppSettings(settings);
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        // A row naming a fragment (the usage-data terms) shows it in place of the list; back returns.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, Fragment.instantiate(this, pref.getFragment(), pref.getExtras()))
                .addToBackStack(null)
                .commit();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes a fragment opened from a row, then the screen.
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return SettingsFragment.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
