package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.fragment.CompleteShareUrlFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import api.nis.RequestDispatcher;
import app.model.ShareSettings;
import app.model2.MediaObject;

import static com.velviro.gadget.mypt.TestSupport.actionMode;
import static com.velviro.gadget.mypt.TestSupport.find;
import static com.velviro.gadget.mypt.TestSupport.opened;
import static com.velviro.gadget.mypt.TestSupport.shareInfo;
import static com.velviro.gadget.mypt.TestSupport.tap;
import static com.velviro.gadget.mypt.TestSupport.texts;
import static com.velviro.gadget.mypt.TestSupport.waitFor;
import static com.velviro.gadget.mypt.activity.HomeActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @After
    public void clearSettings() {
        System.clearProperty("photoservice.seed");
    }

    /**
     * Two of the user's photos shared as a new album: the share settings screen, the album made on
     * the service, its share URL and short URL on the completion screen, and the share info that
     * the app loads next.
     */
    @Test
    public void sharesPickedPhotosAsNewAlbumWithShortUrl() throws Exception {
        System.setProperty("photoservice.seed", "3");
        HomeActivityTest.loggedIn();
        // My photos loads the user's items into the cache, where the share screen finds them.
        Robolectric.buildActivity(MyPhotoTopActivity.class).setup();
        long loaded = System.currentTimeMillis() + 5000;
        settle(() -> System.currentTimeMillis() > loaded);

        // The seeded photos are I6..I8 (after the notice N1, folder F2 and albums A3..A5).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", 65548);
        intent.putExtra("EXTRA_ITEM_GROUP_ID", "AllItemList");
        intent.putExtra("EXTRA_ITEM_ID_LIST", new String[] {"I6", "I7"});
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        assertEquals("2", String.valueOf(((TextView) share.findViewById(R.id.items_count)).getText()));
        ((EditText) share.findViewById(R.id.album_name)).setText("Trip");
        assertTrue(shadowOf(share).clickMenuItem(R.id.action_share));
        Fragment[] done = new Fragment[1];
        settle(() -> (done[0] = share.getSupportFragmentManager()
            .findFragmentByTag(CompleteShareUrlFragment.TAG_COMPLETE_SHARE_URL)) != null && done[0].getView() != null);
        assertNotNull(done[0]);
        String text = viewTexts(done[0].getView());
        assertTrue(text, text.contains("Shared album \"Trip\" was created."));

        // The short URL shown leads to the shared page of the two photos.
        String shortUrl = done[0].getArguments().getString(CompleteShareUrlFragment.ARGUMENT_SHARE_URL_SHORT);
        assertTrue(text, text.contains(shortUrl));
        HttpURLConnection page = (HttpURLConnection) new URL(shortUrl).openConnection();
        String html;
        try (InputStream in = page.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html, html.contains("<h1>Trip</h1>") && html.contains("/media/I6/") && html.contains("/media/I7/"));

        // The next share info of the new album carries the URL and the settings sent.
        ShareSettings sent = (ShareSettings) done[0].getArguments().getSerializable(CompleteShareUrlFragment.ARGUMENT_SHARE_INFO);
        MediaObject album = MediaObject.create(65548, sent.getTitle());
        album.setKey(sent.getTitle());
        MediaObject info = shareInfo(album);
        assertEquals(done[0].getArguments().getString(CompleteShareUrlFragment.ARGUMENT_SHARE_URL_ORIGINAL), info.getLocation());
        assertEquals(Integer.valueOf(1), info.getOrientation());
        assertEquals(sent.getDisplayMode(), info.getRotation());
        assertEquals(sent.getMode(), info.getDuration());

        // Unshared, the next share info has no URL, and the short URL finds no shared page.
        String[] unshared = new String[1];
        RequestDispatcher.getInstance().unShareAlbum(album, (d, group, message) -> unshared[0] = message);
        settle(() -> unshared[0] != null);
        info = shareInfo(album);
        assertTrue(android.text.TextUtils.isEmpty(info.getLocation()));
        assertEquals(Integer.valueOf(0), info.getOrientation());
        HttpURLConnection gone = (HttpURLConnection) new URL(shortUrl).openConnection();
        assertEquals(404, gone.getResponseCode());
    }

    /**
     * The settings picked in the share dialogs reach the service: a size for a new album, then,
     * when the shared album is shared again, a new period.
     */
    @Test
    public void settingsPickedInTheDialogsReachTheShareInfo() throws Exception {
        ShareActivity share = newAlbumOfOnePhoto().get();
        ((EditText) share.findViewById(R.id.album_name)).setText("Trip");
        pick(share, R.id.image_size_block, 2);
        ShareSettings sent = (ShareSettings) shared(share).getArguments().getSerializable(CompleteShareUrlFragment.ARGUMENT_SHARE_INFO);
        MediaObject album = MediaObject.create(65548, sent.getTitle());
        album.setKey(sent.getTitle());
        MediaObject info = shareInfo(album);
        assertEquals("1600_1200", info.getThumbnailUrlValue());
        assertTrue(info.isUploaded());

        ShareActivity again = Robolectric.buildActivity(ShareActivity.class, new Intent(RuntimeEnvironment.getApplication(),
            ShareActivity.class).putExtra("EXTRA_ITEM_GROUP_ID", sent.getTitle())).setup().get();
        pick(again, R.id.share_period_block, 2);
        shared(again);
        assertEquals(Integer.valueOf(ShareSettings.DEFAULT_ALT_MODE), shareInfo(album).getAlbumId());
    }

    /** The period picked for a new album stays picked when the screen is recreated, e.g. on rotation. */
    @Test
    public void periodPickedBeforeRotationIsShared() throws Exception {
        ActivityController<ShareActivity> controller = newAlbumOfOnePhoto();
        pick(controller.get(), R.id.share_period_block, 2);
        ShareActivity share = controller.recreate().get();
        ((EditText) share.findViewById(R.id.album_name)).setText("Trip");
        assertEquals(Integer.valueOf(ShareSettings.DEFAULT_ALT_MODE), sharedAlbumInfo(share).getAlbumId());
    }

    /**
     * An album picked in a folder's list, never opened, shares as an opened one: the share screen
     * shows its thumbnail and the size picked reaches the service.
     */
    @Test
    public void albumPickedInAFolderWithoutOpeningItIsShared() throws Exception {
        System.setProperty("photoservice.seed", "6");
        HomeActivityTest.loggedIn();
        Activity top = Robolectric.buildActivity(MyPhotoTopActivity.class).setup().get();
        ((ViewPager) top.findViewById(R.id.content)).setCurrentItem(1);
        waitFor(() -> texts(top).contains("Trips"), 20);
        Activity folder = tap(top, "Trips", a -> texts(a).contains("Beach"));
        assertTrue(shadowOf(folder).clickMenuItem(R.id.action_select));
        tap(find(folder.getWindow().getDecorView(), "Beach"));
        actionMode(folder).getMenu().performIdentifierAction(R.id.action_share, 0);
        ShareActivity share = (ShareActivity) opened(a -> ((ImageView) a.findViewById(R.id.image)).getDrawable() != null);
        assertNotNull(((ImageView) share.findViewById(R.id.image)).getDrawable());

        pick(share, R.id.image_size_block, 2);
        shared(share);
        MediaObject beach = MediaObject.create(65548, "A3");
        beach.setKey("A3");
        assertEquals("1600_1200", shareInfo(beach).getThumbnailUrlValue());
    }

    /** A size picked in its dialog, then the phone turned before OK: the size picked is the one shared. */
    @Test
    public void sizePickedBeforeATurnIsShared() throws Exception {
        ActivityController<ShareActivity> controller = newAlbumOfOnePhoto();
        ((EditText) controller.get().findViewById(R.id.album_name)).setText("Trip");
        controller.get().findViewById(R.id.image_size_block).performClick();
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        before.getListView().performItemClick(null, 2, 0);

        controller.recreate();
        settle(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> !dialog.isShowing());
        assertEquals("1600_1200", sharedAlbumInfo(controller.get()).getThumbnailUrlValue());
    }

    /** A touch on the camera-setting switch that a scroll takes over leaves the share button working. */
    @Test
    public void shareButtonWorksAfterATouchOnTheSwitchIsTakenOver() throws Exception {
        ShareActivity share = newAlbumOfOnePhoto().get();
        android.view.View toggle = share.findViewById(R.id.camera_setting);
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_CANCEL}) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(0, 0, action, 10, 10, 0);
            toggle.dispatchTouchEvent(e);
            e.recycle();
        }
        assertTrue(share.findViewById(R.id.action_share).isClickable());
    }

    /** The share screen of a new album of photo I6, the service holding three photos. */
    private static ActivityController<ShareActivity> newAlbumOfOnePhoto() throws Exception {
        System.setProperty("photoservice.seed", "3");
        HomeActivityTest.loggedIn();
        Robolectric.buildActivity(MyPhotoTopActivity.class).setup();
        long loaded = System.currentTimeMillis() + 5000;
        settle(() -> System.currentTimeMillis() > loaded);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
            .putExtra("EXTRA_ITEM_GROUP_ID", "AllItemList").putExtra("EXTRA_ITEM_ID_LIST", new String[] {"I6"});
        return Robolectric.buildActivity(ShareActivity.class, intent).setup();
    }

    /** Shares, then reads the service's info of the album that the share made. */
    private static MediaObject sharedAlbumInfo(ShareActivity share) throws Exception {
        ShareSettings sent = (ShareSettings) shared(share).getArguments().getSerializable(CompleteShareUrlFragment.ARGUMENT_SHARE_INFO);
        MediaObject album = MediaObject.create(65548, sent.getTitle());
        album.setKey(sent.getTitle());
        return shareInfo(album);
    }

    /** Opens a setting's dialog, picks its row and presses OK. */
    private static void pick(ShareActivity share, int block, int row) throws Exception {
        share.findViewById(block).performClick();
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, row, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> !dialog.isShowing());
    }

    /** Shares and waits for the screen with the share URL. */
    private static Fragment shared(ShareActivity share) throws Exception {
        assertTrue(shadowOf(share).clickMenuItem(R.id.action_share));
        Fragment[] done = new Fragment[1];
        settle(() -> (done[0] = share.getSupportFragmentManager()
            .findFragmentByTag(CompleteShareUrlFragment.TAG_COMPLETE_SHARE_URL)) != null && done[0].getView() != null);
        assertNotNull(done[0]);
        return done[0];
    }

    private static String viewTexts(android.view.View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(viewTexts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
