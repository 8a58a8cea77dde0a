/*
 * Exercises the login screen under Robolectric against a PhotoServiceStub. Each test builds
 * LoginActivity, fills the id and password fields through typeIn, and presses login. It then waits
 * for a dialog to appear or for the activity to finish. A test that needs the server must call
 * service() before typing, because service() starts the stub and points mypt.server.url at it;
 * tearDown stops any stub that was started. The paused-account test continues past the login: it
 * calls ResumeAccountTask and ProfileTask directly and checks the flag that DataCache holds and
 * the one the service returns.
 */
package com.velviro.gadget.mypt.fragment;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.LoginActivity;
import com.velviro.gadget.mypt.datastore.DataCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import api.task.ProfileTask;
import api.task.ResumeAccountTask;
import app.model.ApiResult;
import photoservice.PhotoServiceStub;

import static com.velviro.gadget.mypt.TestSupport.network;
import static com.velviro.gadget.mypt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PhotoServiceStub stub;

    /** The stand-in (paused account or not) and a connected phone. */
    private void service(boolean paused) throws Exception {
        // The paused property is set only around the stub's construction and cleared in finally,
        // so a later stub does not see it, even when the constructor throws.
        System.setProperty("photoservice.paused", String.valueOf(paused));
        try {
            stub = new PhotoServiceStub(0, "user@example.com", "password");
        } finally {
            System.clearProperty("photoservice.paused");
        }
        // Code that reads mypt.server.url reaches this stub's address.
        System.setProperty("mypt.server.url", stub.url());
        network(true);
    }

    private LoginActivity typeIn(String userId, String password) {
        // setup() runs the activity through create, start and resume, so its views exist before
        // the fields are filled. Nothing is clicked here.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.user_id)).setText(userId);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        return activity;
    }

    private static String message(Dialog dialog) {
        // Throws if the dialog has no R.id.message view, which is why callers first wait for that
        // view to exist.
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    @After
    public void tearDown() {
        // The stub stays null in tests that never call service(), such as the empty-field test,
        // because JUnit uses a fresh instance for each test.
        if (stub != null) {
            stub.stop();
        }
    }

    @Test
    public void wrongPasswordShowsTheAuthErrorAndStays() throws Exception {
        service(false);
        LoginActivity activity = typeIn("user@example.com", "wrong");
        activity.findViewById(R.id.login).performClick();
        // The latest dialog must both exist and contain R.id.message, since message() reads that
        // view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null, 30);

        assertEquals(app.getString(R.string.error_message_auth), message(ShadowDialog.getLatestDialog()));
        assertFalse(activity.isFinishing());
        assertFalse(DataCache.getAccount().isAlreadyLoggedIn());
    }

    @Test
    public void emptyIdOrPasswordIsCaughtBeforeAnyRequest() throws Exception {
        // No stand-in: a request would fail with an error dialog.
        LoginActivity activity = typeIn("user@example.com", "");
        // The click and the IME done action below are still sent to the disabled button, so the
        // screen must refuse an empty field even when reached by these routes.
        assertFalse(activity.findViewById(R.id.login).isEnabled());
        activity.findViewById(R.id.login).performClick();
        EditText password = activity.findViewById(R.id.password);
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);

        ((EditText) activity.findViewById(R.id.user_id)).setText("");
        password.setText("password");
        assertFalse(activity.findViewById(R.id.login).isEnabled());
        activity.findViewById(R.id.login).performClick();
        // Runs any work posted by the clicks before asserting that no dialog was shown.
        shadowOf(Looper.getMainLooper()).idle();

        // Neither the progress nor an error appeared, and nothing was logged in.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
        // Both filled: the button comes back.
        ((EditText) activity.findViewById(R.id.user_id)).setText("user@example.com");
        // The enabled state follows the text: it returns once both fields are non-empty.
        assertTrue(activity.findViewById(R.id.login).isEnabled());
    }

    @Test
    public void pausedAccountIsFlaggedAtLoginAndResumed() throws Exception {
        service(true);
        LoginActivity activity = typeIn("user@example.com", "password");
        activity.findViewById(R.id.login).performClick();
        // A successful login finishes the login activity, so finishing marks the end of the login.
        waitFor(activity::isFinishing, 30);
        // The flag the home screens read to offer ReactiveAccountDialogFragment.
        assertEquals("1", DataCache.getMemberInfo().getItemDelFlg());

        // What the dialog's button runs: ResumeUserAccount.
        ApiResult.ResultCode[] resumed = {null};
        // One-element arrays hold the listener results, because lambdas can only capture
        // effectively final locals. Null means not called yet.
        ResumeAccountTask resume = new ResumeAccountTask();
        resume.setListener(code -> resumed[0] = code);
        resume.execute();
        waitFor(() -> resumed[0] != null, 30);
        assertEquals(ApiResult.ResultCode.SUCCESS, resumed[0]);
        // The resume call also updates the cached member info from "1" to "0".
        assertEquals("0", DataCache.getMemberInfo().getItemDelFlg());

        // The service now reports the account active.
        String[] flag = {null};
        ProfileTask profile = new ProfileTask();
        // A failed call writes "error <code>" instead of a flag, so the wait still ends and the
        // assertion shows the code.
        profile.setListener((code, nisProfile) -> flag[0] = code == ApiResult.ResultCode.SUCCESS ? nisProfile.getItemDelFlg() : "error " + code);
        profile.execute();
        waitFor(() -> flag[0] != null, 30);
        assertEquals("0", flag[0]);
    }
}
