/*
 * Robolectric tests check that a photo shared from another app, confirmed with a login on
 * ConfirmUploadWithLoginActivity, is passed through ShareManagerActivity to UploadActivity. They
 * also check that the upload ends with the expected title and error text. Each test starts a
 * PhotoServiceStub with a storage limit handed over through a system property, points the app at
 * it through "mypt.server.url", and stops it after the test. share writes a real JPEG, fills in
 * the login fields, presses upload and then follows the started screens in order. uploadResult
 * waits for the upload title to change and reads the outcome.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import photoservice.PhotoServiceStub;

import static com.velviro.gadget.mypt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfirmUploadWithLoginActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PhotoServiceStub stub;

    /**
     * The storage property is only needed while the stub is built, so it is cleared in finally;
     * that keeps it from leaking into later tests even when construction throws.
     */
    private void start(long storage) throws Exception {
        System.setProperty("photoservice.storage", String.valueOf(storage));
        try {
            stub = new PhotoServiceStub(0, "user@example.com", "password");
        } finally {
            System.clearProperty("photoservice.storage");
        }
        // Set only after the stub exists, because the app's server address is the stub's own url.
        System.setProperty("mypt.server.url", stub.url());
    }

    @After
    public void stop() {
        stub.stop();
    }

    /** Runs the main looper with the real clock until an activity is started, and starts it. */
    private <T extends Activity> T next(Class<T> type) throws InterruptedException {
        // A one-element array lets the lambda hand back the intent it polled.
        Intent[] started = {null};
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 40);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // setup() drives the activity through create, start and resume, so its views exist when
        // the caller reads them.
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /**
     * The title is captured first and polled until it differs, so the result is the upload's end
     * state; for example, a success with an empty error reads as the ok string followed by " / ".
     */
    private String uploadResult(UploadActivity upload) throws InterruptedException {
        TextView title = upload.findViewById(R.id.title);
        CharSequence before = title.getText();
        waitFor(() -> !before.equals(title.getText()), 40);
        return title.getText() + " / " + ((TextView) upload.findViewById(R.id.error)).getText();
    }

    /** Another app shares a photo; SplashActivity hands it on as it does for ACTION_SEND. */
    private UploadActivity share() throws Exception {
        File photo = new File(Files.createTempDirectory("pictures").toFile(), "beach.jpg");
        // A real 64 by 48 RGB JPEG is written so the upload has an actual image file to read.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ConfirmUploadWithLoginActivity confirm = Robolectric.buildActivity(ConfirmUploadWithLoginActivity.class,
            new Intent(app, ConfirmUploadWithLoginActivity.class).putExtra("EXTRA_ACTION", Intent.ACTION_SEND)
                .putExtra("EXTRA_URI", Uri.fromFile(photo))).setup().get();
        ((EditText) confirm.findViewById(R.id.mail_manual)).setText("user@example.com");
        ((EditText) confirm.findViewById(R.id.password)).setText("password");
        confirm.onUploadButtonClick(null);
        // Started intents are taken in order, so the share manager must be consumed before the
        // upload screen can be found.
        next(ShareManagerActivity.class);
        return next(UploadActivity.class);
    }

    @Test
    public void aSharedPhotoIsUploadedAfterLogin() throws Exception {
        // A storage limit of 20,000,000 leaves room for the photo, so the upload is expected to
        // succeed.
        start(20_000_000L);
        assertEquals(app.getString(R.string.ok) + " / ", uploadResult(share()));
        // the login read the user's info too: a share URL needs its share token
        org.junit.Assert.assertNotNull(com.velviro.gadget.mypt.datastore.DataCache.getUserInfo().getShareToken());
    }

    @Test
    public void anUploadOverTheStorageFailsWithTheOverSpaceMessage() throws Exception {
        // With a limit of 100 the photo does not fit, so the failed title and the over-space error
        // are expected together.
        start(100L);
        assertEquals(app.getString(R.string.error_message_failed) + " / " + app.getString(R.string.error_message_over_space),
            uploadResult(share()));
    }
}
