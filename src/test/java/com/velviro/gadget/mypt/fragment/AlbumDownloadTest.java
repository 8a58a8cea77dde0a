package com.velviro.gadget.mypt.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import app.model2.TransferRecord;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.TestSupport;
import com.velviro.gadget.mypt.activity.MyPhotoTopActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.service.UploadDownloadService;
import photoservice.PhotoServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.velviro.gadget.mypt.TestSupport.actionMode;
import static com.velviro.gadget.mypt.TestSupport.find;
import static com.velviro.gadget.mypt.TestSupport.tap;
import static com.velviro.gadget.mypt.TestSupport.texts;
import static com.velviro.gadget.mypt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An album downloaded from the My photos albums tab: its photos end up in the phone's
 * pictures. The seed (7 photos) puts three of them in the album "Beach" of the folder "Trips".
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumDownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PhotoServiceStub stub;
    /**
     * Stays null in tests that never run the service, which is why stop checks it.
     */
    private ServiceController<UploadDownloadService> service;

    @Before
    public void logIn() throws Exception {
        stub = TestSupport.loggedIn(7);
        host.MediaStoreStandIn.install();
        // The user has allowed the photos, the storage is there and the app is in front.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MyPhotoTopActivity.class.getName());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    @After
    public void stop() {
        if (service != null) {
            // destroy runs the service's onDestroy before the stub it talks to is stopped.
            service.destroy();
        }
        stub.stop();
    }

    @Test
    public void albumDownloadedFromTheAlbumsTabIsSavedInThePhonesPictures() throws Exception {
        Activity top = Robolectric.buildActivity(MyPhotoTopActivity.class,
            new Intent(app, MyPhotoTopActivity.class)).setup().get();
        // The condition is always false, so this is a fixed pause of the full limit that lets the
        // first page's loading run.
        waitFor(() -> false, 5);
        ((ViewPager) top.findViewById(R.id.content)).setCurrentItem(1);
        waitFor(() -> texts(top).contains("Trips"), 20);
        // tap returns the activity opened by tapping "Trips", once its texts include "Beach".
        Activity folder = tap(top, "Trips", a -> texts(a).contains("Beach"));

        // clickMenuItem returns false if the menu did not handle the item, which the assertion
        // turns into a failure.
        assertTrue(shadowOf(folder).clickMenuItem(R.id.action_select));
        tap(find(folder.getWindow().getDecorView(), "Beach"));
        waitFor(() -> false, 1);
        // The download action is reached through the selection's action mode, not the activity's
        // own menu.
        actionMode(folder).getMenu().performIdentifierAction(R.id.action_download, 0);
        // The size list: the first row, the original.
        waitFor(() -> sizeList() != null, 10);
        AlertDialog sizes = sizeList();
        assertNotNull("no size list", sizes);
        ListView rows = sizes.getListView();
        // Position 0 with id 0 picks the first row.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        sizes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> false, 1);

        // The phone runs the service the tab started.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no transfer started", started);
        int before = DataCache.getRecordIds().length;
        service = Robolectric.buildService(UploadDownloadService.class, started).create().startCommand(0, 1);
        waitFor(() -> DataCache.getRecordIds().length > before, 10);
        long[] ids = DataCache.getRecordIds();
        // The last id is taken as the new record: with 2 records before, ids has 3 entries and
        // ids[2] is used.
        long id = ids[ids.length - 1];
        // Polls up to the limit of 30 until the record's flag reaches 6, the value asserted below.
        waitFor(() -> DataCache.getRecord(id).getFlag() == 6, 30);

        TransferRecord done = DataCache.getRecord(id);
        assertEquals(6, done.getFlag());
        Set<String> saved = new HashSet<>();
        for (String path : done.getThumbnails()) {
            try (InputStream in = app.getContentResolver().openInputStream(Uri.parse("content://media" + path))) {
                byte[] bytes = in.readAllBytes();
                // a JPEG, as the service keeps it
                assertTrue(path, bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8);
            }
            saved.add(path);
        }
        // The set drops repeats, so 3 means three different files were saved for the three photos
        // of "Beach".
        assertEquals(3, saved.size());
    }

    @Test
    public void downloadWithThePhotosNotYetAllowedAsksForThem() throws Exception {
        // a fresh install: never asked
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        Activity top = Robolectric.buildActivity(MyPhotoTopActivity.class,
            new Intent(app, MyPhotoTopActivity.class)).setup().get();
        waitFor(() -> false, 5);
        ((ViewPager) top.findViewById(R.id.content)).setCurrentItem(1);
        waitFor(() -> texts(top).contains("Family"), 20);
        // The opened album is ready once it shows two image_block views.
        Activity album = tap(top, "Family", a -> TestSupport.views(a, R.id.image_block).size() == 2);

        assertTrue(shadowOf(album).clickMenuItem(R.id.action_download));
        waitFor(() -> false, 1);
        // A non-null last request shows the album screen asked for a permission instead of
        // starting the download.
        assertNotNull("the permission was not asked for", shadowOf(album).getLastRequestedPermission());
    }

    // ------------------------------------------------------------------ a finger and a screen

    /** The dialog on screen that shows a list of choices, null if none. */
    private static AlertDialog sizeList() {
        // getShownDialogs lists every dialog shown during the test, so a dialog already dismissed
        // is skipped by the isShowing check.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shown instanceof AlertDialog && ((AlertDialog) shown).getListView() != null) {
                return (AlertDialog) shown;
            }
        }
        return null;
    }
}
