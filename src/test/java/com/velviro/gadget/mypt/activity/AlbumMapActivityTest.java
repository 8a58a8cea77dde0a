package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.TestSupport;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.model.item.ItemGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.velviro.gadget.mypt.TestSupport.child;
import static com.velviro.gadget.mypt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The old map screen of an album lists its items; an item's info screen shows what the service keeps of it. */
@RunWith(RobolectricTestRunner.class)
public class AlbumMapActivityTest {

    // Seven photos: a folder "Trips" with the album "Beach" (3 photos), the albums "Family" and "Empty".
    @Rule
    public final TestRule service = TestSupport.loggedInEach(7);

    @Test
    public void mapListsTheAlbumAndInfoShowsAnItem() throws Exception {
        AlbumMapActivity map = openBeach();
        ListView list = map.findViewById(R.id.content);
        assertEquals(3, list.getAdapter().getCount());
        ImageView image = list.getChildAt(0).findViewById(R.id.image);
        assertNotNull("thumbnail", image.getDrawable());

        // A tap on a row's image opens the item there, from which the info screen may move back to the map.
        image.performClick();
        Intent item = shadowOf(map).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(0, item.getIntExtra("EXTRA_ITEM_INDEX", -1));
        assertTrue(item.getBooleanExtra("EXTRA_CAN_MOVE_MAPVIEW", false));

        Intent info = new Intent(RuntimeEnvironment.getApplication(), ItemInfoActivity.class)
                .putExtra("EXTRA_ITEM_ID", map.getItemAt(0).getId());
        Activity shown = Robolectric.buildActivity(ItemInfoActivity.class, info).setup().get();
        ListAdapter rows = ((ListView) shown.findViewById(android.R.id.list)).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Map) {
                texts.add(((Map<?, ?>) rows.getItem(i)).get("TITLE") + "=" + ((Map<?, ?>) rows.getItem(i)).get("DETAIL"));
            }
        }
        assertEquals("File name=photo001.jpg", texts.get(0));
        assertTrue(texts.toString(), texts.contains("Image size=160\u00D7120"));
        // The stand-in keeps no location: the map block is not shown.
        assertEquals(View.GONE, shown.findViewById(R.id.map_block).getVisibility());
    }

    @Test
    public void aNewSortEmptiesTheListAndRefillsItInTheServiceOrder() throws Exception {
        AlbumMapActivity map = openBeach();
        assertEquals("photo001.jpg", map.getItemAt(0).getFileName());

        // What SelectAlbumSortActivity returns for file name, descending.
        map.onActivityResult(2, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_SORT_BY", "FileName").putExtra("EXTRA_SORT_ORDER", "desc"));
        waitFor(() -> fileNames(map).equals(List.of("photo007.jpg", "photo004.jpg", "photo001.jpg"))
                && map.listView.getChildCount() == 3, 20);
        List<String> names = fileNames(map);
        assertEquals(List.of("photo007.jpg", "photo004.jpg", "photo001.jpg"), names);
        assertEquals(3, map.listView.getChildCount());
    }

    @Test
    public void opensOnAnItemWhoseItemsAreNotLoadedYet() throws Exception {
        ItemGroup trips = child(ItemRepository.getLibrary(), "Trips");
        ItemGroup beach = child(trips, "Beach");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumMapActivity.class)
                .putExtra("EXTRA_ITEM_GROUP_TYPE", beach.getType())
                .putExtra("EXTRA_ITEM_GROUP_ID", beach.getId())
                .putExtra("EXTRA_ITEM_INDEX", 1);
        AlbumMapActivity map = Robolectric.buildActivity(AlbumMapActivity.class, intent).setup().get();
        waitFor(() -> map.getItemAt(1) != null, 20);
        assertEquals("photo004.jpg", map.getItemAt(1).getFileName());
    }

    /** The map of the album "Beach" in the folder "Trips", the groups loaded as the library screen loads them. */
    private static AlbumMapActivity openBeach() throws Exception {
        ItemGroup trips = child(ItemRepository.getLibrary(), "Trips");
        ItemGroup beach = child(trips, "Beach");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumMapActivity.class)
                .putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", trips.getType())
                .putExtra("EXTRA_PARENT_ITEM_GROUP_ID", trips.getId())
                .putExtra("EXTRA_ITEM_GROUP_TYPE", beach.getType())
                .putExtra("EXTRA_ITEM_GROUP_ID", beach.getId());
        AlbumMapActivity map = Robolectric.buildActivity(AlbumMapActivity.class, intent).setup().get();
        // Loaded: the three rows, the first with its thumbnail.
        waitFor(() -> {
            ListView list = map.findViewById(R.id.content);
            return list.getAdapter() != null && list.getAdapter().getCount() == 3 && list.getChildAt(0) != null
                    && ((ImageView) list.getChildAt(0).findViewById(R.id.image)).getDrawable() != null
                    && map.getItemAt(0) != null;
        }, 20);
        return map;
    }

    /** The file names of the first three items, null where one is not loaded. */
    private static List<String> fileNames(AlbumMapActivity map) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Item item = map.getItemAt(i);
            names.add(item == null ? null : item.getFileName());
        }
        return names;
    }
}
