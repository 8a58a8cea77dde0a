package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.FragmentUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import api.nis.RequestDispatcher;
import app.model2.AuthPreferences;
import photoservice.PhotoServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    private PhotoServiceStub stub;

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Logs in through the app's login request and marks the account the way the login screen does. */
    @Before
    public void logIn() throws Exception {
        stub = new PhotoServiceStub(0, "user@example.com", "password");
        System.setProperty("mypt.server.url", stub.url());
        int[] code = {-99};
        RequestDispatcher.getInstance().reLogin("user@example.com", "password", (d, c) -> code[0] = c);
        waitFor(() -> code[0] != -99);
        assertEquals(0, code[0]);
        AuthPreferences account = DataCache.getAccount();
        account.setEmail("user@example.com");
        account.setAlreadyLoggedIn(true);
        DataCache.setAccount(account);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void logoutFromTheAccountScreenEndsTheSessionAndRestartsAtTheSplash() throws Exception {
        assertFalse(FragmentUtil.shouldLogin());
        Activity account = Robolectric.buildActivity(AccountSettingActivity.class,
                new Intent().putExtra("EXTRA_ACCOUNT_NAME", "user@example.com")).setup().get();
        assertEquals("user@example.com", ((TextView) account.findViewById(R.id.account_name)).getText().toString());
        assertTrue(((CheckBox) account.findViewById(R.id.hold_login)).isChecked());

        account.findViewById(R.id.logout_block).performClick();
        ShadowActivity shadow = shadowOf(account);
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(SplashActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue((next[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(FragmentUtil.shouldLogin());
    }

    @Test
    public void privateModeHandsBackTheTickedChoiceUnderTheKeyItWasGiven() {
        ActivityController<PrivateModeSettingActivity> controller = Robolectric.buildActivity(
                PrivateModeSettingActivity.class, new Intent().putExtra("EXTRA_SHOW_HIDDEN_ALBUM", false)).setup();
        CheckBox check = controller.get().findViewById(R.id.check);
        assertFalse(check.isChecked());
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
        assertEquals(2, list.getCheckedItemPosition());

        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        setting.onCompleteButtonClick(list);
        assertEquals(0, shadowOf(setting).getResultIntent().getIntExtra("EXTRA_SELECTED_INDEX", -1));
        assertTrue(setting.isFinishing());
    }

    @Test
    public void cacheScreenShowsTheUsedBytesAndReturnsTheChosenSize() throws Exception {
        CacheSettingActivity cache = Robolectric.buildActivity(CacheSettingActivity.class,
                new Intent().putExtra("EXTRA_CASHE_SIZE_INDEX", 1)).setup().get();
        waitFor(() -> cache.usedSize >= 0);
        ListView list = cache.getListView();
        assertTrue(cache.sdCardMounted);
        assertEquals(8, list.getCount());
        assertFalse(list.getAdapter().isEnabled(0));

        list.performItemClick(null, 6, 6);
        cache.onCompleteButtonClick(list);
        assertEquals(5, shadowOf(cache).getResultIntent().getIntExtra("EXTRA_CASHE_SIZE_INDEX", -1));
    }
}
