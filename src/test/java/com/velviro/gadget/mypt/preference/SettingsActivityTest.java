/*
 * Tests the settings screens against a logged-in stub, driving each preference list as a user
 * would and checking both the summaries shown and what DataCache or AppPreferenceStore holds.
 * shown fetches the preference fragment hosted in the content view. tap clicks a preference's row
 * by matching the list item to the preference object, then idles the main looper so dialogs and
 * started activities appear. Screens started from a row are checked through the intent Robolectric
 * records, and where a result matters it is fed back with receiveResult. Values that survive into
 * a freshly built activity show they were stored.
 */
package com.velviro.gadget.mypt.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.TestSupport;
import com.velviro.gadget.mypt.activity.AccountSettingActivity;
import com.velviro.gadget.mypt.activity.BrowserActivity;
import com.velviro.gadget.mypt.activity.CacheSettingActivity;
import com.velviro.gadget.mypt.activity.HomeSlideShowSettingActivity;
import com.velviro.gadget.mypt.datastore.AppPreferenceStore;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.BrowserFragment;
import com.velviro.gadget.mypt.model.item.ItemGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.model2.AppSettings;
import photoservice.PhotoServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private PhotoServiceStub stub;

    @Before
    public void logIn() throws Exception {
        // Logs in with no seeded photos; the slide show test seeds its own.
        stub = TestSupport.loggedIn(0);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static PreferenceFragment shown(Activity activity) {
        // These screens use framework fragments, so the lookup goes through getFragmentManager
        // rather than the support one.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of that preference in the screen's list, as the user does. */
    private static void tap(PreferenceFragment fragment, Preference preference) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches by identity, since the list's items are the Preference objects; the click
            // passes a null view with the row's position and id.
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        // Idling runs the click's handlers so any dialog or started activity is in place before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void imageSizeChosenInTheListIsStoredAndShownAgainAfterARestart() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceFragment settings = shown(controller.get());
        assertEquals("user@example.com", settings.findPreference("account").getSummary());
        assertEquals("Small", settings.findPreference("imageSizeForWiFi").getSummary());

        // Opens the size dialog; its row 2 is Large, which must be stored as the value 2.
        tap(settings, settings.findPreference("imageSizeForWiFi"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Large", settings.findPreference("imageSizeForWiFi").getSummary());
        // Destroying and building a new activity proves the choice was stored, not just kept in
        // the fragment.
        controller.pause().stop().destroy();

        settings = shown(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        assertEquals("Large", settings.findPreference("imageSizeForWiFi").getSummary());
        assertEquals(2, DataCache.getAppSettings().getImageSizeForWiFi());
    }

    @Test
    public void cacheRowShowsTheSizeStoredElsewhereWhenResumedAndOpensTheCacheScreen() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceFragment settings = shown(controller.get());
        // 500 MB is the summary before any change.
        assertEquals("500 MB", settings.findPreference("maxCacheSize").getSummary());
        AppSettings stored = DataCache.getAppSettings();
        // Writes 5 through DataCache, bypassing the screen; once the screen resumes its summary
        // must read No limit.
        stored.setMaxCacheSize(5);
        DataCache.setAppSettings(stored);

        controller.pause().resume();
        assertEquals("No limit", settings.findPreference("maxCacheSize").getSummary());
        tap(settings, settings.findPreference("maxCacheSize"));
        assertEquals(CacheSettingActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the home slide show screen from its row, as the settings open it, and waits for its albums. */
    private static HomeSlideShowSettingActivity openHomeSlideShow(SettingsActivity activity, Intent[] started)
            throws InterruptedException {
        PreferenceFragment settings = shown(activity);
        tap(settings, settings.findPreference("homeSlideShowAlbumId"));
        // The row starts the slide show screen for a result; the intent goes back through started
        // so the caller can both build the screen and deliver its result.
        started[0] = shadowOf(activity).getNextStartedActivityForResult().intent;
        HomeSlideShowSettingActivity screen =
                Robolectric.buildActivity(HomeSlideShowSettingActivity.class, started[0]).setup().get();
        ListView albums = screen.getListView();
        // Four rows must be listed once the albums have loaded.
        TestSupport.waitFor(() -> albums.getAdapter().getCount() == 4, 20);
        return screen;
    }

    @Test
    public void albumChosenFromTheHomeSlideShowRowIsSavedAndTickedWhenOpenedAgain() throws Exception {
        stub.seed(6);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Intent[] started = new Intent[1];
        HomeSlideShowSettingActivity screen = openHomeSlideShow(activity, started);
        ListView albums = screen.getListView();
        // Beach is row 2 or row 3; the check picks whichever holds it.
        int beach = ((ItemGroup) albums.getAdapter().getItem(2)).getName().equals("Beach") ? 2 : 3;
        albums.performItemClick(null, beach, beach);
        TestSupport.tap(TestSupport.find(screen.getWindow().getDecorView(), "Done"));
        // The two activities were built separately, so the screen's result is handed to the
        // settings activity by hand.
        shadowOf(activity).receiveResult(started[0], shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        String beachId = ((ItemGroup) albums.getAdapter().getItem(beach)).getId();
        assertEquals(beachId, DataCache.getAppSettings().getHomeSlideShowAlbumId());

        screen = openHomeSlideShow(activity, started);
        // Opening again must pass the saved album id in the intent.
        assertEquals(beachId, started[0].getStringExtra("EXTRA_ITEM_GROUP_ID"));
        CheckedTextView ticked = null;
        // Keeps the last checked row; if none is checked, ticked stays null and getText fails the
        // test.
        for (View row : TestSupport.views(screen, R.id.text)) {
            ticked = ((CheckedTextView) row).isChecked() ? (CheckedTextView) row : ticked;
        }
        assertEquals("Beach", ticked.getText().toString());
    }

    @Test
    public void accountRowOpensTheAccountScreenWithTheLoggedInName() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment settings = shown(activity);
        tap(settings, settings.findPreference("account"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountSettingActivity.class.getName(), started.getComponent().getClassName());
        Activity account = Robolectric.buildActivity(AccountSettingActivity.class, started).setup().get();
        assertEquals("user@example.com", ((TextView) account.findViewById(R.id.account_name)).getText().toString());
    }

    @Test
    public void usageDataRowOpensItsTermsWhereOneOfTheTwoChoicesStaysTicked() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceScreen screen = shown(controller.get()).getPreferenceScreen();
        Preference usageData = null;
        // Finds the row by the fragment class it opens; if several match, the last one wins.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (FeedBackSettingsFragment.class.getName().equals(screen.getPreference(i).getFragment())) {
                usageData = screen.getPreference(i);
            }
        }
        tap(shown(controller.get()), usageData);

        PreferenceFragment terms = shown(controller.get());
        assertTrue(terms instanceof FeedBackSettingsFragment);
        CheckBoxPreference accept = (CheckBoxPreference) terms.findPreference("terms_of_firebase_accept");
        CheckBoxPreference decline = (CheckBoxPreference) terms.findPreference("terms_of_firebase_decline");
        // Decline is ticked at first; tapping accept stores the acceptance and unticks decline.
        assertTrue(decline.isChecked());
        tap(terms, accept);
        assertTrue(AppPreferenceStore.isFirebaseTermsAccepted());
        assertFalse(decline.isChecked());
        // A second tap on accept must not untick it, so accept stays ticked and the stored
        // acceptance holds.
        tap(terms, accept);
        assertTrue(accept.isChecked());
        assertTrue(AppPreferenceStore.isFirebaseTermsAccepted());

        // Back pops the terms fragment and returns to the main settings fragment without finishing
        // the activity.
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(controller.get()) instanceof SettingsFragment);
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void beforeLoginThePrivacyPolicyOpensInTheBrowserScreen() {
        ActivityController<NotLoginSettingsActivity> controller =
                Robolectric.buildActivity(NotLoginSettingsActivity.class).setup();
        PreferenceFragment settings = shown(controller.get());
        tap(settings, settings.findPreference("privacy_policy"));

        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
        // The policy URL is built on the stub's base URL, and the title arrives as a string
        // resource id in EXTRA_TITLE.
        assertTrue(opened.getDataString(), opened.getDataString().startsWith(stub.url() + "/privacy/"));
        assertEquals(R.string.privacy_policy, opened.getIntExtra(Intent.EXTRA_TITLE, 0));

        // Built from the recorded intent, the browser must show that title and load exactly the
        // intent's URL in its WebView.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, opened).setup().get();
        assertEquals("Privacy policy", browser.getSupportActionBar().getTitle().toString());
        WebView page = ((BrowserFragment) browser.getSupportFragmentManager().findFragmentById(android.R.id.content)).getWebView();
        assertEquals(opened.getDataString(), shadowOf(page).getLastLoadedUrl());
    }
}
