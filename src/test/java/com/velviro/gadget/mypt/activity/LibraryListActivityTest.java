/*
 * A Robolectric test walks the older browse screens from the library list to a folder and then an
 * album grid, with the rule logging in afresh before it. The TestSupport helpers open and opened
 * start a screen or pick up the next one started, and wait until a given predicate holds on it.
 * row finds the view showing a text, climbs to its list row and clicks it the way a list does. It
 * returns the next screen that satisfies the predicate, so every step waits for its own content
 * before asserting.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Predicate;

import static com.velviro.gadget.mypt.TestSupport.find;
import static com.velviro.gadget.mypt.TestSupport.open;
import static com.velviro.gadget.mypt.TestSupport.opened;
import static com.velviro.gadget.mypt.TestSupport.texts;
import static com.velviro.gadget.mypt.TestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The older browse screens: the library list, a folder and an album grid, logged in as the app leaves it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryListActivityTest {

    // Seven photos: a folder "Trips" with the album "Beach", the albums "Family" and "Empty".
    @Rule
    public final TestRule service = TestSupport.loggedInEach(7);

    @Test
    public void libraryOpensAFolderAndItsAlbumAsAGrid() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryListActivity.class);
        // The root list is asked for through the same group type and id extras the app passes
        // between these screens.
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", 65536);
        intent.putExtra("EXTRA_ITEM_GROUP_ID", "LibraryList");
        // The predicate waits until the root entries have loaded before the assertion reads them.
        Activity library = open(intent, a -> texts(a).containsAll(List.of("My photos", "Trips", "Empty")));
        assertTrue(texts(library).toString(), texts(library).containsAll(List.of("My photos", "Trips", "Empty")));

        // "3" is the album's photo count shown in the folder row.
        Activity folder = row(library, "Trips", a -> texts(a).containsAll(List.of("Trips", "Beach", "3")));
        assertTrue(folder instanceof LibraryListActivity);
        assertTrue(texts(folder).toString(), texts(folder).containsAll(List.of("Trips", "Beach", "3")));

        // The grid is awaited until all three image views have drawables, so the images have
        // loaded and not just been laid out.
        Activity album = row(folder, "Beach",
            a -> views(a, R.id.image).stream().filter(v -> ((ImageView) v).getDrawable() != null).count() == 3);
        assertTrue(album instanceof AlbumGridActivity);
        assertTrue(texts(album).contains("Beach"));
        List<View> images = views(album, R.id.image);
        assertEquals(3, images.size());
        for (View image : images) {
            assertNotNull(((ImageView) image).getDrawable());
        }
    }

    // ------------------------------------------------------------------ a finger and a screen

    /** Taps the list row that shows text, as a finger does, and opens the screen it starts. */
    private static Activity row(Activity on, String text, Predicate<Activity> shown) throws Exception {
        View view = find(on.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // Climbing until the parent is the AbsListView turns the matched text view into the row
        // the list owns.
        while (!(view.getParent() instanceof AbsListView)) {
            view = (View) view.getParent();
        }
        AbsListView list = (AbsListView) view.getParent();
        int position = list.getPositionForView(view);
        // performItemClick with the row's position and id goes through the list's item-click path,
        // as a finger tap on the row does.
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        return opened(shown);
    }
}
