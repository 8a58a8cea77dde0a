/*
 * Robolectric tests of single settings screens, each built directly from a hand-made intent
 * holding the extras it reads. Each test drives the screen's views or list, then checks the result
 * code and intent the screen sets as it finishes, or its effects on the session and on the cache
 * files. The JUnit rule logs in before each test, so screens that need a session start logged in.
 * Background work is awaited with TestSupport.waitFor.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.TestSupport;
import com.velviro.gadget.mypt.fragment.FragmentUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


import java.io.File;
import java.nio.file.Files;

import static com.velviro.gadget.mypt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    /** Logs in through the app's login request and marks the account the way the login screen does. */
    @Rule
    public final TestRule service = TestSupport.loggedInEach(0);

    @Test
    public void logoutFromTheAccountScreenEndsTheSessionAndRestartsAtTheSplash() throws Exception {
        // Precondition set by the rule's login: no login is needed yet, so shouldLogin turning
        // true at the end proves the logout ended the session.
        assertFalse(FragmentUtil.shouldLogin());
        Activity account = Robolectric.buildActivity(AccountSettingActivity.class,
                new Intent().putExtra("EXTRA_ACCOUNT_NAME", "user@example.com")).setup().get();
        assertEquals("user@example.com", ((TextView) account.findViewById(R.id.account_name)).getText().toString());
        assertTrue(((CheckBox) account.findViewById(R.id.hold_login)).isChecked());

        account.findViewById(R.id.logout_block).performClick();
        ShadowActivity shadow = shadowOf(account);
        // A one-element array lets the lambda keep the intent it polls for, because
        // getNextStartedActivity consumes each intent it returns.
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null, 30);
        assertEquals(SplashActivity.class.getName(), next[0].getComponent().getClassName());
        // The splash intent must carry FLAG_ACTIVITY_CLEAR_TOP, checked by masking the flags.
        assertTrue((next[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(FragmentUtil.shouldLogin());
    }

    @Test
    public void privateModeHandsBackTheTickedChoiceUnderTheKeyItWasGiven() {
        ActivityController<PrivateModeSettingActivity> controller = Robolectric.buildActivity(
                PrivateModeSettingActivity.class, new Intent().putExtra("EXTRA_SHOW_HIDDEN_ALBUM", false)).setup();
        CheckBox check = controller.get().findViewById(R.id.check);
        assertFalse(check.isChecked());
        // Ticking flips the false passed in, so the result must carry true under the same
        // EXTRA_SHOW_HIDDEN_ALBUM key.
        check.performClick();
        controller.get().onCompleteButtonClick(check);

        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(shadowOf(controller.get()).getResultIntent().getBooleanExtra("EXTRA_SHOW_HIDDEN_ALBUM", false));
    }

    @Test
    public void singleChoiceWithASubtitleRowReturnsTheChoiceIndexWithoutTheRow() {
        Intent intent = new Intent().putExtra("EXTRA_TITLE", R.string.image_size_for_wifi)
                .putExtra("EXTRA_SUBTITLE", R.string.image_size_for_wifi_description)
                .putExtra("EXTRA_ITEM_LIST", R.array.display_detail_image_size_names)
                .putExtra("EXTRA_SELECTED_INDEX", 1)
                .putExtra("EXTRA_EVENT_ID_LIST", new int[] {43, 44});
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        ListView list = setting.getListView();
        // The subtitle row takes list position 0, so selected index 1 shows checked at position 2,
        // because position = index + 1.
        assertEquals(2, list.getCheckedItemPosition());

        // Tapping position 1 chooses index 0, so the result holds 0 and not the list position.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        setting.onCompleteButtonClick(list);
        assertEquals(0, shadowOf(setting).getResultIntent().getIntExtra("EXTRA_SELECTED_INDEX", -1));
        assertTrue(setting.isFinishing());
    }

    @Test
    public void cacheScreenShowsTheUsedBytesAndReturnsTheChosenSize() throws Exception {
        CacheSettingActivity cache = Robolectric.buildActivity(CacheSettingActivity.class,
                new Intent().putExtra("EXTRA_CASHE_SIZE_INDEX", 1)).setup().get();
        waitFor(() -> cache.usedSize >= 0, 30);
        ListView list = cache.getListView();
        assertTrue(cache.sdCardMounted);
        // Eight rows: a disabled header at position 0, then the rest. Position 6 maps to size
        // index 5, and position 7 clears the cache, as the next test uses it.
        assertEquals(8, list.getCount());
        assertFalse(list.getAdapter().isEnabled(0));

        list.performItemClick(null, 6, 6);
        cache.onCompleteButtonClick(list);
        assertEquals(5, shadowOf(cache).getResultIntent().getIntExtra("EXTRA_CASHE_SIZE_INDEX", -1));
    }

    @Test
    public void clearTheCacheRowDeletesTheCachedFilesAndShowsNothingUsed() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), "nmpic/I1_t0.jpg");
        Files.write(cached.toPath(), new byte[2048]);
        CacheSettingActivity cache = Robolectric.buildActivity(CacheSettingActivity.class,
                new Intent().putExtra("EXTRA_CASHE_SIZE_INDEX", 2)).setup().get();
        waitFor(() -> cache.usedSize >= 0, 30);
        // A 2048-byte file written into the nmpic directory must be counted in the measured use.
        assertTrue(cache.usedSize >= 2048);

        // Tapping position 7 clears the cache. The wait ends when usedSize reaches 0, after which
        // the file must be gone.
        cache.getListView().performItemClick(null, 7, 7);
        waitFor(() -> cache.usedSize == 0, 30);
        assertEquals(0, cache.usedSize);
        assertFalse(cached.exists());
    }
}
