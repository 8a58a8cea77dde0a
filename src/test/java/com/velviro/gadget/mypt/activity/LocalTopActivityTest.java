/*
 * Tests the phone-photo top screen and the way from it down to one item, and holds helpers the
 * other phone-side tests import. The helpers build and set up an activity, pump the main looper
 * with real sleeps so worker threads can finish reading the media store, and flatten a view tree
 * into its visible texts and "[image]" markers. They also take the next started activity's intent.
 * The tests cover the photos and albums tabs, the chosen tab kept across recreation and a new
 * start, the movie mark on a video cell and an empty media store.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.TestSupport;
import com.velviro.gadget.mypt.datastore.DataCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import host.MediaStoreStandIn;

import static com.velviro.gadget.mypt.TestSupport.phoneMediaStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalTopActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void phone() {
        // Every test starts with the phone media store set up; tests that need media place it
        // themselves, so a test that places nothing sees an empty store.
        phoneMediaStore();
    }

    /** Runs the main looper while the app's worker threads read the media store. */
    static void settle() throws InterruptedException {
        // Twenty-five rounds of 60 ms give the workers about 1.5 s of real time; loading that
        // takes longer makes the assertions after settle fail.
        for (int i = 0; i < 25; i++) {
            // Idling runs the UI work already posted, such as results handed back from worker
            // threads, before the next sleep.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(60);
        }
    }

    static <T extends Activity> T show(Class<T> type, Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible, and settle then
        // lets the screen's loads finish before the caller asserts.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Texts and loaded photos (as "[image]") of the visible views under view. */
    static List<String> seen(View view) {
        List<String> seen = new ArrayList<>();
        // Views that are not VISIBLE, and everything under them, add nothing; INVISIBLE and GONE
        // are both skipped.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                // Text views add their text even when empty, so an empty label appears as "" in
                // the list, as in the albums tab assertion.
                seen.add(String.valueOf(((TextView) view).getText()));
            } else if (view instanceof ImageView && (((ImageView) view).getDrawable() instanceof BitmapDrawable
                    || ((ImageView) view).getDrawable() instanceof android.graphics.drawable.TransitionDrawable)) {
                // Only bitmap or transition drawables count as loaded photos; an ImageView with no
                // drawable or one of another type adds nothing.
                seen.add("[image]");
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    // Children are visited in index order, so the list follows layout order, for
                    // example name, count and an empty text for each album row.
                    seen.addAll(seen(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return seen;
    }

    static long count(List<String> seen, String text) {
        // Counts exact matches only: counting "[image]" in ["[image]", "x", "[image]"] gives 2.
        return seen.stream().filter(text::equals).count();
    }

    static Intent started(Class<?> type) {
        // Takes the next started intent off the queue; if nothing was started the intent is null
        // and the next line throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails the test when the queued activity is of a different class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void tapAlbumsTab(Activity activity) throws InterruptedException {
        ArrayList<View> tab = new ArrayList<>();
        // The tab is found by its visible text "Albums", so renaming that label breaks every test
        // that uses this helper.
        activity.findViewById(R.id.tabs).findViewsWithText(tab, "Albums", View.FIND_VIEWS_WITH_TEXT);
        tab.get(0).performClick();
        settle();
    }

    @Test
    public void browsesThePhonesPhotosFromTheTabsToAnItemsCameraData() throws Exception {
        // Three photos in two albums, two in Camera and one in Trip, as the albums assertion below
        // shows.
        MediaStoreStandIn.place(app, "Camera:2,Trip:1");
        LocalTopActivity top = show(LocalTopActivity.class, null);
        assertEquals(3, count(seen(top.findViewById(R.id.listView)), "[image]"));

        tapAlbumsTab(top);
        ViewGroup albums = top.findViewById(R.id.list);
        assertEquals(List.of("Camera", "2", "", "Trip", "1", ""), seen(albums));

        albums.getChildAt(0).performClick();
        LocalAlbumActivity album = show(LocalAlbumActivity.class, started(LocalAlbumActivity.class));
        ViewGroup grid = album.findViewById(R.id.listView);
        assertEquals(2, count(seen(grid), "[image]"));

        // newest first: the older photo is the second cell
        grid.getChildAt(1).performClick();
        LocalItemDetailActivity detail = show(LocalItemDetailActivity.class, started(LocalItemDetailActivity.class));
        shadowOf(detail).clickMenuItem(R.id.action_detail_info);
        settle();
        List<String> info = seen(detail.findViewById(R.id.item_info));
        assertTrue(info.toString(), info.containsAll(List.of("IMG_0001.jpg", "Stand-in Camera", "Host", "f/2.8",
            "1/100 sec", "35 mm", "64x48")));
    }

    @Test
    public void theChosenTabIsSavedAndRestored() throws Exception {
        ActivityController<LocalTopActivity> controller = Robolectric.buildActivity(LocalTopActivity.class).setup();
        // The pager with id content holds the tab pages; index 0 is the photos tab and index 1 the
        // albums tab.
        ViewPager pager = controller.get().findViewById(R.id.content);
        assertEquals(0, pager.getCurrentItem());
        tapAlbumsTab(controller.get());
        assertEquals(1, pager.getCurrentItem());
        // Tapping the tab also stores index 1 in the cache's last view info, which the fresh start
        // at the end reads.
        assertEquals(1, DataCache.getLastViewInfo().getLocalTabIndex());
        // the chosen tab's bar takes the indicator colour, the line between the tabs the divider's
        Canvas canvas = new Canvas();
        ((ViewGroup) controller.get().findViewById(R.id.tabs)).getChildAt(0).draw(canvas);
        assertEquals(app.getColor(R.color.nis_yellow), shadowOf(canvas).getDrawnRect(0).paint.getColor());
        assertEquals(app.getColor(R.color.tab_divider), shadowOf(canvas).getDrawnLine(0).paint.getColor());

        // recreate restores the pager's page from the saved instance state.
        controller.recreate();
        assertEquals(1, ((ViewPager) controller.get().findViewById(R.id.content)).getCurrentItem());
        // a new start takes the tab from the settings
        LocalTopActivity again = show(LocalTopActivity.class, null);
        assertEquals(1, ((ViewPager) again.findViewById(R.id.content)).getCurrentItem());
    }

    @Test
    public void aPhoneVideoCarriesTheMovieMarkInTheGridAndAPhotoNone() throws Exception {
        MediaStoreStandIn.place(app, "Camera:1");
        // A 16-byte file is written next to the placed photo and its path and video MIME type are
        // inserted into the media store, so the top screen finds one photo and one video.
        java.io.File video = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
            android.os.Environment.DIRECTORY_DCIM), "Camera/MOV_0001.mp4");
        java.nio.file.Files.write(video.toPath(), new byte[16]);
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(android.provider.MediaStore.MediaColumns.DATA, video.getPath());
        values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        app.getContentResolver().insert(android.provider.MediaStore.Files.getContentUri("external"), values);
        LocalTopActivity top = show(LocalTopActivity.class, null);
        // two cells, the video's mark shown
        assertEquals(2, TestSupport.views(top, R.id.image_block).size());
        assertEquals(1, TestSupport.views(top, R.id.movie).size());
    }

    @Test
    public void anEmptyMediaStoreShowsNoPhotosNorAlbumsAndNoSort() throws Exception {
        LocalTopActivity top = show(LocalTopActivity.class, null);
        assertEquals(0, count(seen(top.findViewById(R.id.listView)), "[image]"));
        // With no media the sort item is absent from the options menu altogether, not merely
        // hidden.
        assertNull(shadowOf(top).getOptionsMenu().findItem(R.id.action_sort));
        tapAlbumsTab(top);
        // The albums list has no rows at all.
        assertEquals(0, ((ViewGroup) top.findViewById(R.id.list)).getChildCount());
    }
}
