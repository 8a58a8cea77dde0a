/*
 * Robolectric tests of the settings list screen. Each row is found by the id its adapter item
 * holds, tapped, and the screen it starts is checked. Results from the sub-screens are fed back
 * with receiveResult to see what the list saves into DataCache's app settings. Both tests log in
 * through HomeActivityTest.loggedIn first. The slideshow test also sets the photoservice.seed
 * system property so the service holds known photos, then builds HomeActivity to show that the
 * saved album is the one it plays.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.model.item.ItemGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingListActivityTest {

    /**
     * Runs after every test, failing ones included, so a seed set by one test never changes the
     * photos another test sees.
     */
    @After
    public void clearSettings() {
        System.clearProperty("photoservice.seed");
    }

    /** Taps the row with this id (0 is the account header) and returns the screen it starts. */
    private static Intent open(SettingListActivity settings, int id) {
        // Scans every adapter position instead of assuming position equals id, because rows other
        // than the id rows can sit in the list; if no item matches, the test fails with an
        // AssertionError naming the id.
        ListView list = settings.getListView();
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            // Integer.valueOf(id).equals means items that are not Integers simply never match,
            // rather than failing a cast.
            if (Integer.valueOf(id).equals(list.getAdapter().getItem(position))) {
                shadowOf(list).performItemClick(position);
                // getNextStartedActivity pops the oldest started intent, so it returns null when
                // the click starts nothing.
                return shadowOf(settings).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + id);
    }

    @Test
    public void rowsOpenTheirScreensAndTheChosenCacheSizeIsSaved() throws Exception {
        HomeActivityTest.loggedIn();
        ActivityController<SettingListActivity> controller =
                Robolectric.buildActivity(SettingListActivity.class).setup();
        SettingListActivity settings = controller.get();
        ShadowActivity shadow = shadowOf(settings);
        ListView list = settings.getListView();
        // The account row's value text, read from child 0 of the laid-out list, shows the
        // logged-in name.
        assertEquals("user@example.com",
                ((TextView) list.getChildAt(0).findViewById(R.id.value)).getText().toString());

        Intent account = open(settings, 0);
        assertEquals(AccountSettingActivity.class.getName(), account.getComponent().getClassName());
        assertEquals("user@example.com", account.getStringExtra("EXTRA_ACCOUNT_NAME"));
        // Each sub-screen is answered with RESULT_CANCELED, so nothing is saved before the next
        // row is tapped.
        shadow.receiveResult(account, Activity.RESULT_CANCELED, null);
        assertEquals(SettingActivity.class.getName(), open(settings, 2).getComponent().getClassName());
        shadow.receiveResult(account, Activity.RESULT_CANCELED, null);
        assertEquals(PrivateModeSettingActivity.class.getName(), open(settings, 5).getComponent().getClassName());
        shadow.receiveResult(account, Activity.RESULT_CANCELED, null);
        assertEquals(ShareAppSettingActivity.class.getName(), open(settings, 7).getComponent().getClassName());
        // Back from the share app screen, which gives no result.
        controller.pause().resume();

        // The cache screen, opened at the stored size, hands back another one.
        Intent cacheIntent = open(settings, 1);
        // The cache screen gets the stored size index, 1 here, under the key spelled
        // EXTRA_CASHE_SIZE_INDEX, as the screen reads it.
        assertEquals(1, cacheIntent.getIntExtra("EXTRA_CASHE_SIZE_INDEX", -1));
        CacheSettingActivity cache = Robolectric.buildActivity(CacheSettingActivity.class, cacheIntent).setup().get();
        // Waits until the cache screen has measured usedSize in the background before its rows are
        // tapped.
        HomeActivityTest.settle(() -> cache.usedSize >= 0);
        // List position 4 ends up as saved size 3, so the size rows sit one below a header row,
        // just as position 6 returns index 5 in SettingScreensTest.
        cache.getListView().performItemClick(null, 4, 4);
        cache.onCompleteButtonClick(null);
        // Hands the cache screen's own result code and intent to the list, which saves the size;
        // the cache row at position 1 then shows cache_size_names[3].
        shadow.receiveResult(cacheIntent, shadowOf(cache).getResultCode(), shadowOf(cache).getResultIntent());

        assertEquals(3, DataCache.getAppSettings().getMaxCacheSize());
        assertEquals(settings.getResources().getStringArray(R.array.cache_size_names)[3],
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void albumChosenForTheHomeSlideShowIsWhatHomePlays() throws Exception {
        // Seeded photos 1 and 4 are in the album Beach.
        System.setProperty("photoservice.seed", "6");
        HomeActivityTest.loggedIn();
        SettingListActivity settings = Robolectric.buildActivity(SettingListActivity.class).setup().get();
        // Row 6 opens the slideshow album picker, starting from the AllItemList group.
        Intent intent = open(settings, 6);
        assertEquals("AllItemList", intent.getStringExtra("EXTRA_ITEM_GROUP_ID"));

        HomeSlideShowSettingActivity setting = Robolectric.buildActivity(HomeSlideShowSettingActivity.class,
                intent).setup().get();
        ListView list = setting.getListView();
        // Four rows once loaded: position 1 is all photos, and Beach is at 2 or 3, so the row is
        // chosen by name and then checked.
        HomeActivityTest.settle(() -> list.getAdapter().getCount() == 4);
        assertEquals(setting.getString(R.string.all_photos), ((ItemGroup) list.getAdapter().getItem(1)).getName());
        int row = ((ItemGroup) list.getAdapter().getItem(2)).getName().equals("Beach") ? 2 : 3;
        ItemGroup beach = (ItemGroup) list.getAdapter().getItem(row);
        assertEquals("Beach", beach.getName());
        shadowOf(list).performItemClick(row);
        setting.onCompleteButtonClick(null);
        shadowOf(settings).receiveResult(intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        // The id saved in the app settings must be the Beach group's id.
        assertEquals(beach.getId(), DataCache.getAppSettings().getHomeSlideShowAlbumId());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup slides = home.findViewById(R.id.slideshow);
        // HomeActivity loads its slideshow in the background; settle waits until an image drawable
        // is showing.
        HomeActivityTest.settle(() -> HomeActivityTest.shownImage(slides) != null);
        Bitmap shown = ((BitmapDrawable) HomeActivityTest.shownImage(slides)).getBitmap();
        // Masking with 0xffffff drops alpha and keeps the centre pixel's 24-bit RGB. Photos 1 and
        // 4 are in Beach, so the pixel is near either 0x3050a0 or 0x3050a0 + 0x1e1e1e = 0x4e6ebe.
        // The assertion message is the pixel in hex.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) & 0xffffff;
        // The generated photos' colours: 0x3050a0 plus 0x0a0a0a for each one after the first.
        assertTrue(Integer.toHexString(pixel), near(pixel, 0x3050a0) || near(pixel, 0x3050a0 + 3 * 0x0a0a0a));
    }

    /** JPEG keeps each channel within a few steps. */
    private static boolean near(int rgb, int expected) {
        // Compares the blue, green and red bytes (shifts 0, 8, 16) and stops at the first channel
        // more than 3 apart. For example, 0x3152a2 against 0x3050a0 differs by 2, 2, 1 and passes,
        // while 0x3050a5 differs by 5 in blue and fails.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((rgb >> shift) & 0xff) - ((expected >> shift) & 0xff)) > 3) {
                return false;
            }
        }
        return true;
    }
}
