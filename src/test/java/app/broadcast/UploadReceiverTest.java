/*
 * Tests with Robolectric how UploadReceiver handles upload state broadcasts: the notification's
 * channel, text, progress and removal, and the activity shown after the first finished upload. The
 * state helper sends the broadcast the receiver listens for, with transfer id 1 and the per-item
 * progresses, then idles the main looper so the receiver has handled it. setUp makes this app's
 * HomeActivity the top task. The last test empties the task list, puts another app on top, and
 * then calls setUp again to make this app the top task once more.
 */
package app.broadcast;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velviro.gadget.mypt.activity.UploadFinishedFirstTimeActivity;
import com.velviro.gadget.mypt.datastore.DataCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.model2.AuthPreferences;
import app.model2.DialogPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** A state broadcast as the service sends it. */
    private void state(int action, int... progresses) {
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent("com.velviro.gadget.mypt.ACTION_UPLOAD_DOWNLOAD").setPackage(app.getPackageName())
            .putExtra("EXTRA_ACTION", action).putExtra("EXTRA_ID", 1L).putExtra("EXTRA_UPDATE_MESSAGE", true)
            .putExtra("EXTRA_PROGRESSES", progresses));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, "com.velviro.gadget.mypt.activity.HomeActivity");
        // The shadow ActivityManager reports this list as the running tasks.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    @Test
    public void theNotificationFollowsTheTransferOnTheLanguagesChannel() {
        // After a locale change the channel is expected to carry the name from the current
        // language's resources.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(com.velviro.gadget.mypt.R.string.notification_channel_name),
            notifications.getNotificationChannel("NIS_Notify_Ch01").getName().toString());

        UploadReceiver.initController();
        state(0);
        // Three progresses give "of 3". Only the 100 counts as uploaded, while the expected bar
        // value of 2 counts the 100 and the -1.
        state(6, 100, 50, -1);
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("NIS_Notify_Ch01", shown.getChannelId());
        assertEquals("Uploaded 1 of 3", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Failed items fill the bar too.
        assertEquals(2, shown.extras.getInt(Notification.EXTRA_PROGRESS));

        // No stored transfer left: the notification goes.
        state(11);
        // A size of 0 means no notification is left at all.
        assertEquals(0, shadowOf(notifications).size());
    }

    /** An account is logged in, and the first finished upload's dialog is still to be shown. */
    private static void loggedInWithTheFirstTimeDialogDue() {
        // Each preference object is read from DataCache, changed, and written back with its
        // setter.
        AuthPreferences account = DataCache.getAccount();
        account.setEmail("user@example.com");
        account.setAuthToken("token");
        account.setAlreadyLoggedIn(true);
        DataCache.setAccount(account);
        DialogPreferences dialogs = DataCache.getDialogInfo();
        dialogs.setShouldShowUploadFinishedFirstTimeDialog(true);
        DataCache.setDialogInfo(dialogs);
    }

    @Test
    public void theFirstFinishedUploadShowsItsDialogOnceWhileLoggedIn() {
        loggedInWithTheFirstTimeDialogDue();
        // A transfer is running (startFileUpload set the notification up).
        UploadReceiver.initController();

        // Action 9 with one item at 100 is a finished transfer, and it is expected to start the
        // first-time activity with its own action.
        state(9, 100);
        Intent first = shadowOf(app).getNextStartedActivity();
        assertEquals(UploadFinishedFirstTimeActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("UPLOAD_FINISHED_FIRST_TIME", first.getAction());
        // setup runs the started intent through the activity's lifecycle, and the idle lets its
        // dialog fragment transaction run.
        UploadFinishedFirstTimeActivity screen = org.robolectric.Robolectric.buildActivity(
            UploadFinishedFirstTimeActivity.class, first).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ((androidx.fragment.app.DialogFragment)
            screen.getSupportFragmentManager().getFragments().get(0)).getDialog();
        assertNotNull(dialog);

        // A second finished upload is expected to start nothing and show a toast instead, so the
        // dialog appears only once.
        state(9, 100);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(org.robolectric.shadows.ShadowToast.getLatestToast());
    }

    @Test
    public void theFirstTimeDialogWaitsUntilThisAppIsOnTop() {
        loggedInWithTheFirstTimeDialogDue();
        UploadReceiver.initController();
        ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

        // The app's task was removed, then another app is in front.
        shadowOf(activities).setTasks(List.of());
        // With no task in the list, the finished upload must not open the dialog.
        state(9, 100);
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf(activities).setTasks(List.of(other));
        state(9, 100);
        // Neither broadcast started the activity while this app was not in front.
        assertNull(shadowOf(app).getNextStartedActivity());

        // setUp puts HomeActivity back on top, and the next finish starts the activity, so the
        // dialog stayed due the whole time.
        setUp();
        state(9, 100);
        assertEquals(UploadFinishedFirstTimeActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
