/*
 * Robolectric tests of the item pager and the slide show over the "Beach" album served by the
 * stub, with the rule logging in afresh for each test. The pager test first loads the album's
 * items through ImageLoader, as the album screens would. It then opens ItemActivity with the group
 * type, id and index 0 and checks the counter title and the page images before and after moving to
 * the second page. The slide-show test opens on the album without loading its items and checks
 * that the show keeps loading and that the repository then holds the first item.
 */
package com.velviro.gadget.mypt.activity;

import android.content.Intent;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.TestSupport;
import com.velviro.gadget.mypt.activity.view.ItemPageView;
import com.velviro.gadget.mypt.activity.view.ItemViewPager;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.loader.ItemGroupLoadListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.model.item.ItemGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.velviro.gadget.mypt.TestSupport.child;
import static com.velviro.gadget.mypt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The item pager over one album's items from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ItemActivityTest {

    // Seven photos; the album "Beach" in the folder "Trips" holds three of them.
    @Rule
    public final TestRule service = TestSupport.loggedInEach(7);

    @Test
    public void pagesThroughTheAlbumsItems() throws Exception {
        ItemGroup beach = loadAlbum("Trips", "Beach");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemActivity.class)
            .putExtra("EXTRA_ITEM_GROUP_TYPE", beach.getType())
            .putExtra("EXTRA_ITEM_GROUP_ID", beach.getId())
            .putExtra("EXTRA_ITEM_INDEX", 0);
        ItemActivity activity = Robolectric.buildActivity(ItemActivity.class, intent).setup().get();
        // The condition never holds, so this only lets the full wait pass while the pages and
        // images load.
        waitFor(() -> false, 5);

        ItemViewPager pager = activity.findViewById(R.id.pager);
        // Three pages, one for each photo in the album.
        assertEquals(3, pager.getAdapter().getCount());
        // The first page is selected without a page change: its counter and image show.
        assertEquals("1 of 3", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        ItemPageView first = activity.adapter.getPage(0);
        assertNotNull(first.getItem());
        assertTrue("first image not loaded", first.isImageReady());

        // Moving to index 1 is expected to change the counter to "2 of 3" and to load that page's
        // image.
        pager.setCurrentItem(1);
        waitFor(() -> false, 5);
        assertEquals("2 of 3", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        ItemPageView second = activity.adapter.getPage(1);
        assertTrue("second image not loaded", second.isImageReady());
        // The second page must show a different item, so the pager is not repeating the first one.
        assertTrue(!second.getItem().equals(first.getItem()));
    }

    @Test
    public void aSlideShowOverItemsNotLoadedYetLoadsThemAndGoesOn() throws Exception {
        // The album is taken straight from the library with no loadItems call, so the slide show
        // starts over items that are not loaded yet.
        ItemGroup beach = child(child(ItemRepository.getLibrary(), "Trips"), "Beach");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemSlideShowActivity.class)
            .putExtra("EXTRA_ITEM_GROUP_TYPE", beach.getType())
            .putExtra("EXTRA_ITEM_GROUP_ID", beach.getId());
        ItemSlideShowActivity activity = Robolectric.buildActivity(ItemSlideShowActivity.class, intent).setup().get();
        waitFor(() -> false, 5);
        // the loaded block is no load error: the show keeps asking for the images
        assertEquals(SlideShowAdapter.STATE_LOADING, activity.adapter.getState());
        // The first item being present shows the show loaded the album's items itself.
        assertNotNull(ItemRepository.getItem(activity.itemGroup, 0));
    }

    /** The album in the folder, with its items loaded, as the library and album screens leave it. */
    private static ItemGroup loadAlbum(String folderName, String albumName) throws Exception {
        ItemGroup folder = child(ItemRepository.getLibrary(), folderName);
        ItemGroup album = child(folder, albumName);
        // 1 marks "listener not called yet"; any code the listener writes replaces it, and 0 is
        // the success the test requires.
        final int[] result = {1};
        ImageLoader.getInstance().loadItems(album, 0, 1200, new ItemGroupLoadListener() {
            @Override
            public void onItemGroupLoaded(ImageLoader loader, ItemGroup group, int start, int count, int code) {
                result[0] = code;
            }
        });
        waitFor(() -> result[0] != 1, 30);
        assertEquals(0, result[0]);
        // The group is looked up again in the repository by type and id, so the caller gets the
        // entry that holds the loaded items.
        return ItemRepository.getItemGroup(album.getType(), album.getId());
    }
}
