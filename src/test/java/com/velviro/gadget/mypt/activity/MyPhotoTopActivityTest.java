/*
 * Tests the service-side photo screens against a service set up for each test with seven photos.
 * It goes through the top screen's all-photos page, its albums page, an album, a folder, an empty
 * album, an item, the kinds list and the sort dialog. Each test opens the top screen and waits for
 * seven image cells before acting, then steps on by tapping and polling with the TestSupport
 * helpers until the expected texts or cell counts appear. The assertions rest on the library
 * described at the rule: its album names, counts and shooting dates.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListPopupWindow;

import androidx.viewpager.widget.ViewPager;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.TestSupport;
import com.velviro.gadget.mypt.view.SectionListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.velviro.gadget.mypt.TestSupport.open;
import static com.velviro.gadget.mypt.TestSupport.tap;
import static com.velviro.gadget.mypt.TestSupport.texts;
import static com.velviro.gadget.mypt.TestSupport.views;
import static com.velviro.gadget.mypt.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing the photos kept on the service, logged in the way the app's login leaves it. */
@RunWith(RobolectricTestRunner.class)
public class MyPhotoTopActivityTest {

    // Seven photos: a folder "Trips" with the album "Beach", the albums "Family" and "Empty".
    @Rule
    public final TestRule service = TestSupport.loggedInEach(7);

    @Test
    public void listsTheLibraryOpensAnAlbumAndShowsAnItem() throws Exception {
        // open returns the top screen once the condition holds, so the counts below are checked on
        // a fully loaded grid.
        Activity top = open(new Intent(RuntimeEnvironment.getApplication(), MyPhotoTopActivity.class),
            a -> views(a, R.id.image_block).size() == 7);
        // All photos: one upload-date section holding the seven photos.
        assertEquals(1, views(top, R.id.section).size());
        assertEquals(7, views(top, R.id.image_block).size());

        ((ViewPager) top.findViewById(R.id.content)).setCurrentItem(1);
        // The albums page loads on its own, so its names are polled, with a limit of 20, before
        // asserting.
        waitFor(() -> texts(top).containsAll(List.of("Empty", "Family", "Trips")), 20);
        List<String> albums = texts(top);
        assertTrue(albums.toString(), albums.containsAll(List.of("Empty", "Family", "Trips")));

        // Family holds two of the seven photos, so the album screen is waited on until it shows
        // two cells.
        Activity album = tap(top, "Family", a -> views(a, R.id.image_block).size() == 2);
        assertTrue(album instanceof MyPhotoAlbumActivity);
        assertTrue(texts(album).contains("Family"));
        assertEquals(2, views(album, R.id.image_block).size());

        // Tapping the first cell opens the item detail, whose "1/2" text counts the first of the
        // album's two photos.
        Activity item = tap(views(album, R.id.image_block).get(0), a -> texts(a).contains("1/2"));
        assertTrue(item instanceof MyPhotoItemDetailActivity);
        assertTrue(texts(item).toString(), texts(item).contains("1/2"));
    }

    @Test
    public void folderPageListsTheFolderAlbumsAndEmptyAlbumShowsEmptyState() throws Exception {
        Activity top = open(new Intent(RuntimeEnvironment.getApplication(), MyPhotoTopActivity.class),
            a -> views(a, R.id.image_block).size() == 7);
        ((ViewPager) top.findViewById(R.id.content)).setCurrentItem(1);
        waitFor(() -> texts(top).containsAll(List.of("Empty", "Family", "Trips")), 20);

        // The folder screen shows its own name and its album, and none of the top-level albums
        // such as Family.
        Activity folder = tap(top, "Trips", a -> texts(a).contains("Beach"));
        List<String> shown = texts(folder);
        assertTrue(shown.toString(), shown.contains("Beach") && shown.contains("Trips") && !shown.contains("Family"));

        // Empty has no photos, so its screen shows the empty-state text and no cells.
        Activity empty = tap(top, "Empty", a -> texts(a).contains("There are no photos here."));
        assertTrue(texts(empty).toString(), texts(empty).contains("There are no photos here."));
        assertEquals(0, views(empty, R.id.image_block).size());
    }

    @Test
    public void kindsListOpensTheShootingDateViewGroupedByYear() throws Exception {
        Activity top = open(new Intent(RuntimeEnvironment.getApplication(), MyPhotoTopActivity.class),
            a -> views(a, R.id.image_block).size() == 7);
        // The action bar's title opens the list of kinds; "Shooting date" is its fifth row.
        TestSupport.tap(top.findViewById(R.id.action_bar_title));
        // The kinds list is a ListPopupWindow, read back as the latest one Robolectric saw.
        ListPopupWindow kinds = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(kinds != null && kinds.isShowing());
        // Row 4 is clicked only after more than four rows are laid out, so the clicked row exists.
        waitFor(() -> kinds.getListView().getChildCount() > 4, 5);
        kinds.performItemClick(4);

        // The seven photos were shot on seven days of one year.
        Activity dates = TestSupport.opened(a -> views(a, R.id.image_block).size() == 7);
        // The year section title carries the single year of all seven shooting dates.
        assertTrue(texts(dates).toString(), texts(dates).contains("2026"));
        assertEquals(7, views(dates, R.id.image_block).size());
    }

    @Test
    public void sortByShootingDateShowsOneSectionPerDayInEitherOrder() throws Exception {
        Activity top = open(new Intent(RuntimeEnvironment.getApplication(), MyPhotoTopActivity.class),
            a -> views(a, R.id.image_block).size() == 7);
        // The grid is looked up once; the adapter it holds after each reload is the one checked.
        SectionListView grid = (SectionListView) views(top, R.id.listView).get(0);
        // The seven photos were shot on seven days: newest first (row 2), then oldest first (row 3).
        for (int row = 2; row <= 3; row++) {
            // clickMenuItem returns false when the sort item is not in the menu, which fails the
            // test here.
            assertTrue(shadowOf(top).clickMenuItem(R.id.action_sort));
            // The dialog's list must have more than three rows so that rows 2 and 3 exist before
            // one is clicked.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getChildCount() > 3, 5);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getListView().performItemClick(dialog.getListView().getChildAt(row), row, row);
            // Toasts are reset before confirming so the wait below sees only the toast from this
            // sort.
            ShadowToast.reset();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // "Sorted" shows once the grid has reloaded.
            waitFor(() -> ShadowToast.shownToastCount() > 0, 20);
            // Seven sections holding one photo each, one per shooting day, whichever order was
            // picked.
            assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 1}, grid.getAdapter().getItemsCount());
        }
    }
}
