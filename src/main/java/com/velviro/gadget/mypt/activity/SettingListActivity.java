/*
 * The top-level settings list. It shows rows keyed 1 to 7 with values read from AppSettings, a
 * header row with the account email and a footer with the app version. A click opens the matching
 * sub-screen with a request code. onActivityResult stores the returned value in appSettings,
 * updates the row text and saves the settings through ItemRepository. The startActivityForResult
 * override and activityLaunching allow only one sub-screen to be launched at a time.
 */
package com.velviro.gadget.mypt.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.analytics.Analytics;
import app.model2.AuthPreferences;
import app.model2.AppSettings;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.support.SessionManager;
import com.velviro.gadget.mypt.util.ViewUtils;

public class SettingListActivity extends ListActivity {

    /**
     * Sent as EXTRA_EVENT_ID_LIST; SettingActivity indexes these arrays by the chosen option, so
     * each one needs an entry per option in its list.
     */
    static final int[] slideShowEventIds = {38, 39, 40};
    static final int[] mobileImageSizeEventIds = {41, 42};
    static final int[] wifiImageSizeEventIds = {43, 44};

    /**
     * Set when a launch goes through; cleared in onResume and onActivityResult.
     */
    boolean activityLaunching;
    SettingListAdapter settingsAdapter;

    /**
     * Loaded in onCreate, changed by onActivityResult and written back to ItemRepository after
     * every result.
     */
    AppSettings appSettings;
    AuthPreferences account;

    void setupItems() {
        settingsAdapter = new SettingListAdapter(this, this);
        settingsAdapter.addItem(1, getString(R.string.cache),
                getResources().getStringArray(R.array.cache_size_names)[appSettings.getMaxCacheSize()]);
        settingsAdapter.addItem(2, getString(R.string.slideshow),
                getResources().getStringArray(R.array.slide_show_type_names)[appSettings.getSlideShowType()]);
        // The mobile image-size row exists only when SessionManager reports a mobile network, so
        // row 3 is missing on devices without one.
        if (SessionManager.hasMobileNetwork()) {
            settingsAdapter.addItem(3,
                    getString(R.string.image_size_for_mobile),
                    getResources().getStringArray(R.array.display_image_size_names)[appSettings.getImageSizeForMobile()]);
        }
        settingsAdapter.addItem(4,
                getString(R.string.image_size_for_wifi),
                getResources().getStringArray(R.array.display_image_size_names)[appSettings.getImageSizeForWiFi()]);
        // Rows that open their own screens show a single space as their value.
        settingsAdapter.addItem(5, getString(R.string.private_mode_setting), " ");
        settingsAdapter.addItem(6, getString(R.string.home_slide_show_setting), " ");
        settingsAdapter.addItem(7, getString(R.string.share_app_title), " ");

        View header = getLayoutInflater().inflate(R.layout.setting_list_row, null);
        View footer = getLayoutInflater().inflate(R.layout.setting_list_footer, null);
        ((TextView) header.findViewById(R.id.value)).setText(account.getEmail());
        // Fills the footer with the installed versionName; if the lookup fails, the footer keeps
        // the text from its layout.
        try {
            ((TextView) footer).setText(getString(R.string.version_info,
                    getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName));
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The header's data object is the Integer 0, which onListItemClick reads as case 0; the
        // footer is not selectable.
        getListView().addHeaderView(header, 0, true);
        getListView().addFooterView(footer, null, false);
        setListAdapter(settingsAdapter);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.scroll_vertically_close_enter,
                R.anim.scroll_vertically_close_exit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning result ends the pending launch.
        activityLaunching = false;
        switch(requestCode) {
        case 1:
            if (resultCode == RESULT_OK) {
                // A missing extra turns auto login on.
                appSettings.setAutoLoginEnabled(data.getBooleanExtra("EXTRA_HOLD_LOGIN_ENABLED", true));
            }
            break;
        case 2:
            if (resultCode == RESULT_OK) {
                // Uses the same key sent to CacheSettingActivity, with index 1 as the default.
                int cacheSizeIndex = data.getIntExtra("EXTRA_CASHE_SIZE_INDEX", 1);
                settingsAdapter.setValue(1,
                        getResources().getStringArray(R.array.cache_size_names)[cacheSizeIndex]);
                appSettings.setMaxCacheSize(cacheSizeIndex);
            }
            break;
        case 3:
            if (resultCode == RESULT_OK) {
                int slideShowTypeIndex = data.getIntExtra("EXTRA_SELECTED_INDEX", 0);
                settingsAdapter.setValue(2,
                        getResources().getStringArray(R.array.slide_show_type_names)[slideShowTypeIndex]);
                appSettings.setSlideShowType(slideShowTypeIndex);
            }
            break;
        case 4:
            if (resultCode == RESULT_OK) {
                int mobileImageSizeIndex = data.getIntExtra("EXTRA_SELECTED_INDEX", 0);
                settingsAdapter.setValue(3,
                        getResources().getStringArray(R.array.display_image_size_names)[mobileImageSizeIndex]);
                appSettings.setImageSizeForMobile(mobileImageSizeIndex);
            }
            break;
        case 5:
            if (resultCode == RESULT_OK) {
                int wifiImageSizeIndex = data.getIntExtra("EXTRA_SELECTED_INDEX", 0);
                settingsAdapter.setValue(4,
                        getResources().getStringArray(R.array.display_image_size_names)[wifiImageSizeIndex]);
                appSettings.setImageSizeForWiFi(wifiImageSizeIndex);
            }
            break;
        case 6:
            if (resultCode == RESULT_OK) {
                // The sub-screen works with show-hidden-album, the opposite of private mode, so
                // the value is inverted: true from the screen stores private mode as false.
                appSettings.setPrivateModeEnabled(!data.getBooleanExtra("EXTRA_SHOW_HIDDEN_ALBUM", false));
            }
            break;
        case 7:
            if (resultCode == RESULT_OK) {
                appSettings.setHomeSlideShowAlbumId(data.getStringExtra("EXTRA_ITEM_GROUP_ID"));
            }
            break;
        }
        // Runs for every request code and result, including cancelled ones, so the settings are
        // saved after each sub-screen returns.
        settingsAdapter.notifyDataSetChanged();
        ItemRepository.setAppSettings(appSettings);
    }

    public void onCompleteButtonClick(View v) {
        // Closes with RESULT_OK through the overridden finish, which adds the vertical closing
        // animation.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_list);
        account = ItemRepository.getAccount();
        appSettings = ItemRepository.getAppSettings();
        setupItems();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        settingsAdapter = null;
        setListAdapter(null);
        ViewUtils.releaseViews(findViewById(R.id.root));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Dispatches on the row's item rather than its position. Case 0 is the header, and cases 1
        // to 7 use the numbers passed to addItem, so a missing mobile row does not shift the
        // cases.
        switch((Integer) l.getAdapter().getItem(position)) {
        case 0:
            Intent intent = new Intent(this, AccountSettingActivity.class);
            intent.putExtra("EXTRA_ACCOUNT_NAME", account.getEmail());
            intent.putExtra("EXTRA_HOLD_LOGIN_ENABLED", appSettings.isAutoLoginEnabled());
            startActivityForResult(intent, 1);
            break;
        case 1:
            intent = new Intent(this, CacheSettingActivity.class);
            intent.putExtra("EXTRA_CASHE_SIZE_INDEX", appSettings.getMaxCacheSize());
            startActivityForResult(intent, 2);
            break;
        case 2:
            intent = new Intent(this, SettingActivity.class);
            intent.putExtra("EXTRA_TITLE", R.string.slideshow);
            intent.putExtra("EXTRA_ITEM_LIST", R.array.slide_show_type_names);
            intent.putExtra("EXTRA_SELECTED_INDEX", appSettings.getSlideShowType());
            intent.putExtra("EXTRA_PAGE_ID", 34);
            intent.putExtra("EXTRA_EVENT_ID_LIST", slideShowEventIds);
            startActivityForResult(intent, 3);
            break;
        case 3:
            intent = new Intent(this, SettingActivity.class);
            intent.putExtra("EXTRA_TITLE", R.string.image_size_for_mobile);
            intent.putExtra("EXTRA_SUBTITLE", R.string.image_size_for_mobile_description);
            // The options come from display_detail_image_size_names, while the row value uses
            // display_image_size_names; the same stored index reads both arrays.
            intent.putExtra("EXTRA_ITEM_LIST", R.array.display_detail_image_size_names);
            intent.putExtra("EXTRA_SELECTED_INDEX", appSettings.getImageSizeForMobile());
            intent.putExtra("EXTRA_PAGE_ID", 35);
            intent.putExtra("EXTRA_EVENT_ID_LIST", mobileImageSizeEventIds);
            startActivityForResult(intent, 4);
            break;
        case 4:
            intent = new Intent(this, SettingActivity.class);
            intent.putExtra("EXTRA_TITLE", R.string.image_size_for_wifi);
            intent.putExtra("EXTRA_SUBTITLE", R.string.image_size_for_wifi_description);
            intent.putExtra("EXTRA_ITEM_LIST", R.array.display_detail_image_size_names);
            intent.putExtra("EXTRA_SELECTED_INDEX", appSettings.getImageSizeForWiFi());
            intent.putExtra("EXTRA_PAGE_ID", 36);
            intent.putExtra("EXTRA_EVENT_ID_LIST", wifiImageSizeEventIds);
            startActivityForResult(intent, 5);
            break;
        case 5:
            intent = new Intent(this, PrivateModeSettingActivity.class);
            intent.putExtra("EXTRA_SHOW_HIDDEN_ALBUM", !appSettings.isPrivateModeEnabled());
            startActivityForResult(intent, 6);
            break;
        case 6:
            intent = new Intent(this, HomeSlideShowSettingActivity.class);
            intent.putExtra("EXTRA_ITEM_GROUP_ID", appSettings.getHomeSlideShowAlbumId());
            startActivityForResult(intent, 7);
            break;
        case 7:
            // Started without a request code, so onActivityResult handles no result from this
            // screen.
            startActivity(new Intent(this, ShareAppSettingActivity.class));
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records page 31 each time the list comes to the front.
        Analytics.trackPage(31);

        activityLaunching = false;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Drops a launch while another is pending or while finishing, e.g. a double tap on a row
        // opens its screen once.
        if (!activityLaunching && !isFinishing()) {
            activityLaunching = true;
            super.startActivityForResult(intent, requestCode);
        }
    }
}
