/*
 * Runs UploadDownloadService under Robolectric the way the app's screens do. Each request goes
 * through UploadServiceHelper, and the test takes the intent Robolectric records and turns it into
 * a start command on one ServiceController kept for the whole test. Results come from polling
 * DataCache for the stored transfer record until its flag reaches the value a test waits for.
 * setUp starts a PhotoServiceStub and points the app at it through the mypt.server.url property,
 * reports the app's home screen as the top task, and turns the network on. The tests check
 * broadcast actions, item ids, the list screen, duplicate handling, offline waiting and a download
 * into the media store.
 */
package com.velviro.gadget.mypt.service;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.velviro.gadget.mypt.activity.UploadDownloadListActivity;
import com.velviro.gadget.mypt.datastore.DataCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.broadcast.UploadReceiver;
import app.model2.TransferRecord;
import app.util2.UploadServiceHelper;
import photoservice.PhotoServiceStub;

import static com.velviro.gadget.mypt.TestSupport.logIn;
import static com.velviro.gadget.mypt.TestSupport.network;
import static com.velviro.gadget.mypt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadDownloadServiceTest {

    /**
     * Robolectric's application for this test; shadowOf(app) holds the services it was asked to
     * start, which the test runs by hand.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PhotoServiceStub stub;
    /**
     * Built on the first upload and reused, so later requests in one test reach the same service
     * instance as further start commands; tearDown destroys it.
     */
    private ServiceController<UploadDownloadService> service;
    /**
     * Raised before each startCommand, so every start gets a new, higher id.
     */
    private int startId;

    /** A JPEG in the device's pictures, outside the app's own files. */
    static File photo(String name) throws Exception {
        // The parent of the app's external files directory, so the photo lies outside the folder
        // the app owns.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getParentFile(), name);
        // Each call writes real JPEG bytes: a 64×48 RGB image with one pixel set, encoded by
        // ImageIO.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 3, 0xff8800);
        javax.imageio.ImageIO.write(image, "jpg", file);
        return file;
    }

    /** Asks for an upload the way the local grid does, and lets the phone run the service it starts. */
    private long upload(File file, String album, boolean duplicate) throws InterruptedException {
        // The record count before the request lets the wait below tell when the service's thread
        // has stored it; the last id in getRecordIds is taken as the new one.
        int before = DataCache.getRecordIds().length;
        UploadServiceHelper.FileUploadRequest request = new UploadServiceHelper.FileUploadRequest();
        request.setDuplicate(duplicate);
        request.setGroupAndAlbum(65544, null, album);
        request.setFilePaths(new String[] {file.getPath()});
        request.setFileUris(new String[] {Uri.fromFile(file).toString()});
        UploadServiceHelper.startFileUpload(request);
        // startFileUpload only asks the context to start the service, and Robolectric records the
        // intent without running it, so the test fetches and delivers it here.
        Intent started = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(UploadDownloadService.class, started).create();
        }
        service.withIntent(started).startCommand(0, ++startId);
        // The service's thread stores the request.
        waitFor(() -> DataCache.getRecordIds().length > before, 10);
        long[] ids = DataCache.getRecordIds();
        return ids[ids.length - 1];
    }

    private TransferRecord finished(long id) throws InterruptedException {
        // Polls until the record's flag is 5, for up to 30.
        waitFor(() -> DataCache.getRecord(id).getFlag() == 5, 30);
        // The last state broadcast follows the stored flag.
        waitFor(() -> false, 1);
        return DataCache.getRecord(id);
    }

    @Before
    public void setUp() throws Exception {
        stub = new PhotoServiceStub(0, "user@example.com", "password");
        System.setProperty("mypt.server.url", stub.url());
        // The phone's top task is the app's, as while the user is in it.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, "com.velviro.gadget.mypt.activity.HomeActivity");
        // The ActivityManager shadow then reports this one task, with the app's screen on top.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        network(true);
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Only present when the test made an upload.
            service.destroy();
        }
        stub.stop();
    }

    @Test
    public void uploadRunsInTheServiceAndListsAsFinished() throws Exception {
        logIn();
        List<Integer> actions = new ArrayList<>();
        // Only each broadcast's action is kept, in arrival order.
        UploadReceiver.addListener((action, id, progresses) -> actions.add(action));

        TransferRecord done = finished(upload(photo("beach1.jpg"), "Trip", true));

        // Started, progress, completed; the item now lives on the service under the id it gave.
        assertEquals(Integer.valueOf(2), actions.get(0));
        // Only the first and last actions are checked, so any number of progress broadcasts may
        // come between them.
        assertEquals(Integer.valueOf(9), actions.get(actions.size() - 1));
        // The record's first name holds the id the service gave the item, which DataCache then
        // maps to the stored PhotoItem.
        String itemId = done.getNames()[0];
        assertEquals("beach1.jpg", ((api.request.PhotoItem) DataCache.loadItem(65536, itemId)).getFileName());

        UploadDownloadListActivity list = Robolectric.buildActivity(UploadDownloadListActivity.class).setup().get();
        // Runs the list's posted work first; Robolectric lays nothing out, so the measure and
        // layout below are what make the list create the row read by getChildAt(0).
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = list.findViewById(android.R.id.list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        assertEquals("Trip", ((TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        // The completion string, two spaces, then done/total for the album's one file.
        assertEquals(app.getString(com.velviro.gadget.mypt.R.string.upload_completion) + "  1/1",
            ((TextView) rows.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void withoutDuplicatesTheSameFileIsNotSentTwice() throws Exception {
        logIn();
        File file = photo("beach2.jpg");
        // This first upload allows duplicates, so it gives the item id the next two uploads are
        // compared with.
        String first = finished(upload(file, "Trip", true)).getNames()[0];

        // Duplicates off: the service is asked first and answers with the item it holds.
        assertEquals(first, finished(upload(file, "Trip 2", false)).getNames()[0]);
        // Duplicates on: a new item.
        assertFalse(first.equals(finished(upload(file, "Trip 3", true)).getNames()[0]));
    }

    @Test
    public void transfersWaitWhileOfflineAndGoOnWhenTheNetworkReturns() throws Exception {
        logIn();
        network(false);
        long id = upload(photo("beach3.jpg"), "Trip", true);
        // After the pause with no network, the record's flag is still 0.
        waitFor(() -> false, 2);
        assertEquals(0, DataCache.getRecord(id).getFlag());

        network(true);
        // The same record finishes once the network is back, with no new request.
        assertNotNull(finished(id).getNames()[0]);
        assertTrue(DataCache.getRecord(id).getNames()[0].length() > 0);
    }

    @Test
    public void aDownloadSavesTheAlbumsItemsInThePhonesPictures() throws Exception {
        host.MediaStoreStandIn.install();
        logIn();
        File photo = photo("beach4.jpg");
        TransferRecord uploaded = finished(upload(photo, "Trip", true));

        // As the album screen asks for the whole album in its original size.
        UploadServiceHelper.ItemUploadRequest request = new UploadServiceHelper.ItemUploadRequest();
        request.setItemCount(1);
        request.setImageType(5);
        // The album is named by the status and path of the finished upload's record.
        request.setGroupInfo(uploaded.getStatus(), uploaded.getPath(), "Trip");
        request.setParentGroup(65536, "LibraryList");
        UploadServiceHelper.startItemUpload(request);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        // The download's record is the second one stored, after the upload's.
        waitFor(() -> DataCache.getRecordIds().length > 1, 10);
        long id = DataCache.getRecordIds()[1];
        waitFor(() -> DataCache.getRecord(id).getFlag() == 6, 30);

        // The first thumbnail entry is a media path; reading it back must give the uploaded JPEG
        // byte for byte.
        String saved = DataCache.getRecord(id).getThumbnails()[0];
        try (java.io.InputStream in = app.getContentResolver().openInputStream(Uri.parse("content://media" + saved))) {
            assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(photo.toPath()), in.readAllBytes()));
        }
    }
}
