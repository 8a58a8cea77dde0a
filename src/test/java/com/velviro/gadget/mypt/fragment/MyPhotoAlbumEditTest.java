/*
 * Drives the My photos screens under Robolectric against a PhotoServiceStub seeded with photos,
 * logging in through RequestDispatcher before each test and stopping the stub after it. Tests act
 * like a finger: they open menus, tap rows by their text, pick dialog rows and press OK. After
 * each step they advance time with wait(), which alternates main-looper idling with real sleeps so
 * both background calls and the UI work they post can finish. Screens that a step starts are read
 * from the application's next started intent and built by started(). Results are checked in the
 * texts and image cells on screen, after a pull-to-refresh or a fresh load, or in DataCache. Tests
 * run in name order.
 */
package com.velviro.gadget.mypt.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.viewpager.widget.ViewPager;

import api.nis.RequestDispatcher;
import app.model2.AuthPreferences;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.TestSupport;
import com.velviro.gadget.mypt.activity.MyPhotoCompareItemActivity;
import com.velviro.gadget.mypt.activity.MyPhotoTopActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.view.MyPhotoItemPageView;
import photoservice.PhotoServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.velviro.gadget.mypt.TestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Changes to albums and their photos made from the My photos screens, checked in
 * the next list the app loads, and a photo's compare and slide show. The seed (7 photos) holds the
 * folder "Trips" with the album "Beach" (3 photos), the albums "Family" (2 photos, shared) and "Empty".
 */
@RunWith(RobolectricTestRunner.class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class MyPhotoAlbumEditTest {

    /**
     * Created in logIn for each test and stopped in stop().
     */
    private PhotoServiceStub stub;
    /**
     * Reassigned by every albumsTab call. Being static, it keeps the latest top screen's
     * controller between tests.
     */
    private static org.robolectric.android.controller.ActivityController<MyPhotoTopActivity> tabs;

    @Before
    public void logIn() throws Exception {
        stub = new PhotoServiceStub(0, "user@example.com", "password");
        stub.seed(7);
        System.setProperty("mypt.server.url", stub.url());
        // -99 marks "no callback yet". The loop waits up to 100 rounds of wait(1), about 100
        // seconds, for reLogin to report a code, and 0 is required.
        int[] code = {-99};
        RequestDispatcher.getInstance().reLogin("user@example.com", "password", (d, c) -> code[0] = c);
        for (int i = 0; i < 100 && code[0] == -99; i++) {
            wait(1);
        }
        assertEquals(0, code[0]);
        // Marks the cached account as logged in under the same email and stores it back, without
        // going through the login screen.
        AuthPreferences account = DataCache.getAccount();
        account.setEmail("user@example.com");
        account.setAlreadyLoggedIn(true);
        DataCache.setAccount(account);
    }

    @After
    public void stop() {
        stub.stop();
    }

    @Test
    public void albumRenamedFromTheAlbumsTabShowsInTheNextList() throws Exception {
        Activity top = albumsTab();
        menu(top, R.id.action_select);
        tap(top, "Family");
        actionMode(top).getMenu().performIdentifierAction(R.id.action_rename_album, 0);
        wait(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.name);
        // a blank name is refused: OK stays off
        name.setText(" \u3000");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name.setText("Holidays");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        wait(4);
        List<String> shown = texts(top);
        // Passing the list as the message shows every collected text when the check fails.
        assertTrue(shown.toString(), shown.contains("Holidays") && !shown.contains("Family"));
    }

    @Test
    public void albumDraggedInTheLibraryKeepsItsNewPlace() throws Exception {
        Activity top = albumsTab();
        menu(top, R.id.action_select);
        tap(top, "Family");
        actionMode(top).getMenu().performIdentifierAction(R.id.action_user_sort, 0);
        wait(1);
        // the finger drags Family (row 1) below Trips (row 2); the mode ends with the new place
        com.velviro.gadget.mypt.view.ItemListView list = null;
        // Among the visible R.id.list views, the draggable one that holds "Trips" is the library
        // list. If several match, the last one wins.
        for (View v : views(top, R.id.list)) {
            if (v instanceof com.velviro.gadget.mypt.view.DraggableListView && find(v, "Trips") != null) {
                list = (com.velviro.gadget.mypt.view.ItemListView) v;
            }
        }
        // The private dragListener is called directly with rows 1 and 2, which stands for a
        // completed drag without sending touch events.
        java.lang.reflect.Field drag = com.velviro.gadget.mypt.view.ItemListView.class.getDeclaredField("dragListener");
        drag.setAccessible(true);
        ((com.velviro.gadget.mypt.view.ItemListView.OnDragListener) drag.get(list)).onDrag(list, 1, 2);
        // Ending the action mode is the step that keeps the new order.
        actionMode(top).finish();
        wait(4);
        pull(top, "Trips");
        List<String> shown = texts(top);
        // If either name is missing, indexOf returns -1 and the check fails. For example, Trips at
        // 3 and Family at -1 gives 3 < -1, which is false.
        assertTrue(shown.toString(), shown.indexOf("Trips") < shown.indexOf("Family"));
    }

    @Test
    public void albumIsNotMovedIntoAFullFolder() throws Exception {
        Activity top = albumsTab();
        menu(top, R.id.action_select);
        tap(top, "Family");
        // the folder picker's row of a folder that already holds 1000 albums
        api.request.BaseListItem full = api.request.BaseListItem.createForType(65547, "F1");
        full.setHeight(1000);
        // Calls the albums tab's handler directly, as if that folder row had been chosen in the
        // picker.
        tab(top).onItemClick(0, full);
        wait(3);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
            .contains("No more albums can be added to this folder."));
        ShadowDialog.getLatestDialog().dismiss();
        pull(top, "Trips");
        List<String> shown = texts(top);
        assertTrue(shown.toString(), shown.contains("Family"));
        // The text collected right after "Trips" stays "1", because Trips still holds only Beach
        // while Family remains outside.
        assertEquals(shown.toString(), "1", shown.get(shown.indexOf("Trips") + 1));
    }

    @Test
    public void newAlbumIsFilledFromThePickerAndShowsAfterPullToRefresh() throws Exception {
        Activity top = albumsTab();
        menu(top, R.id.action_add);
        // Row 0 of the add dialog is chosen and confirmed; the name dialog that follows becomes
        // the latest dialog.
        choose(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Garden");
        ok();
        wait(2);
        // A new album opens the photo picker; one photo picked and added.
        Activity picker = started();
        // nothing picked yet: no add button to send an empty list
        assertFalse(actionMode(picker).getMenu().findItem(R.id.action_add).isVisible());
        tap(views(picker, R.id.image_block).get(0));
        actionMode(picker).getMenu().performIdentifierAction(R.id.action_add, 0);
        wait(4);
        assertTrue(picker.isFinishing());
        pull(top, "Trips");
        List<String> shown = texts(top);
        // The text after "Garden" is 1, for the single photo that was added.
        assertEquals(shown.toString(), "1", shown.get(shown.indexOf("Garden") + 1));
    }

    @Test
    public void emptyAlbumIsDeletedAndAnAlbumMovedIntoAFolder() throws Exception {
        Activity top = albumsTab();
        menu(top, R.id.action_select);
        tap(top, "Empty");
        actionMode(top).getMenu().performIdentifierAction(R.id.action_delete, 0);
        wait(1);
        // Confirms the delete dialog opened by the action.
        ok();
        wait(3);
        assertFalse(texts(top).toString(), texts(top).contains("Empty"));

        menu(top, R.id.action_select);
        tap(top, "Family");
        actionMode(top).getMenu().performIdentifierAction(R.id.action_move_to_folder, 0);
        wait(3);
        // The folder picker is the newest dialog; its rows are matched by text and tapped through
        // their AdapterView.
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        pickRow(picker, "Trips");
        tap(picker, "OK");
        wait(4);
        List<String> shown = texts(top);
        assertFalse(shown.toString(), shown.contains("Family"));
        // Family has moved in, so the text after "Trips" goes from 1 to 2.
        assertEquals(shown.toString(), "2", shown.get(shown.indexOf("Trips") + 1));
    }

    @Test
    public void photoSelectedInAnAlbumIsDeletedOnlyAfterConfirming() throws Exception {
        Activity album = family();
        menu(album, R.id.action_select);
        tap(views(album, R.id.image_block).get(0));
        actionMode(album).getMenu().performIdentifierAction(R.id.action_delete, 0);
        wait(1);
        // Row 1 of the first dialog is picked and confirmed. The grid still showing 2 cells proves
        // nothing is deleted yet; only the following ok() removes the photo, leaving 1.
        choose(1);
        assertEquals(2, views(album, R.id.image_block).size());
        ok();
        wait(4);
        assertEquals(1, views(album, R.id.image_block).size());
    }

    @Test
    public void sortPickedInAnAlbumOrdersItAndIsSavedAsItsDefault() throws Exception {
        Activity album = family();
        // firstItem consumes the detail screen's start intent without building that screen.
        assertEquals("I7", firstItem(album));
        menu(album, R.id.action_sort);
        // File name, descending: photo005 (I10) before photo002 (I7).
        choose(5);
        wait(4);
        assertEquals("I10", firstItem(album));
        // Loaded afresh, the album comes in the sort the service keeps.
        DataCache.getCacheStore().invalidateAlbum("A4");
        assertEquals("I10", firstItem(family()));
    }

    @Test
    public void photoDraggedToAnotherPlaceKeepsItsNewPlace() throws Exception {
        Activity album = family();
        assertEquals("I7", firstItem(album));
        MyPhotoGridFragment grid = grid(album);
        // Moves the item at position 0 to position 1, so the two photos of Family swap and I10
        // comes first.
        grid.onDragEnd(null, 0, 1);
        wait(4);
        assertEquals("I10", firstItem(album));
        DataCache.getCacheStore().invalidateAlbum("A4");
        assertEquals("I10", firstItem(family()));
    }

    @Test
    public void coverPickedForAnAlbumShowsInTheNextLibraryList() throws Exception {
        Activity top = albumsTab();
        menu(top, R.id.action_select);
        tap(top, "Family");
        actionMode(top).getMenu().performIdentifierAction(R.id.action_set_album_cover, 0);
        wait(1);
        Activity picker = started();
        // Picks the second photo, I10, as the cover; the last assertion reads the cover back as
        // the album's thumb id after a refresh.
        tap(views(picker, R.id.image_block).get(1));
        actionMode(picker).getMenu().performIdentifierAction(R.id.action_set_album_cover, 0);
        wait(4);
        assertTrue(picker.isFinishing());
        pull(top, "Trips");
        assertEquals("I10", DataCache.getCacheStore().getAlbum("A4").getThumbItemId());
    }

    @Test
    public void photosInNoAlbumAreListed() throws Exception {
        Activity top = Robolectric.buildActivity(MyPhotoTopActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), MyPhotoTopActivity.class)).setup().get();
        wait(5);
        // The action bar's custom view is tapped to open its popup list, reached by reflection
        // through its private popupWindow field.
        View kinds = ((AppCompatActivity) top).getSupportActionBar().getCustomView();
        kinds.performClick();
        wait(1);
        java.lang.reflect.Field popup = kinds.getClass().getDeclaredField("popupWindow");
        popup.setAccessible(true);
        ListView list = ((android.widget.ListPopupWindow) popup.get(kinds)).getListView();
        // Uses child 3 as position 3, which holds only while the popup list starts at its first
        // row.
        list.performItemClick(list.getChildAt(3), 3, 3);
        wait(1);
        Activity unfiled = started();
        // photo003 and photo006 are in no album
        assertEquals(2, views(unfiled, R.id.image_block).size());
    }

    @Test
    public void albumPlaysAsSlideShowAndBookView() throws Exception {
        Activity album = family();
        // Under Robolectric each frame of a running animation may move the clock on, so a show can
        // play all its 5-second photos and close within one idle step: what starts is recorded.
        List<String> seen = new ArrayList<>();
        ((AppCompatActivity) album).getSupportFragmentManager().registerFragmentLifecycleCallbacks(
            new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentResumed(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
                    // Registered recursively, so fragments nested inside others, such as those of
                    // a slide-show dialog, are recorded as they resume.
                    seen.add(f.getClass().getSimpleName());
                }
            }, true);
        menu(album, R.id.action_slideshow);
        // fade
        choose(1);
        TestSupport.waitFor(() -> seen.contains("MyPhotoItemSlideShowFragment"), 20);
        assertTrue(seen.toString(), seen.contains("SlideshowControllFragment")
            && seen.contains("MyPhotoItemSlideShowFragment"));
        // The show may already have closed by itself, so it is dismissed only when still present.
        if (slideShow(album) != null) {
            slideShow(album).dismiss();
            wait(1);
        }

        menu(album, R.id.action_slideshow);
        // the book view
        choose(3);
        // The book view counts as shown once its dialog holds at least one visible bitmap image.
        TestSupport.waitFor(() -> slideShow(album) != null && images(shown(album)) > 0, 20);
        assertTrue(images(shown(album)) > 0);
        assertTrue(texts(shown(album)).contains("Family"));
    }

    @Test
    public void comparedFromAPhotoTenTimesEachPaneShowsItsOwnPhoto() throws Exception {
        Activity detail = beachPhoto();
        for (int i = 0; i < 10; i++) {
            // as at a first opening, the panes' photos are not on the phone yet: each pane asks for its own twice
            dropCachedImages();
            // The compare menu records a start intent, which the next line builds into a compare
            // screen.
            shadowOf(detail).clickMenuItem(R.id.action_compare);
            org.robolectric.android.controller.ActivityController<MyPhotoCompareItemActivity> compare = Robolectric.buildActivity(
                MyPhotoCompareItemActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            TestSupport.waitFor(() -> showsPhoto(pane(compare.get(), R.id.layout_src_item)) && showsPhoto(pane(compare.get(), R.id.layout_dst_item)), 20);
            MyPhotoItemPageView src = pane(compare.get(), R.id.layout_src_item);
            MyPhotoItemPageView dst = pane(compare.get(), R.id.layout_dst_item);
            assertTrue(showsPhoto(src) && showsPhoto(dst));
            // Each pane must show a different photo, not two copies of one.
            assertFalse(src.getItem().equals(dst.getItem()));
            // Each compare screen is torn down before the next round builds a new one.
            compare.pause().stop().destroy();
        }
    }

    @Test
    public void photosSlideShowStepsThroughTheAlbumAndReturnsToThePhotos() throws Exception {
        AppCompatActivity detail = (AppCompatActivity) beachPhoto();
        menu(detail, R.id.action_slideshow);
        // slide
        choose(2);
        // Beach's three photos, 5 s each, then the detail on the last one shown
        TestSupport.waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag("TAG_ITEM").isResumed()
            && "3/3".equals(String.valueOf(detail.getSupportActionBar().getTitle())), 40);
        assertTrue(detail.getSupportFragmentManager().findFragmentByTag("TAG_ITEM").isResumed());
        assertEquals("3/3", String.valueOf(detail.getSupportActionBar().getTitle()));
    }

    @Test
    public void shootingDateViewGroupsThePhotosByDay() throws Exception {
        Activity top = Robolectric.buildActivity(MyPhotoTopActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), MyPhotoTopActivity.class)).setup().get();
        wait(5);
        tap(top, "Shooting date");
        wait(5);
        // one photo at a time, newest shot first: photo007, shot a day before the upload
        assertTrue(texts(top).toString(), texts(top).contains("photo007"));
    }

    // ------------------------------------------------------------------ a finger and a screen

    /** The slide show dialog the album screen shows, null if none. */
    private static androidx.fragment.app.DialogFragment slideShow(Activity album) {
        // A breadth-first walk over the fragments. Child fragments are appended while the loop
        // runs, and size() is re-read on each step, so nested fragments are visited too. The first
        // SlideshowControllFragment found is returned.
        List<androidx.fragment.app.Fragment> all = new ArrayList<>(
            ((AppCompatActivity) album).getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof com.velviro.gadget.mypt.fragment.dialog.SlideshowControllFragment) {
                return (androidx.fragment.app.DialogFragment) all.get(i);
            }
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        return null;
    }

    private static View shown(Activity album) {
        // Fails when no slide show is open, so callers first check slideShow().
        return slideShow(album).getDialog().getWindow().getDecorView();
    }

    /** The image views under view that show a picture. */
    private static int images(View view) {
        // Counts 1 for a visible ImageView whose drawable is a BitmapDrawable, so views holding
        // other kinds of drawable are not counted. Child views are added recursively.
        int count = view instanceof android.widget.ImageView && view.isShown()
            && ((android.widget.ImageView) view).getDrawable() instanceof android.graphics.drawable.BitmapDrawable ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += images(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    /** The id of the photo in the first cell, as tapping it shows. */
    private static String firstItem(Activity album) throws Exception {
        tap(views(album, R.id.image_block).get(0));
        // Consumes the start intent, so a later started() does not see this detail screen.
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return detail.getStringExtra("EXTRA_ITEM_ID");
    }

    private static UploadedPhotosAlbumTabFragment tab(Activity top) {
        // Searches only the activity's top-level fragments and fails the test when there is no
        // albums tab.
        for (androidx.fragment.app.Fragment f : ((AppCompatActivity) top).getSupportFragmentManager().getFragments()) {
            if (f instanceof UploadedPhotosAlbumTabFragment) {
                return (UploadedPhotosAlbumTabFragment) f;
            }
        }
        throw new AssertionError("no albums tab");
    }

    private static MyPhotoGridFragment grid(Activity album) {
        // The grid is a child of the fragment placed in android.R.id.content.
        for (androidx.fragment.app.Fragment f : ((AppCompatActivity) album).getSupportFragmentManager()
                .findFragmentById(android.R.id.content).getChildFragmentManager().getFragments()) {
            if (f instanceof MyPhotoGridFragment) {
                return (MyPhotoGridFragment) f;
            }
        }
        throw new AssertionError("no grid");
    }

    /** Pulls the list showing that text down and lets it go, as a finger does. */
    private static void pull(Activity activity, String shown) throws Exception {
        com.velviro.gadget.mypt.view.PullToRefreshView view = null;
        // If several visible pull-to-refresh views contain the text, the last one found is used.
        for (View v : views(activity, R.id.pull_to_refresh)) {
            if (find(v, shown) != null) {
                view = (com.velviro.gadget.mypt.view.PullToRefreshView) v;
            }
        }
        assertNotNull("no list to pull", view);
        // Sends 6 events 50 ms apart at x = 20: DOWN at y 10, MOVE at 40, 200, 400 and 600, then
        // UP at 600, since Math.min(5, 4) reuses the last y.
        float[] ys = {10, 40, 200, 400, 600};
        for (int i = 0; i <= ys.length; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN
                : i == ys.length ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            android.view.MotionEvent e = android.view.MotionEvent.obtain(0, i * 50L, action, 20, ys[Math.min(i, ys.length - 1)], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        // Fifty rounds of 100 ms looper time, each with a computeScroll call, let the list's
        // scroll animation run for 5 seconds. The short real sleeps let the refresh request
        // progress.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            view.computeScroll();
            Thread.sleep(50);
        }
        wait(3);
    }

    /** The album Family opened from the albums tab. */
    private static Activity family() throws Exception {
        Activity top = albumsTab();
        tap(top, "Family");
        Activity album = started();
        // Family's two seeded photos must both show before the album is returned.
        assertEquals(2, views(album, R.id.image_block).size());
        return album;
    }

    /** The detail screen of Beach's first photo, opened from the albums tab through Trips. */
    private static Activity beachPhoto() throws Exception {
        // Each started() consumes the next start intent in turn: the Trips folder screen, the
        // Beach album, then the photo detail.
        tap(albumsTab(), "Trips");
        tap(started(), "Beach");
        tap(views(started(), R.id.image_block).get(0));
        return started();
    }

    /** The page the compare screen's pane shows. */
    private static MyPhotoItemPageView pane(Activity compare, int id) {
        return ((MyPhotoCompareItemFragment) ((AppCompatActivity) compare).getSupportFragmentManager().findFragmentById(id)).getView();
    }

    /** True when the page shows its photo, larger than the thumbnail. */
    private static boolean showsPhoto(MyPhotoItemPageView page) {
        // Null-safe: false when the page, its item or its display type is missing, or while it
        // still shows the thumbnail.
        return page != null && page.getItem() != null && page.hasDisplayType() && !page.isThumbnail();
    }

    /** Deletes the photos' image files that the app keeps, so the next screen loads them from the service. */
    private static void dropCachedImages() throws java.io.IOException {
        // Files.walk keeps directories open, so try-with-resources closes the stream. Only names
        // of one of the letters t, s, l, m or p, then digits, then .dat are deleted.
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(
                RuntimeEnvironment.getApplication().getFilesDir().toPath())) {
            files.filter(file -> file.getFileName().toString().matches("[tslmp]\\d+\\.dat")).forEach(file -> file.toFile().delete());
        }
    }

    private static Activity albumsTab() throws Exception {
        // Builds a new top screen on every call. After it loads, page 1 of the ViewPager is chosen
        // as the albums tab, and the tab is given time to load.
        tabs = Robolectric.buildActivity(MyPhotoTopActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), MyPhotoTopActivity.class)).setup();
        Activity top = tabs.get();
        wait(5);
        ((ViewPager) top.findViewById(R.id.content)).setCurrentItem(1);
        wait(5);
        return top;
    }

    private static void menu(Activity activity, int id) throws Exception {
        // clickMenuItem returns false when no handler took the item, and the test then fails here.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        wait(1);
    }

    /** The open action mode of the activity (AppCompat keeps it in its delegate). */
    private static ActionMode actionMode(Activity activity) throws Exception {
        Object delegate = ((AppCompatActivity) activity).getDelegate();
        // Reads the private mActionMode field of the delegate's own class; the test fails when no
        // action mode is open.
        java.lang.reflect.Field field = delegate.getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(delegate);
        assertNotNull("no action mode", mode);
        return mode;
    }

    private static Activity started() throws Exception {
        // Robolectric removes the intent as it returns it, so each call gets the next screen
        // started. The class named in the intent is built through resume, then given 5 seconds to
        // load.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", next);
        Activity activity = Robolectric.buildActivity(
            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        wait(5);
        return activity;
    }

    /** The newest dialog on screen that shows a list of choices. */
    private static AlertDialog listDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Goes from newest to oldest, skipping dismissed dialogs and those without a list.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog
                    && ((AlertDialog) shown.get(i)).getListView() != null) {
                return (AlertDialog) shown.get(i);
            }
        }
        throw new AssertionError("no list dialog");
    }

    private static void pickDialogRow(int index) throws InterruptedException {
        ListView list = listDialog().getListView();
        // Uses the child index as the position, which holds only while the list is not scrolled.
        list.performItemClick(list.getChildAt(index), index, index);
        wait(1);
    }

    /** Picks a row of a choice dialog and confirms it with OK. */
    private static void choose(int index) throws InterruptedException {
        // The dialog is taken before the row is picked, so OK is pressed on that same dialog.
        AlertDialog dialog = listDialog();
        pickDialogRow(index);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        wait(2);
    }

    private static void ok() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        wait(2);
    }

    private static List<View> views(Activity activity, int id) {
        List<View> views = new ArrayList<>();
        // Only visible views are collected, and a hidden view hides its whole branch.
        collectIds(activity.getWindow().getDecorView(), id, views);
        return views;
    }

    private static void collectIds(View view, int id, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            views.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectIds(((ViewGroup) view).getChildAt(i), id, views);
        }
    }

    private static void tap(View root, String text) throws Exception {
        View view = find(root, text);
        assertNotNull("no " + text, view);
        tap(view);
    }

    /** Taps the row of a list that shows the text. */
    private static void pickRow(View root, String text) throws Exception {
        View row = find(root, text);
        assertNotNull("no " + text, row);
        // Climbs from the matched text to the row that is a direct child of the AdapterView, then
        // clicks it with its real position and id.
        while (!(row.getParent() instanceof android.widget.AdapterView)) {
            row = (View) row.getParent();
        }
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        wait(1);
    }

    /** Taps the nearest clickable view, as a finger does. */
    private static void tap(View view) throws Exception {
        // Stops at the first clickable ancestor, or at the root whose parent is not a View, and
        // clicks whatever it reached.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        wait(1);
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void tap(Activity on, String text) throws Exception {
        tap(on.getWindow().getDecorView(), text);
    }

    static void wait(int seconds) throws InterruptedException {
        // Each second is 10 steps of 100 ms looper time plus 100 ms of real sleep; wait(4), for
        // example, runs 40 steps. Calls with an int argument resolve to this method rather than
        // Object.wait(long).
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Texts are gathered depth-first in layout order, skipping hidden branches, so the text
        // after a name is the one next to it on screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(String.valueOf(((TextView) view).getText()));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
