/*
 * Tests for UploaderActivity when another app shares a photo with it. shareAndPickAlbum prepares a
 * logged-in account, a top task belonging to the app, and a media store holding one placed image.
 * It then builds the activity from an ACTION_SEND intent and waits for the upload label. Next it
 * clicks the upload button and waits for the album picker found under the tag "TAG_SAME_USER".
 * uploadToAllPhotos picks row 1 of that picker and taps OK. One test follows the started service
 * until its record reaches flag 5. The other sets the "photoservice.storage" property to "100" and
 * expects the over-space message and no service.
 */
package com.velviro.gadget.mypt.activity;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.service.UploadDownloadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import host.MediaStoreStandIn;

import static com.velviro.gadget.mypt.activity.HomeActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another app shares a phone photo with UploaderActivity: its own relogin, the album picker, the upload. */
@RunWith(RobolectricTestRunner.class)
public class UploaderActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearSettings() {
        // Only the storage test sets this property; clearing it after each test keeps it from
        // reaching the other test in the same JVM.
        System.clearProperty("photoservice.storage");
    }

    /** Logged in before; the screen relogs in by itself, then its button opens the album picker. */
    private UploaderActivity shareAndPickAlbum() throws Exception {
        HomeActivityTest.loggedIn();
        // The phone's top task is the app's, as while the user is in it.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, UploaderActivity.class.getName());
        // setTasks replaces the shadow's running-task list with this single task, so the app is
        // reported as the one in front.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        MediaStoreStandIn.install();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_TEXT, "At the beach")
            .putExtra(Intent.EXTRA_STREAM, MediaStoreStandIn.place(app, "Camera:1").get(0));
        UploaderActivity activity = Robolectric.buildActivity(UploaderActivity.class, send).setup().get();
        TextView upload = activity.findViewById(R.id.upload);
        // contentEquals compares the label with the CharSequence directly, so the poll needs no
        // string copy.
        settle(() -> app.getString(R.string.upload).contentEquals(upload.getText()));
        // Checked again so a label that never appeared fails here with both texts shown.
        assertEquals(app.getString(R.string.upload), upload.getText().toString());

        upload.performClick();
        // At least two rows are needed because uploadToAllPhotos clicks the row at position 1. The
        // null check comes first, since albums returns null until the dialog exists.
        settle(() -> albums(activity) != null && albums(activity).getChildCount() >= 2);
        return activity;
    }

    private static ListView albums(UploaderActivity activity) {
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_SAME_USER");
        // Null while the fragment is not yet added or has not yet created its dialog.
        return picker == null || picker.getDialog() == null ? null : picker.getDialog().findViewById(R.id.album_list);
    }

    /** Picks "All photos" and taps OK. */
    private static void uploadToAllPhotos(UploaderActivity activity) {
        ListView list = albums(activity);
        // getChildAt(1) only returns a view once that row is laid out, which the row count awaited
        // in shareAndPickAlbum ensures.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // The OK button sits beside the list in the dialog's window, so it is found from the
        // list's root view.
        list.getRootView().findViewById(R.id.ok_button).performClick();
    }

    /** The text of the self-closing message dialog on screen. */
    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing or dismissed dialog gives null, so callers can poll until a message appears.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.message);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void aSharedPhotoIsUploadedToTheChosenAlbum() throws Exception {
        UploaderActivity activity = shareAndPickAlbum();
        CheckBox skipDuplicates = albums(activity).getRootView().findViewById(R.id.duplicate);
        // Forcing the box unchecked first makes the click below always leave it checked, whatever
        // it started as: false, then one click, then true.
        skipDuplicates.setChecked(false);
        skipDuplicates.performClick();
        uploadToAllPhotos(activity);
        settle(activity::isFinishing);
        assertTrue(activity.isFinishing());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UploadDownloadService.class.getName(), started.getComponent().getClassName());
        // "AllItemList" is the group sent for the row that uploadToAllPhotos picks.
        assertEquals("AllItemList", started.getStringExtra("EXTRA_ITEM_GROUP_ID"));
        assertEquals("At the beach", started.getStringExtra("EXTRA_COMMENT"));
        // The ticked box skips the photos the album holds already.
        assertFalse(started.getBooleanExtra("EXTRA_DUPLICATE", true));

        // The phone runs the service: the photo reaches the stand-in.
        int before = DataCache.getRecordIds().length;
        // Robolectric only records started services, so the test runs onStartCommand itself, with
        // flags 0 and start id 1.
        Robolectric.buildService(UploadDownloadService.class, started).create().startCommand(0, 1);
        settle(() -> DataCache.getRecordIds().length > before
            && DataCache.getRecord(DataCache.getRecordIds()[before]).getFlag() == 5);
        assertEquals(5, DataCache.getRecord(DataCache.getRecordIds()[before]).getFlag());
    }

    @Test
    public void anUploadOverTheStorageShowsTheOverSpaceMessage() throws Exception {
        System.setProperty("photoservice.storage", "100");
        UploaderActivity activity = shareAndPickAlbum();
        uploadToAllPhotos(activity);
        settle(() -> message() != null);
        assertEquals(app.getString(R.string.error_message_over_space), message());
        assertFalse(activity.isFinishing());
        // getNextStartedService returns null here because the screen started no service after the
        // over-space answer.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
