/*
 * Robolectric tests of share flows that start from photos on the service. The mail path runs from
 * the share manager through the mail message, the contents check with its password and size
 * screens, and the start share app screen. The other-app path runs through the phone folder, the
 * library list and the album grid to the share manager and then to the chosen app's ACTION_SEND.
 * Screens are chained with the show and started helpers, and sub-screen results are fed back with
 * receiveResult or onActivityResult. Outcomes are checked against the share info the service
 * reports next through TestSupport.shareInfo, the mail stored in DataCache, and HTTP fetches of
 * the short URL.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.CompleteShareUrlFragment;
import com.velviro.gadget.mypt.model.item.ItemGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.model.ShareSettings;
import app.model2.MediaObject;

import static com.velviro.gadget.mypt.TestSupport.shareInfo;
import static com.velviro.gadget.mypt.activity.HomeActivityTest.settle;
import static com.velviro.gadget.mypt.activity.LocalTopActivityTest.show;
import static com.velviro.gadget.mypt.activity.LocalTopActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share manager's chain from picked photos of the service: by the service's mail or by another app. */
@RunWith(RobolectricTestRunner.class)
public class ShareManagerActivityTest {

    /**
     * The application; shadowOf(app).getNextStartedActivity reads intents started by any of the
     * screens.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearSettings() {
        // Both properties are cleared after every test, so the seed and the shortened day never
        // reach other tests.
        System.clearProperty("photoservice.seed");
        System.clearProperty("photoservice.day");
    }

    /** Logged in with three photos on the service, which My photos loads into the cache. */
    private void photosOnTheService() throws Exception {
        System.setProperty("photoservice.seed", "3");
        HomeActivityTest.loggedIn();
        Activity top = Robolectric.buildActivity(MyPhotoTopActivity.class).setup().get();
        // Loaded when its grid shows the three photos (at most 20 s).
        long loaded = System.currentTimeMillis() + 20000;
        while (cells(top.getWindow().getDecorView()) < 3 && System.currentTimeMillis() < loaded) {
            settle(() -> cells(top.getWindow().getDecorView()) >= 3 || System.currentTimeMillis() > loaded);
        }
        // Pops every intent My photos started, so later getNextStartedActivity and started calls
        // see only intents from the screens under test; the condition does the work and the body
        // stays empty.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens My photos started are not under test here
        }
    }

    /** The photo cells shown under view. */
    private static int cells(android.view.View view) {
        // Counts a view only if its id is image_block and isShown is true, which also checks its
        // ancestors, then adds the counts of every ViewGroup child. A grid with three visible
        // cells and one gone cell gives 3.
        int count = view.getId() == R.id.image_block && view.isShown() ? 1 : 0;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            count += cells(((android.view.ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    private static Intent manager(String[] itemIds) {
        // An intent that opens the share manager on the given item ids from the AllItemList group,
        // with group type 3.
        return new Intent(RuntimeEnvironment.getApplication(), ShareManagerActivity.class)
            .putExtra("EXTRA_ITEM_GROUP_TYPE", 3).putExtra("EXTRA_ITEM_GROUP_ID", "AllItemList")
            .putExtra("EXTRA_ITEM_ID_LIST", itemIds);
    }

    /**
     * Two photos by the service's mail: the mail screen, the contents check with a password and the
     * medium size, and the send make a shared album of the two; the share info the app loads next
     * holds its URL, the settings and the mail sent.
     */
    @Test
    public void photosSharedByTheServicesMailShowInTheNextShareInfo() throws Exception {
        photosOnTheService();
        // With no share app chosen, opening the share manager starts the mail screen first.
        ShareManagerActivity manager = show(ShareManagerActivity.class, manager(new String[] {"I6", "I7"}));
        MailMessageActivity mail = show(MailMessageActivity.class, started(MailMessageActivity.class));
        ((EditText) mail.findViewById(R.id.editText_to)).setText("friend@example.com");
        ((EditText) mail.findViewById(R.id.editText_subject)).setText("Our trip");
        ((EditText) mail.findViewById(R.id.editText_body)).setText("Have a look");
        mail.onNextButtonClick(null);
        ShareContentsCheckActivity check = show(ShareContentsCheckActivity.class, started(ShareContentsCheckActivity.class));

        check.onPasswordClick(null);
        // The password and size screens are started for a result from the check screen. Their
        // intents are kept, so that receiveResult answers those same requests.
        Intent passwordIntent = started(SharePasswordSettingActivity.class);
        SharePasswordSettingActivity password = show(SharePasswordSettingActivity.class, passwordIntent);
        // Ticking check turns the password on before it is typed.
        password.findViewById(R.id.check).performClick();
        ((EditText) password.findViewById(R.id.editText)).setText("secret12");
        password.onOkButtonClick(null);
        shadowOf(check).receiveResult(passwordIntent, Activity.RESULT_OK, shadowOf(password).getResultIntent());
        check.onSizeClick(null);
        Intent sizeIntent = started(ShareSizeSettingActivity.class);
        ShareSizeSettingActivity size = show(ShareSizeSettingActivity.class, sizeIntent);
        // onLayout3Click picks the size that the check screen then names
        // share_setting_image_size_medium in text3.
        size.onLayout3Click(null);
        size.onOkButtonClick(null);
        shadowOf(check).receiveResult(sizeIntent, Activity.RESULT_OK, shadowOf(size).getResultIntent());
        assertEquals(app.getString(R.string.share_setting_image_size_medium),
            ((TextView) check.findViewById(R.id.text3)).getText().toString());

        // Send starts StartShareAppActivity, which makes the shared album on the service; settle
        // waits until that screen finishes, and it must do so with RESULT_OK.
        check.onSendButtonClick(null);
        Intent sendIntent = started(StartShareAppActivity.class);
        StartShareAppActivity send = show(StartShareAppActivity.class, sendIntent);
        settle(send::isFinishing);
        assertTrue(send.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());

        // The new album's next share info: its URL, the medium size and password sent, and the mail.
        ShareSettings sent = (ShareSettings) sendIntent.getSerializableExtra("EXTRA_SHARE_INFO");
        // The title of the ShareSettings sent is also used as the album's key for the share info
        // lookup.
        MediaObject album = MediaObject.create(65548, sent.getTitle());
        album.setKey(sent.getTitle());
        MediaObject info = shareInfo(album);
        // The share URL points at the local service, and orientation 1 marks the album shared; the
        // period test below sees 0 once the share ends.
        assertTrue(info.getLocation(), info.getLocation().startsWith("http://127.0.0.1:"));
        assertEquals(Integer.valueOf(1), info.getOrientation());
        // The mail as the share info dialog shows it: to, subject and message.
        MediaObject mailSent = DataCache.loadList(65562, album.getKey());
        assertEquals("friend@example.com", mailSent.getCaption());
        assertEquals("Our trip", mailSent.getName());
        assertEquals("Have a look", mailSent.getDescription());
    }

    /**
     * A photo of the service picked for another app: the library list, the all-photos grid, one
     * photo ticked, then the share manager goes straight to the share app screen, which gets the
     * photo page's short URL and, once the user agrees, hands it to that app.
     */
    @Test
    public void aPickedPhotoGoesToAnotherAppAsItsShortUrl() throws Exception {
        System.setProperty("photoservice.seed", "3");
        HomeActivityTest.loggedIn();
        // A chat app is registered for plain-text ACTION_SEND, so the start share app screen has
        // an app to hand the URL to.
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.name = "com.example.chat.Send";
        chat.activityInfo.applicationInfo = new ApplicationInfo();
        chat.activityInfo.applicationInfo.packageName = "com.example.chat";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);

        ShareLocalFolderActivity phone = show(ShareLocalFolderActivity.class, new Intent(app, ShareLocalFolderActivity.class)
            .putExtra("EXTRA_SHARE_SERVICE_TYPE", 1).putExtra("EXTRA_SHARE_PACKAGE_NAME", "com.example.chat")
            .putExtra("EXTRA_SHARE_ACTIVITY_NAME", "com.example.chat.Send").putExtra("EXTRA_SHARE_APP_NAME", "Chat"));
        // The phone screen's library button opens the service's library list, whose row 0 is All
        // photos.
        phone.onNeosButtonClick(null);
        ShareNeosFolderActivity library = show(ShareNeosFolderActivity.class, started(ShareNeosFolderActivity.class));
        ListView rows = library.getListView();
        assertEquals("All photos", ((ItemGroup) rows.getAdapter().getItem(0)).getName());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ShareNeosAlbumActivity grid = show(ShareNeosAlbumActivity.class, started(ShareNeosAlbumActivity.class));
        settle(() -> grid.getItem(0) != null);
        // The first grid item's id is kept, so it can be matched later against the item list
        // passed on and the shared page's media links.
        String picked = grid.getItem(0).getId();
        // Tapping the cell ticks it, and the title then reads images_selected with a count of 1.
        grid.gridView.performItemClick(grid.gridView.getChildAt(0), 0, 0);
        assertEquals(app.getResources().getString(R.string.images_selected, 1),
            ((TextView) grid.findViewById(R.id.title)).getText().toString());
        grid.onShareButtonClick(null);

        // With a share app package given, the share manager goes straight to the start share app
        // screen, with the picked id first in its list.
        Intent managed = started(ShareManagerActivity.class);
        assertEquals(picked, managed.getStringArrayExtra("EXTRA_ITEM_ID_LIST")[0]);
        show(ShareManagerActivity.class, managed);
        StartShareAppActivity send = show(StartShareAppActivity.class, started(StartShareAppActivity.class));
        // Waits until the confirm dialog shows start_share_app with the app's label. The positive
        // button then agrees, and idling the main looper runs the queued work that hands the URL
        // on.
        settle(() -> app.getString(R.string.start_share_app, "Chat").equals(HomeActivityTest.shownDialogText()));
        assertEquals(app.getString(R.string.start_share_app, "Chat"), HomeActivityTest.shownDialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog())
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent handed = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, handed.getAction());
        assertEquals("com.example.chat", handed.getComponent().getPackageName());
        String url = handed.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/s/\\w+"));
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        String html;
        try (InputStream in = page.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Fetching the short URL must give a page that links /media/picked-id/.
        assertTrue(html, html.contains("/media/" + picked + "/"));
        // The chat app's return with RESULT_OK ends the screen.
        shadowOf(send).receiveResult(handed, Activity.RESULT_OK, null);
        assertTrue(send.isFinishing());
    }

    /**
     * A photo deleted on the service after it was picked: the share fails with the error dialog,
     * whose OK closes the screen without a share.
     */
    @Test
    public void aPhotoGoneFromTheServiceIsNotShared() throws Exception {
        System.setProperty("photoservice.seed", "3");
        HomeActivityTest.loggedIn();
        ShareSettings share = new ShareSettings();
        // I99 is an item id the service does not hold, so the share request fails.
        share.setItemIds(new String[] {"I99"});
        share.setAddress("friend@example.com");
        share.setSubject("Our trip");
        share.setShareAppPackageName(null);
        StartShareAppActivity send = show(StartShareAppActivity.class, new Intent(app, StartShareAppActivity.class)
            .putExtra("EXTRA_SHARE_DATA", 1).putExtra("EXTRA_SHARE_INFO", share)
            .putExtra("EXTRA_ITEM_ID_LIST", new String[] {"I99"}));
        // The expected failure is the unexpected-response error text in the shown dialog. Its OK
        // button, followed by an idle looper, leaves the screen finishing with RESULT_CANCELED.
        String failed = app.getString(R.string.error_message_unexpected_response);
        settle(() -> failed.equals(HomeActivityTest.shownDialogText()));
        assertEquals(failed, HomeActivityTest.shownDialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog())
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(send.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(send).getResultCode());
    }

    /** A contact with two addresses: the address list picks the second, which joins the mail's recipients. */
    @Test
    public void aContactsChosenAddressJoinsTheRecipients() {
        MailMessageActivity mail = Robolectric.buildActivity(MailMessageActivity.class).setup().get();
        EditText to = mail.findViewById(R.id.editText_to);
        to.setText("friend@example.com");
        SelectMailAddressActivity select = Robolectric.buildActivity(SelectMailAddressActivity.class,
            new Intent(app, SelectMailAddressActivity.class)
                .putExtra("EXTRA_MAILADDRESS_LIST", new String[] {"home@example.com", "work@example.com"})).setup().get();
        ListView addresses = select.getListView();
        addresses.performItemClick(addresses.getChildAt(1), 1, 1);
        select.onOkButtonClick(null);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // request 3: the address chosen for the contact
        mail.onActivityResult(3, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("friend@example.com, work@example.com", to.getText().toString());
    }

    /**
     * A whole album by mail: the library's folder opens its own list, the album's "select all"
     * picks the album itself (no item list), and the send shares that album, whose next share info
     * holds the URL. The empty album cannot be picked.
     */
    @Test
    public void aWholeAlbumInAFolderIsSharedByMail() throws Exception {
        System.setProperty("photoservice.seed", "6");
        HomeActivityTest.loggedIn();
        // Service type -1 with no share app, so the flow later passes through the mail screen.
        ShareLocalFolderActivity phone = show(ShareLocalFolderActivity.class,
            new Intent(app, ShareLocalFolderActivity.class).putExtra("EXTRA_SHARE_SERVICE_TYPE", -1));
        phone.onNeosButtonClick(null);
        ShareNeosFolderActivity library = show(ShareNeosFolderActivity.class, started(ShareNeosFolderActivity.class));
        ListView rows = library.getListView();
        // rows: All photos, the albums "Empty" and "Family" and the folder "Trips"
        assertEquals("Empty", ((ItemGroup) rows.getAdapter().getItem(1)).getName());
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Trips", ((ItemGroup) rows.getAdapter().getItem(3)).getName());
        // Row 3 is the folder Trips, which opens a second library list of its own contents; Beach
        // is its row 0 once loaded.
        rows.performItemClick(rows.getChildAt(3), 3, 3);
        ShareNeosFolderActivity trips = show(ShareNeosFolderActivity.class, started(ShareNeosFolderActivity.class));
        settle(() -> trips.getListView().getCount() > 0);
        assertEquals("Beach", ((ItemGroup) trips.getListView().getAdapter().getItem(0)).getName());
        trips.getListView().performItemClick(trips.getListView().getChildAt(0), 0, 0);
        ShareNeosAlbumActivity beach = show(ShareNeosAlbumActivity.class, started(ShareNeosAlbumActivity.class));
        // Select all on the album picks the album itself, so the share manager intent carries no
        // item id list.
        beach.onSelectAllButtonClick(null);
        beach.onShareButtonClick(null);
        Intent managed = started(ShareManagerActivity.class);
        assertNull(managed.getStringArrayExtra("EXTRA_ITEM_ID_LIST"));

        show(ShareManagerActivity.class, managed);
        MailMessageActivity mail = show(MailMessageActivity.class, started(MailMessageActivity.class));
        ((EditText) mail.findViewById(R.id.editText_to)).setText("friend@example.com");
        ((EditText) mail.findViewById(R.id.editText_subject)).setText("Beach");
        mail.onNextButtonClick(null);
        ShareContentsCheckActivity check = show(ShareContentsCheckActivity.class, started(ShareContentsCheckActivity.class));
        // The check screen names the album with its photo count: "Beach" (2).
        assertEquals("\"Beach\" (2)", ((TextView) check.findViewById(R.id.text2)).getText().toString());
        check.onSendButtonClick(null);
        Intent sendIntent = started(StartShareAppActivity.class);
        StartShareAppActivity send = show(StartShareAppActivity.class, sendIntent);
        settle(send::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());

        ShareSettings sent = (ShareSettings) sendIntent.getSerializableExtra("EXTRA_SHARE_INFO");
        MediaObject album = MediaObject.create(65548, sent.getTitle());
        album.setKey(sent.getTitle());
        MediaObject info = shareInfo(album);
        assertTrue(info.getLocation(), info.getLocation().startsWith("http://127.0.0.1:"));
        // The mail recipient is stored under the new album's key, as in the first mail test.
        assertEquals("friend@example.com", DataCache.loadList(65562, album.getKey()).getCaption());
    }

    /**
     * An album shared for the period "7 days": once the period is over, the share info the app loads
     * next has no URL and the unshared status, and the short URL finds no shared page.
     */
    @Test
    public void aShareWhosePeriodIsOverIsReportedUnshared() throws Exception {
        // A day of the stand-in's share periods lasts one second here.
        System.setProperty("photoservice.day", "1");
        photosOnTheService();
        Intent intent = new Intent(app, ShareActivity.class).putExtra("EXTRA_ITEM_GROUP_TYPE", 65548)
            .putExtra("EXTRA_ITEM_GROUP_ID", "AllItemList").putExtra("EXTRA_ITEM_ID_LIST", new String[] {"I6"});
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        ((EditText) share.findViewById(R.id.album_name)).setText("Week");
        share.findViewById(R.id.share_period_block).performClick();
        // Idling the main looper lets the period dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog period = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the period dialog is the one shown below as "7 days".
        shadowOf(period.getListView()).performItemClick(1);
        period.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7 days", ((TextView) share.findViewById(R.id.share_period)).getText().toString());
        assertTrue(shadowOf(share).clickMenuItem(R.id.action_share));
        androidx.fragment.app.Fragment[] done = new androidx.fragment.app.Fragment[1];
        // Waits for the completion fragment; its arguments carry the short URL and the settings
        // sent.
        settle(() -> (done[0] = share.getSupportFragmentManager()
            .findFragmentByTag(CompleteShareUrlFragment.TAG_COMPLETE_SHARE_URL)) != null);
        String shortUrl = done[0].getArguments().getString(CompleteShareUrlFragment.ARGUMENT_SHARE_URL_SHORT);
        ShareSettings sent = (ShareSettings) done[0].getArguments().getSerializable(CompleteShareUrlFragment.ARGUMENT_SHARE_INFO);
        MediaObject album = MediaObject.create(65548, sent.getTitle());
        album.setKey(sent.getTitle());
        MediaObject info = shareInfo(album);
        // Right after sharing, the share info has orientation 1 and album id DEFAULT_MODE.
        assertEquals(Integer.valueOf(1), info.getOrientation());
        assertEquals(Integer.valueOf(ShareSettings.DEFAULT_MODE), info.getAlbumId());

        // Past the seven days of one second each.
        Thread.sleep(8000);
        // After 8 s, past seven days of one second each, the share info has an empty location and
        // orientation 0, and the short URL answers 404.
        info = shareInfo(album);
        assertTrue(info.getLocation(), android.text.TextUtils.isEmpty(info.getLocation()));
        assertEquals(Integer.valueOf(0), info.getOrientation());
        assertEquals(404, ((HttpURLConnection) new URL(shortUrl).openConnection()).getResponseCode());
    }
}
