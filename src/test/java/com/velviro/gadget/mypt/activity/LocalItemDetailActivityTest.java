/*
 * Tests one phone photo opened from the Camera album: the flow view's line per file, the compare
 * screen's two Details panels, the detail's info panel, the book-view slide show, and the return
 * home when video permission is denied. Every test starts from the same album intent built in the
 * setup, after two photos are placed in a Camera album. Activities are built, settled and read
 * through LocalTopActivityTest's helpers, which turn the screen into texts and "[image]" markers.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.fragment.LocalItemBookViewSlideShowFragment;
import com.velviro.gadget.mypt.fragment.LocalItemDetailFragment;
import com.velviro.gadget.mypt.view.BookViewPageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.File;
import java.util.List;

import host.MediaStoreStandIn;

import static com.velviro.gadget.mypt.activity.LocalTopActivityTest.count;
import static com.velviro.gadget.mypt.TestSupport.phoneMediaStore;
import static com.velviro.gadget.mypt.TestSupport.views;
import static com.velviro.gadget.mypt.activity.LocalTopActivityTest.seen;
import static com.velviro.gadget.mypt.activity.LocalTopActivityTest.settle;
import static com.velviro.gadget.mypt.activity.LocalTopActivityTest.show;
import static com.velviro.gadget.mypt.activity.LocalTopActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One phone photo: the flow row's line, compare, and the book view slide show. */
@RunWith(RobolectricTestRunner.class)
public class LocalItemDetailActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built fresh before each test; every test opens the album screen with it.
     */
    private Intent album;

    @Before
    public void phone() throws Exception {
        phoneMediaStore();
        MediaStoreStandIn.place(app, "Camera:2");
        // The group id is the absolute path of DCIM/Camera under public external storage, matching
        // the Camera album placed above.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // The group type numbers are passed as they stand; the ids name the local library list as
        // parent and the Camera folder as the group.
        album = new Intent(app, LocalAlbumActivity.class)
            .putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 131072).putExtra("EXTRA_PARENT_ITEM_GROUP_ID", "LocalLibraryList")
            .putExtra("EXTRA_ITEM_GROUP_TYPE", 131074).putExtra("EXTRA_ITEM_GROUP_ID", camera.getAbsolutePath());
    }

    @Test
    public void theFlowViewLinesAFilesDateSizeAndCameraData() throws Exception {
        LocalAlbumActivity activity = show(LocalAlbumActivity.class, album);
        // Switches the album to the flow view, whose rows add the file name and a line of date,
        // camera, size and exposure data.
        activity.findViewById(R.id.flow).performClick();
        settle();
        List<String> rows = seen(activity.findViewById(R.id.listView));
        assertEquals(2, count(rows, "[image]"));
        assertTrue(rows.toString(), rows.contains("IMG_0001.jpg"));
        // The whole line must match exactly, so any change to its order, separators or number
        // formatting breaks this assertion.
        assertTrue(rows.toString(), rows.contains("Nov. 14, 2023, Stand-in Camera, 64x48, 0.97 KB, f/2.8, 1/100 sec, 35 mm"));
    }

    @Test
    public void anItemIsComparedAndShownInTheBookView() throws Exception {
        ((android.view.ViewGroup) show(LocalAlbumActivity.class, album).findViewById(R.id.listView)).getChildAt(1).performClick();
        // Robolectric does not launch a started activity by itself, so the intent the album's cell
        // 1 started is read back and the detail is built from it.
        LocalItemDetailActivity detail = show(LocalItemDetailActivity.class, started(LocalItemDetailActivity.class));
        // Both photos of the album sit in the pager's pages, so two loaded images are expected.
        assertEquals(2, count(seen(detail.findViewById(R.id.pager)), "[image]"));

        shadowOf(detail).clickMenuItem(R.id.action_compare);
        LocalCompareItemActivity compare = show(LocalCompareItemActivity.class, started(LocalCompareItemActivity.class));
        assertTrue(count(seen(compare.findViewById(R.id.layout_src_item)), "[image]") > 0);
        assertTrue(count(seen(compare.findViewById(R.id.layout_dst_item)), "[image]") > 0);
        // both Details panels show the size, and the detail's info panel keeps it afterwards
        for (int menu : new int[] {R.id.menu_src, R.id.menu_dst}) {
            compare.findViewById(menu).performClick();
            settle();
            // Row 0 of each popup is its Details entry; the popup is read as the latest one, so
            // each panel's menu is opened and settled before its row is clicked.
            ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        }
        settle();
        List<String> src = seen(compare.findViewById(R.id.item_info_src));
        assertTrue(src.toString(), src.contains("0.97 KB"));
        List<String> dst = seen(compare.findViewById(R.id.item_info_dst));
        assertTrue(dst.toString(), dst.contains("0.97 KB"));
        shadowOf(detail).clickMenuItem(R.id.action_detail_info);
        settle();
        List<String> info = seen(detail.findViewById(R.id.item_info));
        assertTrue(info.toString(), info.contains("0.97 KB"));

        // the slide show dialog's book view choice (request 30, type 3)
        LocalItemDetailFragment fragment = (LocalItemDetailFragment) detail.getSupportFragmentManager().findFragmentByTag("TAG_ITEM");
        // Calls the fragment's item callback directly instead of going through the dialog, so the
        // numbers passed must match what the fragment checks for the book view choice.
        fragment.onItemClick(null, 30, 3, null);
        settle();
        assertTrue(detail.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LocalItemBookViewSlideShowFragment);
        assertTrue(seen(detail.getWindow().getDecorView()).containsAll(List.of("[image]", "Camera")));
        // a page that shows dates (picked by a pattern from the clock) gives its first photo's year
        BookViewPageView page = (BookViewPageView) views(detail, R.id.date).get(0).getParent();
        // Forces date display and re-sets page 0 with its own data, so the date views are bound
        // whatever pattern the clock picked.
        page.setShouldShowDate(true);
        page.setPage(0, page.getPage(0));
        // The year shown is the same year as in the flow line's date above.
        assertEquals("2023", ((TextView) page.findViewById(R.id.year)).getText().toString());
    }

    @Test
    public void withoutTheVideoPermissionTheDetailGoesBackHome() throws Exception {
        ((android.view.ViewGroup) show(LocalAlbumActivity.class, album).findViewById(R.id.listView)).getChildAt(1).performClick();
        Intent detail = started(LocalItemDetailActivity.class);
        // photos allowed, videos not
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_MEDIA_VIDEO);
        show(LocalItemDetailActivity.class, detail);
        // A null next intent means the detail did not redirect anywhere.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("the detail stayed open", next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
