/*
 * Tests the paused-account path of the home screen. With the service told to report the account as
 * paused, opening home's menu shows the reactivate dialog, and its positive button asks the
 * service to resume the account. The helpers poll on real time: homeMenu waits out home's relogin
 * before opening the menu, and tap presses a dialog button and waits for the result. The property
 * that pauses the account is cleared after each test.
 */
package com.velviro.gadget.mypt.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static com.velviro.gadget.mypt.activity.HomeActivityTest.settle;
import static com.velviro.gadget.mypt.activity.HomeActivityTest.shownDialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A paused account on the service: home's menu offers to reactivate it (ResumeUserAccount). */
@RunWith(RobolectricTestRunner.class)
public class PausedAccountTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearSettings() {
        System.clearProperty("photoservice.paused");
    }

    /** Home after its relogin, with the menu opened by a touch, run until shown holds (at least 2 s without it). */
    private static HomeActivity homeMenu(BooleanSupplier shown) throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Four seconds of real time pass before the menu is touched, giving home's relogin time to
        // finish; this condition checks only the clock.
        long end = System.currentTimeMillis() + 4000;
        settle(() -> System.currentTimeMillis() > end);
        ((View) home.findViewById(R.id.touch).getParent()).performClick();
        // The menu counts as open once the myphoto label can be found in home.
        settle(() -> home.findViewById(R.id.myphoto_label) != null);
        long end2 = System.currentTimeMillis() + 2000;
        // Waits until shown holds or two more seconds pass, whichever comes first; a supplier that
        // never holds therefore costs about the full two seconds.
        settle(() -> System.currentTimeMillis() > end2 || shown.getAsBoolean());
        return home;
    }

    /** Taps the dialog's button and runs home until done holds, for at most 20 s of real time. */
    private static void tap(int button, BooleanSupplier done) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        long end = System.currentTimeMillis() + 20000;
        // settle may return before done holds, so it is called again until done or the 20 s run
        // out; running out does not fail here and leaves the caller's assertions to report it.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(() -> done.getAsBoolean() || System.currentTimeMillis() > end);
        }
    }

    @Test
    public void homeOffersReactivationAndTheServiceResumesTheAccount() throws Exception {
        System.setProperty("photoservice.paused", "true");
        HomeActivityTest.loggedIn();
        homeMenu(() -> app.getString(R.string.reactive_account_message).equals(shownDialogText()));
        assertEquals(app.getString(R.string.reactive_account_message), shownDialogText());

        // Done means no dialog is shown and the cached member info's getItemDelFlg reads "0", the
        // resumed state.
        tap(DialogInterface.BUTTON_POSITIVE, () -> shownDialogText() == null
            && DataCache.getMemberInfo() != null && "0".equals(DataCache.getMemberInfo().getItemDelFlg()));
        assertNull(shownDialogText());
        assertEquals("0", DataCache.getMemberInfo().getItemDelFlg());

        // Next time home logs in again, the service reports the account active: no dialog.
        ShadowDialog.reset();
        // No dialog is looked for: the full 2 s.
        HomeActivity home = homeMenu(() -> false);
        // Home reached its opened menu, with the label shown.
        assertEquals(View.VISIBLE, home.findViewById(R.id.myphoto_label).getVisibility());
        assertNull(shownDialogText());
    }

    @Test
    public void aFailedReactivationShowsTheErrorAndOffersItAgain() throws Exception {
        System.setProperty("photoservice.paused", "true");
        HomeActivityTest.loggedIn();
        homeMenu(() -> app.getString(R.string.reactive_account_message).equals(shownDialogText()));
        // The working URL is kept so the finally block can restore it even if the wait throws,
        // keeping the next tap and later tests on the service.
        String service = System.getProperty("mypt.server.url");
        // The service can't be reached for the request.
        System.setProperty("mypt.server.url", "http://127.0.0.1:9");
        try {
            tap(DialogInterface.BUTTON_POSITIVE,
                () -> app.getString(R.string.error_message_service_stop).equals(shownDialogText()));
        } finally {
            System.setProperty("mypt.server.url", service);
        }
        assertEquals(app.getString(R.string.error_message_service_stop), shownDialogText());
        // The failed request leaves the cached flag at "1", the account still paused.
        assertEquals("1", DataCache.getMemberInfo().getItemDelFlg());

        // Pressing the error dialog's positive button brings the reactivate offer back.
        tap(DialogInterface.BUTTON_POSITIVE,
            () -> app.getString(R.string.reactive_account_message).equals(shownDialogText()));
        assertEquals(app.getString(R.string.reactive_account_message), shownDialogText());
    }
}
