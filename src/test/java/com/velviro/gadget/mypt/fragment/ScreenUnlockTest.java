/*
 * Checks that the photo screen, when it comes back while the keyguard reports restricted input,
 * keeps its action bar hidden until the unlock broadcast arrives. The test opens album A2 from a
 * three-photo seed and hides the bar. It cycles the activity through pause, stop, restart and
 * resume under the fake lock, then clears the lock and sends ACTION_USER_PRESENT. The main looper
 * is idled after each step so posted work runs before the bar is checked.
 */
package com.velviro.gadget.mypt.fragment;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import com.velviro.gadget.mypt.TestSupport;
import com.velviro.gadget.mypt.activity.MyPhotoItemDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import photoservice.PhotoServiceStub;
import album.model.AlbumList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A service photo's screen comes back while the phone is locked: it waits for the unlock (ScreenUnlockReceiver). */
@RunWith(RobolectricTestRunner.class)
public class ScreenUnlockTest {

    private PhotoServiceStub stub;

    @After
    public void stop() {
        stub.stop();
    }

    /**
     * Sets the shadow keyguard's restricted-input flag, the state the framework's KeyguardManager
     * reports for a locked screen.
     */
    private static void locked(boolean locked) {
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE))
            .setinRestrictedInputMode(locked);
    }

    @Test
    public void thePhotosBarComesBackOnlyWhenTheScreenIsUnlocked() throws Exception {
        stub = TestSupport.loggedIn(3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPhotoItemDetailActivity.class)
            .putExtra("EXTRA_ITEM_GROUP_TYPE", AlbumList.ViewType.Album.ordinal())
            .putExtra("EXTRA_ITEM_GROUP_ID", "A2");
        ActivityController<MyPhotoItemDetailActivity> controller = Robolectric.buildActivity(MyPhotoItemDetailActivity.class, intent).setup();
        // Gives the first load of album A2 three seconds before the bar is hidden.
        MyPhotoItemEditTest.wait(3);
        // The bar is out of the way, as after the photo was tapped.
        controller.get().getSupportActionBar().hide();

        // The screen goes off and comes back locked: the photo's screen resumes but waits.
        locked(true);
        // A full lifecycle round stands in for the screen going off and coming back.
        controller.pause().stop().restart().start().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With the keyguard still locked the bar must stay hidden after resume.
        assertFalse(controller.get().getSupportActionBar().isShowing());

        locked(false);
        // The flag is cleared first, then the unlock reaches the app as the system's user-present
        // broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Idling the looper lets the broadcast be delivered, after which the bar must be showing
        // again.
        assertTrue(controller.get().getSupportActionBar().isShowing());
    }
}
