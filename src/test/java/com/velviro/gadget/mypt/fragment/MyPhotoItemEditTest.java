/*
 * Drives the photo detail screen through Robolectric and checks each edit by reading the photo
 * back from the stub service. Setup logs in with a seeded stub and opens the screen on album A3.
 * Most tests then click a menu item and work the panel, dialog or action mode it opens. They poll
 * loadInfo through saved until the service shows the change or 20 s pass. Every helper runs the
 * main looper between steps, so each test keeps the order of click, run the looper, then assert.
 * The last three tests open the top screen instead, to check rules of its lists.
 */
package com.velviro.gadget.mypt.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import androidx.appcompat.view.ActionMode;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.TestSupport;
import com.velviro.gadget.mypt.activity.MyPhotoTopActivity;
import com.velviro.gadget.mypt.activity.MyPhotoItemDetailActivity;
import com.velviro.gadget.mypt.dto.nis.Album;
import com.velviro.gadget.mypt.dto.nis.ItemInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import album.model.AlbumList;
import api.nis.RequestDispatcher;
import com.velviro.gadget.mypt.datastore.DataCache;
import app.nis.request.ApiTask;
import app.nis.request.DeleteItemsTask;
import app.nis.request.ItemInfoTask;
import app.model.ApiResult;
import photoservice.PhotoServiceStub;

import static com.velviro.gadget.mypt.activity.HomeActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Edits one photo of the seeded album "Beach" on the item detail screen and checks what the
 * service gives back on the next load. The seed (7 photos) makes Beach A3 and Family A4; the
 * screen opens on Beach's newest photo, I12. The last two tests are rules of My photos' lists: the
 * 1000-photo selection cap and the albums list after an album is deleted on its own screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MyPhotoItemEditTest {

    /**
     * The photo the screen opens on, so menu actions and every lookup by loadInfo and saved
     * concern the same photo.
     */
    private static final String ITEM = "I12";

    private PhotoServiceStub stub;
    private MyPhotoItemDetailActivity activity;

    @Before
    public void openDetail() throws Exception {
        // The seed of seven photos fixes the ids used throughout (A3, I12, I7 and others);
        // loadInfo reads back from this stub, and stop shuts it down after each test.
        stub = TestSupport.loggedIn(7);
        // The group type travels as the ordinal of AlbumList.ViewType.Album and the group id as a
        // plain string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPhotoItemDetailActivity.class)
            .putExtra("EXTRA_ITEM_GROUP_TYPE", AlbumList.ViewType.Album.ordinal())
            .putExtra("EXTRA_ITEM_GROUP_ID", "A3");
        // setup() takes the activity through create, start and resume; wait(3) then gives the
        // first load time to reach the screen.
        activity = Robolectric.buildActivity(MyPhotoItemDetailActivity.class, intent).setup().get();
        wait(3);
    }

    @After
    public void stop() {
        stub.stop();
    }

    /**
     * Runs the main looper for a fixed span of wall-clock time rather than until some state
     * appears: settle gets a condition that turns true only once the clock passes end, so wait(3)
     * returns after about three seconds.
     */
    static void wait(int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        settle(() -> System.currentTimeMillis() > end);
    }

    /** The item's info as the app's own ItemInfoTask loads it next; null when the service has none. */
    static ItemInfo loadInfo(String itemId) throws InterruptedException {
        // Locals used inside the listener must be effectively final, so the result goes into a
        // list and completion into a one-element array.
        List<ItemInfo> got = new ArrayList<>();
        boolean[] done = {false};
        ItemInfoTask task = new ItemInfoTask(Collections.singletonList(itemId));
        task.setCallback(new ItemInfoTask.ItemsListener() {
            // This raw-response overload is left empty: only the list overload below sets done, so
            // settle keeps running until parsed items arrive.
            @Override
            public void onResult(ApiResult.ResultCode resultCode, String method, com.velviro.gadget.mypt.dto.nis.NisAPIResponse res) {
            }

            @Override
            public void onResult(ApiResult.ResultCode resultCode, List<ItemInfo> items) {
                got.addAll(items);
                done[0] = true;
            }
        });
        task.execute();
        // settle runs until the callback has set done; the assertion then fails the test if it
        // came back without a result.
        settle(() -> done[0]);
        assertTrue(done[0]);
        // An empty list maps to null, which saved and the deletion test read as the photo being
        // gone from the service.
        return got.isEmpty() ? null : got.get(0);
    }

    /** Runs the screen until the service's info on the photo shows the change, for at most 20 s. */
    private static void saved(java.util.function.Predicate<ItemInfo> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Each round reloads the photo's info, idles the main looper for 100 ms of looper time and
        // sleeps 100 ms of real time so background requests can finish. On timeout it simply
        // returns, and the caller's own assertions are what fail.
        while (!done.test(loadInfo(ITEM)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static String day(long time) {
        java.util.Calendar shot = java.util.Calendar.getInstance();
        shot.setTimeInMillis(time);
        // Unpadded year-month-day in the default time zone; Calendar months start at 0, hence the
        // +1, so a time on 17 May 2020 gives 2020-5-17.
        return shot.get(java.util.Calendar.YEAR) + "-" + (shot.get(java.util.Calendar.MONTH) + 1)
            + "-" + shot.get(java.util.Calendar.DAY_OF_MONTH);
    }

    /**
     * Names come in the order the info lists them; callers only test membership or sort them
     * first.
     */
    private static List<String> albumNames(ItemInfo info) {
        List<String> names = new ArrayList<>();
        for (Album album : info.getAlbumList()) {
            names.add(album.getAlbumName());
        }
        return names;
    }

    private void menu(int id) throws InterruptedException {
        // Fails the test if the activity does not handle the menu click, then lets 2 s of work
        // run.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        wait(2);
    }

    /** Clicks the menu item and runs the screen until shown holds, for at most 20 s. */
    private void menu(int id, BooleanSupplier shown) throws InterruptedException {
        assertTrue(shadowOf(activity).clickMenuItem(id));
        long end = System.currentTimeMillis() + 20000;
        // The inner condition includes the deadline, so each settle call, and with it the loop,
        // ends by end even if shown never holds.
        while (!shown.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(() -> shown.getAsBoolean() || System.currentTimeMillis() > end);
        }
    }

    /** The newest dialog's list row, null if no such dialog or row is on screen; list 0: an AlertDialog's list. */
    private static android.view.View dialogRow(int list, int index) {
        Dialog latest = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so isShowing filters it out; list 0 accepts
        // only an AlertDialog's own list, any other value is looked up as a view id. getChildAt
        // gives null for an index past the laid-out rows, which lets menu(id, shown) wait for a
        // row to appear.
        ListView rows = latest == null || !latest.isShowing() ? null
            : list != 0 ? latest.findViewById(list) : latest instanceof AlertDialog ? ((AlertDialog) latest).getListView() : null;
        return rows == null ? null : rows.getChildAt(index);
    }

    private ActionMode actionMode() {
        try {
            // Reads the private mActionMode field of the fragment tagged TAG_ITEM by reflection;
            // it is null while no action mode is active, which the rotation test waits past.
            java.lang.reflect.Field field = AbstractItemDetailFragment.class.getDeclaredField("mActionMode");
            field.setAccessible(true);
            return (ActionMode) field.get(activity.getSupportFragmentManager().findFragmentByTag("TAG_ITEM"));
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked so the test fails with their cause.
            throw new AssertionError(e);
        }
    }

    private static void tapDialogButton(int id) throws InterruptedException {
        // Clicks a button of whichever dialog is latest by view id: android.R.id.button1 is the
        // positive button, button2 the negative one.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        wait(2);
    }

    private static void pickDialogRow(int index) throws InterruptedException {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The index serves as both position and row id; the latest dialog must be an AlertDialog
        // or the cast fails.
        list.performItemClick(list.getChildAt(index), index, index);
        wait(1);
    }

    @Test
    public void infoEditsAreSavedWhenTheInfoPanelCloses() throws Exception {
        // Opens the info panel whose fields are filled below; they are saved only when close is
        // clicked.
        menu(R.id.action_detail_info);
        ((EditText) activity.findViewById(R.id.title)).setText("Harbour");
        ((EditText) activity.findViewById(R.id.tag)).setText("sea");
        ((EditText) activity.findViewById(R.id.comment)).setText("Calm evening");
        ((RatingBar) activity.findViewById(R.id.rating)).setRating(4);
        // Closing the panel is what triggers the save, so the service is polled only after this
        // click.
        activity.findViewById(R.id.close).performClick();
        saved(info -> info != null && "Harbour".equals(info.getCaption()) && "sea".equals(info.getTag())
            && "Calm evening".equals(info.getComment()) && info.getRating() == 4);

        // Loads once more so that, if saved timed out, each field fails on its own with its actual
        // value.
        ItemInfo info = loadInfo(ITEM);
        assertEquals("Harbour", info.getCaption());
        assertEquals("sea", info.getTag());
        assertEquals("Calm evening", info.getComment());
        assertEquals(4, info.getRating());
    }

    @Test
    public void aTagAddedToSeveralPhotosReachesTheCachedInfoAfterAnUncachedPhoto() throws Exception {
        // Loads I12 first so its info can sit in the cache, while the next line confirms I7 is not
        // cached; the id array then puts the uncached I7 ahead of I12.
        loadInfo(ITEM);
        assertNull(DataCache.getCacheStore().getItemInfo("I7"));
        // Integer.MIN_VALUE marks that no callback has come; any real code, including 0, ends
        // settle, and 0 is the success value expected.
        int[] code = {Integer.MIN_VALUE};
        RequestDispatcher.getInstance().addTags(new String[]{"I7", ITEM}, "sea", (d, ids, tag, c) -> code[0] = c);
        settle(() -> code[0] != Integer.MIN_VALUE);
        assertEquals(0, code[0]);
        // Reads the cache rather than the service: the tag must reach I12's cached info even
        // though the uncached I7 came first.
        assertEquals("sea", DataCache.getCacheStore().getItemInfo(ITEM).getTag());
    }

    @Test
    public void shotDatePickedInTheDialogIsSaved() throws Exception {
        menu(R.id.action_detail_info);
        android.view.View field = activity.findViewById(R.id.shooting_date_edit_text);
        // An ACTION_UP touch at (1, 1) on the date field opens the date picker dialog.
        field.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        wait(1);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May and day renders the saved date as
        // 2020-5-17.
        picker.getDatePicker().updateDate(2020, 4, 17);
        picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        wait(1);
        activity.findViewById(R.id.close).performClick();
        // Going through day compares only the calendar date in the default time zone, so the time
        // of day saved with it does not matter.
        saved(info -> info != null && "2020-5-17".equals(day(info.getShotDate())));

        java.util.Calendar shot = java.util.Calendar.getInstance();
        shot.setTimeInMillis(loadInfo(ITEM).getShotDate());
        assertEquals("2020-5-17", shot.get(java.util.Calendar.YEAR) + "-" + (shot.get(java.util.Calendar.MONTH) + 1)
            + "-" + shot.get(java.util.Calendar.DAY_OF_MONTH));
    }

    @Test
    public void rotationIsSavedWhenTheModeEndsButAFullTurnSendsNothing() throws Exception {
        // Waits until the rotation action mode exists, read through the fragment's field, before
        // using its menu.
        menu(R.id.action_rotation, () -> actionMode() != null);
        actionMode().getMenu().performIdentifierAction(R.id.action_rotate_left, 0);
        actionMode().getMenu().performIdentifierAction(R.id.action_rotate_right, 0);
        actionMode().finish();
        wait(2);
        // A left turn followed by a right turn adds up to no rotation, so after the mode ends the
        // orientation must still be 1; a plain wait is used since no change is expected to poll
        // for.
        assertEquals(1, loadInfo(ITEM).getOrient());

        menu(R.id.action_rotation, () -> actionMode() != null);
        // A single right turn from orientation 1 must be saved as 6 once the mode finishes.
        actionMode().getMenu().performIdentifierAction(R.id.action_rotate_right, 0);
        actionMode().finish();
        saved(info -> info != null && info.getOrient() == 6);
        // EXIF orientation 6: turned 90 degrees clockwise.
        assertEquals(6, loadInfo(ITEM).getOrient());
    }

    @Test
    public void deletingAsksFirstAndCancelKeepsThePhoto() throws Exception {
        // Waits until the delete dialog shows at least two rows; row 1 is picked, and its positive
        // button brings up the confirmation whose text is checked next.
        menu(R.id.action_delete, () -> dialogRow(0, 1) != null);
        pickDialogRow(1);
        tapDialogButton(android.R.id.button1);
        assertEquals("Delete this image?", String.valueOf(
            ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()));
        // Cancelling the confirmation must leave the photo on the service, shown by its id still
        // loading.
        tapDialogButton(android.R.id.button2);
        assertEquals(ITEM, loadInfo(ITEM).getItemId());

        menu(R.id.action_delete, () -> dialogRow(0, 1) != null);
        pickDialogRow(1);
        tapDialogButton(android.R.id.button1);
        // This time the confirmation's positive button is clicked, so the photo is deleted and
        // loadInfo ends as null.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        saved(info -> info == null);
        assertNull(loadInfo(ITEM));
    }

    @Test
    public void photosGoneFromTheServiceAreReportedAndLeavingBeforeTheReloadEndsQuietly() throws Exception {
        // Beach's three photos are deleted elsewhere; the screen opened on the cached album finds none
        boolean[] deleted = {false};
        // Deletes the three photos straight through the task queue, not through the screen; the
        // callback only signals that the request finished.
        DeleteItemsTask delete = new DeleteItemsTask(java.util.Arrays.asList("I6", "I9", ITEM));
        delete.setCallback((resultCode, method, response) -> deleted[0] = true);
        ApiTask.enqueue(delete);
        settle(() -> deleted[0]);
        // A second screen built from the same intent opens on album A3 while the service no longer
        // holds its photos.
        ActivityController<MyPhotoItemDetailActivity> again = Robolectric.buildActivity(
            MyPhotoItemDetailActivity.class, activity.getIntent()).setup();
        // notFoundShown turns true once an auto-dismissing message dialog fragment is attached.
        settle(() -> notFoundShown(again.get()));
        assertTrue(notFoundShown(again.get()));
        // back before the list reloads
        again.pause().stop().destroy();
        // The 3 s wait lets work still pending after destroy run, so the test covers a reload that
        // ends after the screen is gone.
        wait(3);
    }

    @Test
    public void anAlbumOpenedWhileTheServiceIsUnreachableReportsTheFailure() throws Exception {
        // Stopping the stub before the Family screen opens means its load cannot reach the
        // service.
        stub.stop();
        Intent family = new Intent(RuntimeEnvironment.getApplication(), MyPhotoItemDetailActivity.class)
            .putExtra("EXTRA_ITEM_GROUP_TYPE", AlbumList.ViewType.Album.ordinal())
            .putExtra("EXTRA_ITEM_GROUP_ID", "A4");
        MyPhotoItemDetailActivity screen = Robolectric.buildActivity(MyPhotoItemDetailActivity.class, family).setup().get();
        wait(3);
        // The failure must appear in the latest dialog's message view as the app's offline text.
        assertEquals(screen.getString(R.string.error_message_offline), String.valueOf(
            ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText()));
    }

    /**
     * True once any fragment of the screen is an AutoDismissMessageDialogFragment; which message
     * it holds is not checked.
     */
    private static boolean notFoundShown(MyPhotoItemDetailActivity screen) {
        return screen.getSupportFragmentManager().getFragments().stream()
            .anyMatch(f -> f instanceof com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment);
    }

    @Test
    public void addToAnotherAlbumFromTheAlbumPicker() throws Exception {
        // Waits for at least three rows in the album picker so that row 2 is laid out.
        menu(R.id.action_add_to_album, () -> dialogRow(R.id.album_list, 2) != null);
        // Rows: "Create a new album", Empty, Family, the folder Trips.
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView albums = picker.findViewById(R.id.album_list);
        // Picks row 2 with the adapter's own id for it; OK then applies the choice.
        albums.performItemClick(albums.getChildAt(2), 2, albums.getAdapter().getItemId(2));
        picker.findViewById(R.id.ok_button).performClick();
        saved(info -> info != null && albumNames(info).contains("Family"));

        List<String> names = new ArrayList<>();
        for (Album album : loadInfo(ITEM).getAlbumList()) {
            names.add(album.getAlbumName());
        }
        // Sorting makes the check independent of the order the service lists albums in; Beach must
        // remain, so adding to Family keeps the photo in its first album.
        Collections.sort(names);
        assertEquals("[Beach, Family]", names.toString());
    }

    @Test
    public void newAlbumNeedsANameAndThenHoldsThePhoto() throws Exception {
        menu(R.id.action_add_to_album, () -> dialogRow(R.id.album_list, 2) != null);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView albums = picker.findViewById(R.id.album_list);
        // Row 0 is the create-new entry; after OK it opens a naming dialog instead of adding the
        // photo.
        albums.performItemClick(albums.getChildAt(0), 0, albums.getAdapter().getItemId(0));
        picker.findViewById(R.id.ok_button).performClick();
        wait(1);

        AlertDialog naming = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = naming.findViewById(R.id.name);
        // A name of spaces only must leave the positive button disabled; a real name is then
        // accepted.
        name.setText("   ");
        assertTrue(!naming.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name.setText("Harbour days");
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        saved(info -> info != null && albumNames(info).contains("Harbour days"));

        List<String> names = new ArrayList<>();
        for (Album album : loadInfo(ITEM).getAlbumList()) {
            names.add(album.getAlbumName());
        }
        Collections.sort(names);
        assertEquals("[Beach, Harbour days]", names.toString());
    }

    @Test
    public void aSmallPhotoIsOfferedOnlyTheSizesItHasAndGetsTheOneChosen() throws Exception {
        // The download path needs the media read permissions and mounted external storage, both
        // set here through Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The seed's photos are 160x120: the original and the smallest size, nothing between.
        menu(R.id.action_download, () -> dialogRow(0, 1) != null);
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        // Row 1 of the two-row size list must read Small; it is picked and confirmed next.
        assertEquals("Small", String.valueOf(((android.widget.TextView) dialogRow(0, 1)).getText()));
        pickDialogRow(1);
        tapDialogButton(android.R.id.button1);
        // The download runs as a started service; EXTRA_IMAGE_TYPE carries the chosen size, and
        // the default 0 shows up if the extra is missing.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // 1: the smallest of ApiConstants.DOWNLOAD_SIZES
        assertEquals(1, started.getIntExtra("EXTRA_IMAGE_TYPE", 0));
    }

    @Test
    public void aDayOfMoreThanAThousandPhotosIsNotSelectedAtOnce() throws Exception {
        // 7 + 994 photos, all uploaded today: one section of 1001 in All photos
        stub.seed(994);
        // The top screen opens on All photos; the wait is for the section header to exist, then 2
        // s more for the list to fill.
        MyPhotoTopActivity all = Robolectric.buildActivity(MyPhotoTopActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), MyPhotoTopActivity.class)).setup().get();
        TestSupport.waitFor(() -> all.findViewById(R.id.section) != null, 30);
        wait(2);
        // Selection mode comes first; tapping the day's header then tries to select all 1001
        // photos, one more than the 1000 the cap allows.
        assertTrue(shadowOf(all).clickMenuItem(R.id.action_select));
        wait(1);
        // the day's header
        TestSupport.tap(all.findViewById(R.id.section));
        wait(1);
        assertEquals("No more images can be selected.", String.valueOf(
            ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()));
    }

    @Test
    public void theAlbumsListOffersNoAlbumActionUntilAnAlbumIsPicked() throws Exception {
        MyPhotoTopActivity tabs = Robolectric.buildActivity(MyPhotoTopActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), MyPhotoTopActivity.class)).setup().get();
        ((androidx.viewpager.widget.ViewPager) tabs.findViewById(R.id.content)).setCurrentItem(1);
        // Page 1 of the ViewPager holds the albums list, and Family's text showing up means the
        // albums have loaded.
        TestSupport.waitFor(() -> TestSupport.texts(tabs).contains("Family"), 20);
        assertTrue(shadowOf(tabs).clickMenuItem(R.id.action_select));
        wait(1);
        // nothing picked: no action (each would act on the missing album)
        android.view.Menu actions = TestSupport.actionMode(tabs).getMenu();
        // Every action of the selection mode must stay hidden while nothing is picked; the
        // assertion message names the item that is visible.
        for (int i = 0; i < actions.size(); i++) {
            assertTrue(String.valueOf(actions.getItem(i).getTitle()), !actions.getItem(i).isVisible());
        }
        TestSupport.tap(TestSupport.find(tabs.getWindow().getDecorView(), "Family"));
        wait(1);
        // Once Family is picked the album actions appear, rename among them.
        assertTrue(actions.findItem(R.id.action_rename_album).isVisible());
    }

    @Test
    public void albumDeletedOnItsScreenIsGoneFromTheAlbumsListOnReturn() throws Exception {
        // Kept as a controller so the tabs can be paused and later restarted around the album
        // screen.
        org.robolectric.android.controller.ActivityController<MyPhotoTopActivity> tabs = Robolectric.buildActivity(
            MyPhotoTopActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyPhotoTopActivity.class)).setup();
        ((androidx.viewpager.widget.ViewPager) tabs.get().findViewById(R.id.content)).setCurrentItem(1);
        TestSupport.waitFor(() -> TestSupport.texts(tabs.get()).contains("Family"), 20);
        // Tapping Family opens that album's screen, handed back once it shows its two photos as
        // image blocks.
        android.app.Activity album = TestSupport.tap(tabs.get(), "Family",
            shown -> TestSupport.views(shown, R.id.image_block).size() == 2);
        // Pausing and stopping the tabs as the album screen covers them means restart and resume
        // below take the return path.
        tabs.pause().stop();
        assertTrue(shadowOf(album).clickMenuItem(R.id.action_delete));
        wait(1);
        // "Delete the album only"
        pickDialogRow(0);
        tapDialogButton(android.R.id.button1);
        TestSupport.waitFor(album::isFinishing, 20);
        // The album screen has finished after its deletion, so the tabs come back to the front.
        tabs.restart().resume();
        // Trips must show and Family must be gone, so the list must have been reloaded on return.
        TestSupport.waitFor(() -> TestSupport.texts(tabs.get()).contains("Trips")
            && !TestSupport.texts(tabs.get()).contains("Family"), 20);
        List<String> shown = TestSupport.texts(tabs.get());
        assertTrue(shown.toString(), shown.contains("Trips") && !shown.contains("Family"));
    }
}
