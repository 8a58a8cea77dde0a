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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.viewpager.widget.ViewPager;

import api.nis.RequestDispatcher;
import app.model2.AuthPreferences;
import app.model2.MediaItem2;
import com.velviro.gadget.mypt.R;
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
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An album downloaded from the My photos albums tab (issue 10): its photos end up in the phone's
 * pictures. The seed (7 photos) puts three of them in the album "Beach" of the folder "Trips".
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumDownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PhotoServiceStub stub;
    private ServiceController<UploadDownloadService> service;

    @Before
    public void logIn() throws Exception {
        stub = new PhotoServiceStub(0, "user@example.com", "password");
        stub.seed(7);
        System.setProperty("mypt.server.url", stub.url());
        host.MediaStoreStandIn.install();
        // The user has allowed the photos, the storage is there and the app is in front.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MyPhotoTopActivity.class.getName());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        int[] code = {-99};
        RequestDispatcher.getInstance().reLogin("user@example.com", "password", (d, c) -> code[0] = c);
        until(() -> code[0] != -99, 20);
        assertEquals(0, code[0]);
        AuthPreferences account = DataCache.getAccount();
        account.setEmail("user@example.com");
        account.setAlreadyLoggedIn(true);
        DataCache.setAccount(account);
    }

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
        stub.stop();
    }

    @Test
    public void albumDownloadedFromTheAlbumsTabIsSavedInThePhonesPictures() throws Exception {
        Activity top = Robolectric.buildActivity(MyPhotoTopActivity.class,
            new Intent(app, MyPhotoTopActivity.class)).setup().get();
        until(() -> false, 5);
        ((ViewPager) top.findViewById(R.id.content)).setCurrentItem(1);
        until(() -> texts(top).contains("Trips"), 20);
        tap(top, "Trips");
        Intent opened = shadowOf(app).getNextStartedActivity();
        Activity folder = Robolectric.buildActivity(
            Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        until(() -> texts(folder).contains("Beach"), 20);

        assertTrue(shadowOf(folder).clickMenuItem(R.id.action_select));
        tap(folder, "Beach");
        actionMode(folder).getMenu().performIdentifierAction(R.id.action_download, 0);
        // The size list: the first row, the original.
        until(() -> sizeList() != null, 10);
        AlertDialog sizes = sizeList();
        assertNotNull("no size list", sizes);
        ListView rows = sizes.getListView();
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        sizes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> false, 1);

        // The phone runs the service the tab started.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no transfer started", started);
        int before = DataCache.getRecordIds().length;
        service = Robolectric.buildService(UploadDownloadService.class, started).create().startCommand(0, 1);
        until(() -> DataCache.getRecordIds().length > before, 10);
        long[] ids = DataCache.getRecordIds();
        long id = ids[ids.length - 1];
        until(() -> DataCache.getRecord(id).getFlag() == 6, 30);

        MediaItem2 done = DataCache.getRecord(id);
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
        assertEquals(3, saved.size());
    }

    // ------------------------------------------------------------------ a finger and a screen

    /** Runs the screen until the condition holds, for at most the given seconds of real time. */
    private static void until(java.util.function.BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** The dialog on screen that shows a list of choices, null if none. */
    private static AlertDialog sizeList() {
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shown instanceof AlertDialog && ((AlertDialog) shown).getListView() != null) {
                return (AlertDialog) shown;
            }
        }
        return null;
    }

    /** The open action mode of the activity (AppCompat keeps it in its delegate). */
    private static ActionMode actionMode(Activity activity) throws Exception {
        Object delegate = ((AppCompatActivity) activity).getDelegate();
        java.lang.reflect.Field field = delegate.getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(delegate);
        assertNotNull("no action mode", mode);
        return mode;
    }

    /** Taps the nearest clickable view showing the text, as a finger does. */
    private static void tap(Activity on, String text) throws Exception {
        View view = find(on.getWindow().getDecorView(), text);
        assertNotNull("no " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        until(() -> false, 1);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static java.util.List<String> texts(Activity activity) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, java.util.List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(String.valueOf(((TextView) view).getText()));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
