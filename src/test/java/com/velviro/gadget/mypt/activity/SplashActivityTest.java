/*
 * Robolectric tests of where the splash screen sends each kind of launch, and of the login screen
 * it leads to. setUp starts a PhotoServiceStub and points the "mypt.server.url" system property at
 * it, so logins made in a test reach the stub. tearDown stops the stub. launch builds the splash
 * from a given intent, moves the main looper's clock one second, and hands back the activity the
 * splash started for a result. The login screen is then built from that result's intent. Account
 * state shared through DataCache decides between login and home.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.LoginFragment;
import com.velviro.gadget.mypt.fragment.LoginGuidanceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import app.model2.AuthPreferences;
import photoservice.PhotoServiceStub;

import static com.velviro.gadget.mypt.TestSupport.network;
import static com.velviro.gadget.mypt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created fresh for each test in setUp and stopped in tearDown, so no stub outlives its test.
     */
    private PhotoServiceStub stub;

    /** Starts the splash as the launcher does and returns what it started after its second. */
    private ShadowActivity.IntentForResult launch(Intent intent) {
        // setup() takes the splash through create, start and resume, as a real launch would.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Advancing the clock runs work the splash posted with a delay of up to one second;
        // without it, nothing would be started yet when the next line reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric returns null when nothing was started for a result, so callers reading
        // .intent would throw a NullPointerException instead of failing an assertion.
        return shadowOf(splash).getNextStartedActivityForResult();
    }

    /**
     * The package manager's launch intent carries ACTION_MAIN with the launcher category, which
     * the tests contrast with an intent that has no action.
     */
    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Before
    public void setUp() throws Exception {
        // The email and password given here are the ones the first test types into the login form.
        stub = new PhotoServiceStub(0, "user@example.com", "password");
        System.setProperty("mypt.server.url", stub.url());
        network(true);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void firstStartLogsInAndGoesOnToHome() throws Exception {
        ShadowActivity.IntentForResult login = launch(launcher());
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // Built from the splash's own intent, so the login screen sees the same extras.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        ((EditText) activity.findViewById(R.id.user_id)).setText("user@example.com");
        ((EditText) activity.findViewById(R.id.password)).setText("password");
        activity.findViewById(R.id.login).performClick();
        // The login request goes to the stub, so this polls until the screen finishes, giving up
        // after the limit passed as 30.
        waitFor(activity::isFinishing, 30);

        // The application's shadow records starts made by any activity, so the home intent shows
        // up here even though the login screen sent it.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home answers the splash, which waits for a result, in the login screen's place.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        AuthPreferences account = DataCache.getAccount();
        assertTrue(account.isAlreadyLoggedIn());
        assertEquals("user@example.com", account.getEmail());
    }

    /**
     * The steps share state in order: the first two launches rely on no account being logged in,
     * the third sets one, and the fourth clears it again.
     */
    @Test
    public void routesByStoredAccountSharedImagesAndRestart() {
        // A restart from another screen (no action) goes straight to login, passing the delete flag.
        ShadowActivity.IntentForResult restart = launch(new Intent(app, SplashActivity.class)
            .putExtra("EXTRA_DELETE_DATA", true));
        assertEquals(LoginActivity.class.getName(), restart.intent.getComponent().getClassName());
        assertTrue(restart.intent.getBooleanExtra("EXTRA_DELETE_DATA", false));

        // Images shared in without an account: the upload confirmation, which asks for the login.
        Uri image = Uri.parse("content://media/external/images/media/7");
        // Built without a component, as another app's share would arrive, so only the action, type
        // and extras steer the splash.
        ShadowActivity.IntentForResult shared = launch(new Intent(Intent.ACTION_SEND)
            .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image).putExtra(Intent.EXTRA_TEXT, "beach"));
        assertEquals(ConfirmUploadWithLoginActivity.class.getName(), shared.intent.getComponent().getClassName());
        // The stream URI and the shared text are handed on under the app's own extra names.
        assertEquals(image, shared.intent.getParcelableExtra("EXTRA_URI"));
        assertEquals("beach", shared.intent.getStringExtra("EXTRA_COMMENT"));

        // An account already logged in: home.
        AuthPreferences account = DataCache.getAccount();
        account.setAlreadyLoggedIn(true);
        // The changed account is written back, because the flag set on the copy alone is not what
        // the splash reads.
        DataCache.setAccount(account);
        assertEquals(HomeActivity.class.getName(), launch(launcher()).intent.getComponent().getClassName());

        // After a logout clears the stores, the launcher leads to login again.
        DataCache.clearStores();
        assertEquals(LoginActivity.class.getName(), launch(launcher()).intent.getComponent().getClassName());
    }

    @Test
    public void loginScreenFollowsItsMode() {
        // The guidance image animates without end: frames come only when the clock moves, or
        // idling the looper would never finish.
        ShadowChoreographer.setPaused(true);
        // Mode 3 puts the guidance fragment into the activity's content container.
        LoginActivity guidance = Robolectric.buildActivity(LoginActivity.class,
            new Intent(app, LoginActivity.class).putExtra("EXTRA_MODE", 3)).setup().get();
        Fragment first = guidance.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(first instanceof LoginGuidanceFragment);
        assertEquals(app.getString(R.string.upload_guide),
            ((TextView) guidance.findViewById(R.id.text)).getText().toString());

        // Mode 1 (after a new account) fills in the id the new account stored.
        app.getSharedPreferences(LoginActivity.newAccountPrefsName, Context.MODE_PRIVATE).edit()
            .putString("new_account_user_id", "new@example.com").commit();
        // commit() writes the preference synchronously, so the stored id is already there when
        // this activity reads it.
        LoginActivity afterNewAccount = Robolectric.buildActivity(LoginActivity.class,
            new Intent(app, LoginActivity.class).putExtra("EXTRA_MODE", 1)).setup().get();
        assertEquals("new@example.com", ((EditText) afterNewAccount.findViewById(R.id.user_id)).getText().toString());

        // No mode: the plain form, and no guidance.
        LoginActivity plain = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(plain.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LoginFragment);
        // Null because the plain form holds no guidance image view.
        assertNull(plain.findViewById(R.id.guidance_image));
        assertFalse(plain.isFinishing());
    }
}
