package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.util2.CacheStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @After
    public void tearDown() {
        // Later tests of this sandbox see the storage of this SDK again.
        ReflectionHelpers.setStaticField(CacheStore.class, "publicDir", null);
    }

    /**
     * The launcher's photo file lies in the public picture folder, which CacheStore sets up only
     * below Android 10 (from 10 on newImageFile gives none and the launcher stops in onCreate);
     * here the storage is set up as on Android 9.
     */
    @Before
    public void storageAsOnAndroid9() {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            CacheStore.init(RuntimeEnvironment.getApplication());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void theCameraWritesToAPictureFileThatGoesToTheUpload() {
        Activity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(camera);
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        String path = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        assertTrue(path, path.matches(".*/DCIM/nmpic/img_\\d{17}0\\.jpg"));

        // The camera app hands the photo back: the upload manager takes it, the launcher closes.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        Intent upload = shadow.getNextStartedActivity();
        assertEquals(ShareManagerActivity.class.getName(), upload.getComponent().getClassName());
        assertArrayEquals(new String[]{path}, upload.getStringArrayExtra("EXTRA_LOCAL_ITEM_ID_LIST"));
        assertEquals("AllItemList", upload.getStringExtra("EXTRA_ITEM_GROUP_ID"));
        assertTrue(upload.getBooleanExtra("EXTRA_ALLOW_DUPLICATE_UPLOAD", false));
        assertTrue(camera.isFinishing());
    }

    /** Recreated while the camera was open and no photo came back: an error, OK closes the launcher. */
    @Test
    public void withoutAPhotoAfterARecreationTheLauncherShowsAnErrorAndCloses() {
        ActivityController<CameraActivity> first = Robolectric.buildActivity(CameraActivity.class).setup();
        shadowOf(first.get()).getNextStartedActivity(); // the camera that stays open
        Bundle saved = new Bundle();
        first.pause().saveInstanceState(saved).stop().destroy();

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup(saved).get();
        assertNull(shadowOf(camera).getNextStartedActivity());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The operation failed.", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.isFinishing());
    }
}
