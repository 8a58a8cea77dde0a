/*
 * Drives the phone-photo top screen into select-to-upload with one photo ticked. It checks that
 * the action mode offers upload and hides the service's delete and download, then picks an album
 * in the upload dialog and confirms. The upload must end in the over-storage error message. The
 * storage setting comes from a system property that is cleared after the test, and login, showing,
 * settling and message reading are borrowed from sibling tests.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velviro.gadget.mypt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.MediaStoreStandIn;

import static com.velviro.gadget.mypt.TestSupport.actionMode;
import static com.velviro.gadget.mypt.TestSupport.phoneMediaStore;
import static com.velviro.gadget.mypt.activity.HomeActivityTest.settle;
import static com.velviro.gadget.mypt.activity.LocalTopActivityTest.show;
import static com.velviro.gadget.mypt.activity.UploaderActivityTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's photos, "select to upload", a photo ticked: the upload button and the album picker. */
@RunWith(RobolectricTestRunner.class)
public class LocalGridUploadTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearSettings() {
        // Clearing after each test keeps the storage setting from reaching later tests that run in
        // the same process.
        System.clearProperty("photoservice.storage");
    }

    /** The album list of the picker dialog on screen. */
    private static ListView albums() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while no dialog exists or the latest one is closed, so callers can poll it
        // until the picker is on screen.
        return dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.album_list);
    }

    @Test
    public void aTickedPhotoOffersUploadAndOverTheStorageFailsWithItsMessage() throws Exception {
        System.setProperty("photoservice.storage", "100");
        HomeActivityTest.loggedIn();
        phoneMediaStore();
        MediaStoreStandIn.place(app, "Camera:2");
        LocalTopActivity top = show(LocalTopActivity.class, null);
        ViewGroup grid = top.findViewById(R.id.listView);
        // Waits until both placed photos are loaded as images before entering select mode, so the
        // cell tapped next has its photo.
        settle(() -> LocalTopActivityTest.count(LocalTopActivityTest.seen(grid), "[image]") == 2);
        shadowOf(top).clickMenuItem(R.id.action_select_upload);
        // Child 0 is the grid's first cell; ticking it is what makes the action mode's menu
        // available below.
        grid.getChildAt(0).performClick();
        LocalTopActivityTest.settle();

        // A phone group: the upload button, not the service's share/download/delete buttons.
        android.view.Menu menu = actionMode(top).getMenu();
        assertTrue(menu.findItem(R.id.action_upload).isVisible());
        assertFalse(menu.findItem(R.id.action_delete).isVisible());
        assertFalse(menu.findItem(R.id.action_download).isVisible());

        menu.performIdentifierAction(R.id.action_upload, 0);
        // The picker is polled until it has at least two rows because row 1 is clicked next; with
        // fewer rows getChildAt(1) would be null.
        settle(() -> albums() != null && albums().getChildCount() >= 2);
        ListView albums = albums();
        albums.performItemClick(albums.getChildAt(1), 1, albums.getItemIdAtPosition(1));
        albums.getRootView().findViewById(R.id.ok_button).performClick();
        settle(() -> message() != null);
        // With the small storage set at the start, confirming the upload must fail on space, and
        // the message shown must be exactly the over-space error string.
        assertEquals(app.getString(R.string.error_message_over_space), message());
    }
}
