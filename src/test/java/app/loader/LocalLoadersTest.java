package app.loader;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.velviro.gadget.mypt.datastore.DataCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import api.nis.RequestDispatcher;
import app.model2.MediaItem;
import app.model2.MediaObject;
import app.util2.SortHelper;
import host.MediaStoreStandIn;

import static com.velviro.gadget.mypt.TestSupport.phoneMediaStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's lists read from the media store through the dispatcher, as the local screens ask. */
@RunWith(RobolectricTestRunner.class)
public class LocalLoadersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final RequestDispatcher dispatcher = RequestDispatcher.getInstance();
    /**
     * Result codes in arrival order; await compares its size with the number of answers expected
     * so far, and the first test expects every code to be 0.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void phone() throws Exception {
        phoneMediaStore();
        // Three photos in all, which is why the all-items list counts 3 and the Camera album
        // counts 2.
        MediaStoreStandIn.place(app, "Camera:2,Trip:1");
    }

    /** Runs the main looper until the dispatcher has answered n times. */
    private void await(int n) throws InterruptedException {
        // At most 100 rounds of about 30 ms each; a dispatcher that answers more often than
        // expected also fails the equality below.
        for (int i = 0; i < 100 && results.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        assertEquals(n, results.size());
    }

    private String nameAt(MediaObject list, int index) {
        // Reads the list from the cache by flags and key, not from the object passed in; an index
        // whose item is not loaded gives null.
        MediaItem item = DataCache.loadItemAt(DataCache.loadList(list.getFlags(), list.getKey()), index);
        return item == null ? null : item.getDisplayName();
    }

    @Test
    public void allPhotosAreCountedSortedAndReadByPage() throws Exception {
        MediaObject all = DataCache.loadList(131073, "LocalAllItemList");
        assertFalse("not read yet", all.isDeleted());
        dispatcher.getItemGroupInfo(null, all, (d, parent, group, code) -> results.add(code));
        await(1);
        // Read again after the answer, because the count is checked on the cached list.
        all = DataCache.loadList(131073, "LocalAllItemList");
        assertEquals(3, all.getWidthValue());
        assertTrue("counted, so not asked again", all.isDeleted());

        // the sort dialog's "file name, ascending" row, then the page from 1 of length 1
        dispatcher.updateItemSort(all, SortHelper.getFileSortKeyName(all, 4), SortHelper.getFileSortOrderName(all, 4),
            (d, group, key, order, code) -> results.add(code));
        await(2);
        all = DataCache.loadList(131073, "LocalAllItemList");
        // Position 4 is the same dialog row whose key and order were just applied.
        assertEquals(4, SortHelper.getFileSortCheckedPosition(all));
        // Offset 1 and limit 1 load only index 1, so indexes 0 and 2 stay null; in file name
        // ascending order that item is IMG_0002.jpg.
        dispatcher.getItems(all, 1, 1, (d, group, offset, limit, code) -> results.add(code));
        await(3);
        assertNull(nameAt(all, 0));
        assertEquals("IMG_0002.jpg", nameAt(all, 1));
        assertNull(nameAt(all, 2));
        assertEquals(List.of(0, 0, 0), results);
    }

    @Test
    public void anAlbumHoldsOnlyItsFolderNewestFirst() throws Exception {
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        MediaObject library = DataCache.getLocalLibraryList(null);
        // The album's key is the absolute path of DCIM/Camera, with the library list as its parent
        // in the next call.
        MediaObject album = DataCache.loadList(131074, camera.getAbsolutePath());
        dispatcher.getItemGroupInfo(library, album, (d, parent, group, code) -> results.add(code));
        await(1);
        album = DataCache.loadList(131074, camera.getAbsolutePath());
        assertTrue(album.isDeleted());
        assertEquals(2, album.getWidthValue());
        // The limit of 1200 is far above the album's 2 photos, so both load and index 2 stays
        // null.
        dispatcher.getItems(album, 0, 1200, (d, group, offset, limit, code) -> results.add(code));
        await(2);
        assertEquals("IMG_0002.jpg", nameAt(album, 0));
        assertEquals("IMG_0001.jpg", nameAt(album, 1));
        assertNull(nameAt(album, 2));
    }
}
