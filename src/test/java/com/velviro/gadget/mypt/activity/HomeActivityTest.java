/*
 * Robolectric tests of the home screen run against a PhotoServiceStub whose behaviour the tests
 * choose through photoservice.* system properties set before it starts. loggedIn logs in through
 * the real login and terms screens, then drops any leftover dialog and started intents. home()
 * builds HomeActivity and lets its relogin run for a fixed time. settle alternates advancing the
 * main looper's clock and real sleeping, so background network work and posted UI work both get to
 * finish. tap clicks a view and returns the next screen it starts; each assertion after that reads
 * dialogs, views or started intents left by those steps.
 */
package com.velviro.gadget.mypt.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.preference.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import photoservice.PhotoServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The properties are cleared after each test so a stub started from settings in a later test
     * does not inherit update, maintenance or seed settings.
     */
    @After
    public void clearSettings() {
        System.clearProperty("photoservice.update");
        System.clearProperty("photoservice.maintenance");
        System.clearProperty("photoservice.seed");
    }

    /** Runs the main looper (its clock with the real one) until done holds, for at most 20 s. */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Returns null when there is no dialog, when the latest one is no longer showing, or when it
     * has no standard message view, so a dismissed dialog reads as none.
     */
    static String shownDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : String.valueOf(message.getText());
    }

    /**
     * Starts the stand-in and logs in through the login screen and the terms screen, as a user
     * does; the first home visit's one-time data-version step is taken as done.
     */
    static void loggedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhotoServiceStub.startFromSettings();
        // Media and notification permissions are granted up front so home does not stop to ask for
        // them; a test that needs one missing denies it after this call.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.POST_NOTIFICATIONS);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_id)).setText("user@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("password");
        login.findViewById(R.id.login).performClick();
        // A successful login finishes the login screen; the assertion after it fails if that did
        // not happen within settle's bound.
        settle(login::isFinishing);
        assertTrue(login.isFinishing());
        Activity terms = Robolectric.buildActivity(TermsOfServiceActivity.class).setup().get();
        terms.findViewById(R.id.accept_terms).performClick();
        com.velviro.gadget.mypt.datastore.DataCache.setVersionCode(50001);
        // ShadowDialog keeps the latest dialog even after it is dismissed, but shownDialogText
        // then reports null, so tests start with no dialog showing.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        // getNextStartedActivity removes each intent it returns, so this empty loop drains the
        // queue and later polls see only screens started by the test.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens these started are not under test here
        }
    }

    /**
     * Unlike tap, this waits a fixed time rather than for a condition, because the relogin and the
     * checks after it have no single view state to poll.
     */
    HomeActivity home() throws InterruptedException {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // The relogin that home starts, and the checks after it, end within a few seconds.
        long end = System.currentTimeMillis() + 4000;
        // settle's round cap also ends this wait, since 200 rounds of at least 20 ms each take at
        // least 4 s.
        settle(() -> System.currentTimeMillis() > end);
        return controller.get();
    }

    /** Taps the view and returns the screen it starts (permission requests aside). */
    Intent tap(View view) throws InterruptedException {
        view.performClick();
        Intent[] started = new Intent[1];
        // Permission request intents are polled and dropped, so the intent returned is the screen
        // the tap itself opened.
        settle(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
            && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(started[0].getAction()));
        return started[0];
    }

    @Test
    public void homeMenuShowsNoticeBadgeAndOpensItsScreens() throws Exception {
        loggedIn();
        HomeActivity home = home();
        assertNull(shownDialogText());

        // The touch button's frame takes the tap and swaps in the menu.
        ((View) home.findViewById(R.id.touch).getParent()).performClick();
        // The menu views and the options menu appear only after the swap, so both are awaited
        // before they are read.
        settle(() -> home.findViewById(R.id.myphoto_label) != null
            && shadowOf(home).getOptionsMenu() != null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.myphoto_label).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.myphoto_login).getVisibility());
        // The notice badge lives inside the notice item's action view, not in the activity's
        // content.
        View notices = shadowOf(home).getOptionsMenu().findItem(R.id.action_notice).getActionView();
        TextView badge = notices.findViewById(R.id.badge);
        // The badge is filled in later than the menu appears, so its text is polled until it reads
        // "1".
        settle(() -> "1".equals(String.valueOf(badge.getText())));
        assertEquals("1", String.valueOf(badge.getText()));
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Each tap consumes the intent it returns, so the four checks below each see only the
        // screen their own tap started.
        assertEquals(MyPhotoTopActivity.class.getName(),
            tap(home.findViewById(R.id.myphoto_block)).getComponent().getClassName());
        assertEquals(LocalTopActivity.class.getName(),
            tap(home.findViewById(R.id.gallery_block)).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(),
            tap(home.getSupportActionBar().getCustomView().findViewById(R.id.home_title_menu))
                .getComponent().getClassName());
        assertEquals(NoticeListActivity.class.getName(),
            tap(notices).getComponent().getClassName());
    }

    /** With the phone's videos not allowed, the gallery asks for them and does not open. */
    @Test
    public void galleryAsksForTheVideoPermissionFirst() throws Exception {
        loggedIn();
        // Denied after loggedIn, because loggedIn grants every media permission.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        HomeActivity home = home();
        // Any dialog home shows at start is confirmed and closed so that the later dialog check
        // sees only the one the gallery tap raises.
        if (shownDialogText() != null) {
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        }
        ((View) home.findViewById(R.id.touch).getParent()).performClick();
        settle(() -> home.findViewById(R.id.gallery_block) != null);
        // Screens started while opening home and the menu are drained, so the final null check
        // covers only the gallery tap.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // earlier screens are not under test here
        }
        home.findViewById(R.id.gallery_block).performClick();
        settle(() -> shownDialogText() != null);
        assertEquals(home.getString(R.string.request_permission_message_storage), shownDialogText());
        // Asking for the permission must not open the gallery, so no screen may have been started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theLoginPageLinkBringsHomeBackLoggedIn() throws Exception {
        loggedIn();
        // logged out, as home's one-time data-version step leaves the account: My photos offers "Log in"
        com.velviro.gadget.mypt.datastore.DataCache.clearStores();
        // Built without home()'s fixed wait; the controller is kept so the test can later deliver
        // a new intent to this same instance.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ((View) home.findViewById(R.id.touch).getParent()).performClick();
        settle(() -> home.findViewById(R.id.myphoto_login) != null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.myphoto_login).getVisibility());

        // "Log in" opens the service's login page; the right pair sent there answers with the app's link,
        // the manifest decides where it goes, and the running home comes forward from behind the browser.
        Intent page = tap(home.findViewById(R.id.myphoto_block));
        HttpURLConnection form = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        // Redirects are not followed, so the Location header carrying the app link can be read
        // directly.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        // The form body is URL-encoded, so the "@" of the user id is sent as %40.
        form.getOutputStream().write("id=user%40example.com&password=password".getBytes(StandardCharsets.UTF_8));
        // The BROWSABLE category matches the link the way a browser would launch it, so the
        // manifest filter is tested as it is really used.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(form.getHeaderField("Location")))
            .addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> apps = app.getPackageManager().queryIntentActivities(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(1, apps.size());
        assertEquals(HomeActivity.class.getName(), apps.get(0).activityInfo.name);
        // singleTask launch mode is what lets the link reach the running home rather than a new
        // one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, apps.get(0).activityInfo.launchMode);
        // Pausing, stopping, delivering the link as a new intent and restarting mirror home coming
        // back from behind the browser.
        controller.pause().stop().newIntent(link).restart().resume();
        settle(() -> home.findViewById(R.id.myphoto_label).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.myphoto_label).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.myphoto_login).getVisibility());
    }

    @Test
    public void updateStatusFromTheServiceLeadsToTheStoreOrTheOfflineDialog() throws Exception {
        // Set before loggedIn, because the stub is started there and reads its settings when it
        // starts.
        System.setProperty("photoservice.update", "true");
        loggedIn();
        // No app shows the store page: the update state is unknown, which the code treats as offline.
        HomeActivity home = home();
        // With no store app installed the offline message is expected, so this first home is
        // finished before the store is added.
        settle(() -> shownDialogText() != null);
        assertEquals(app.getString(R.string.error_message_offline), shownDialogText());
        home.finish();

        // A store app is there: the update dialog, whose button opens the store page.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("store.app", "store.app.Details"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("store.app", "store.app.Details"),
            new IntentFilter(Intent.ACTION_VIEW) {{ addDataScheme("market"); addCategory(Intent.CATEGORY_DEFAULT); }});
        home = home();
        // The wait is for the update message itself, since the latest dialog could still be the
        // earlier offline one.
        settle(() -> app.getString(R.string.APP_UPDATE_MESSAGE).equals(shownDialogText()));
        assertEquals(app.getString(R.string.APP_UPDATE_MESSAGE), shownDialogText());
        // android.R.id.button1 is the dialog's positive button.
        Intent store = tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
    }

    @Test
    public void homeShowsTheMaintenanceOfTheService() throws Exception {
        loggedIn();
        // The service goes into maintenance: home's relogin asks for the maintenance info first.
        System.setProperty("photoservice.maintenance", "true");
        PhotoServiceStub.startFromSettings();
        home();
        settle(() -> shownDialogText() != null);
        assertEquals(app.getString(R.string.error_message_service_maintenance2), shownDialogText());
    }

    @Test
    public void homeSlideShowPlaysThePhotosOnTheService() throws Exception {
        // Set before loggedIn, since the stub is started with its settings there.
        System.setProperty("photoservice.seed", "2");
        loggedIn();
        HomeActivity home = home();
        android.view.ViewGroup slides = home.findViewById(R.id.slideshow);
        settle(() -> shownImage(slides) != null);
        assertTrue(shownImage(slides) instanceof android.graphics.drawable.BitmapDrawable);
    }

    /**
     * Only direct children of the slideshow are searched; it returns the first image view that has
     * a drawable, or null while none has loaded.
     */
    static android.graphics.drawable.Drawable shownImage(android.view.ViewGroup slides) {
        for (int i = 0; i < slides.getChildCount(); i++) {
            View child = slides.getChildAt(i);
            if (child instanceof android.widget.ImageView && ((android.widget.ImageView) child).getDrawable() != null) {
                return ((android.widget.ImageView) child).getDrawable();
            }
        }
        return null;
    }
}
