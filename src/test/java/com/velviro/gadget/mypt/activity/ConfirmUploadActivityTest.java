/*
 * Tests that phone photos picked for upload arrive at UploadActivity with the album and duplicate
 * setting chosen on ConfirmUploadActivity. The helper confirm logs in with a seeded service and
 * places two phone photos in "Camera". It then walks the same screens a user does: the folder
 * list, the album grid with both photos ticked, the share manager, and the confirmation. Results
 * between screens are delivered by hand through Robolectric shadows. The shared show, started and
 * settle helpers from other test classes open each started screen and wait on the looper, and the
 * seed property set in confirm is cleared after each test.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.ItemGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.MediaStoreStandIn;

import static com.velviro.gadget.mypt.activity.HomeActivityTest.settle;
import static com.velviro.gadget.mypt.activity.LocalTopActivityTest.show;
import static com.velviro.gadget.mypt.activity.LocalTopActivityTest.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone photos picked for upload: ConfirmUploadActivity chooses the album and the duplicate setting. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmUploadActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can hand the confirmation's result back to the manager that started it.
     */
    private ShareManagerActivity manager;

    @After
    public void clearSettings() {
        // Clears the seed so that later tests in the same sandbox do not start with it.
        System.clearProperty("photoservice.seed");
    }

    /** The phone's first album, its two photos ticked, "Upload": the manager opens the confirmation. */
    private ConfirmUploadActivity confirm() throws Exception {
        // Set before the login step so that the seed is already in place when it runs.
        System.setProperty("photoservice.seed", "3");
        HomeActivityTest.loggedIn();
        MediaStoreStandIn.install();
        // Two photos in one folder, so the first folder row is Camera and the grid shows two
        // cells.
        MediaStoreStandIn.place(app, "Camera:2");
        ShareLocalFolderActivity folders = show(ShareLocalFolderActivity.class,
            new Intent(app, ShareLocalFolderActivity.class).putExtra("EXTRA_SHARE_SERVICE_TYPE", 0));
        // Tapping row 0 starts ShareLocalAlbumActivity, which started then picks up from the
        // shadow.
        folders.getListView().performItemClick(null, 0, 0);
        ShareLocalAlbumActivity album = show(ShareLocalAlbumActivity.class, started(ShareLocalAlbumActivity.class));
        android.widget.GridView grid = album.findViewById(R.id.grid);
        // One click per cell ticks both photos, which is why the result list later has length 2.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        album.onShareButtonClick(null);
        manager = show(ShareManagerActivity.class, started(ShareManagerActivity.class));
        return show(ConfirmUploadActivity.class, started(ConfirmUploadActivity.class));
    }

    private static String albumName(Activity confirm) {
        return ((TextView) confirm.findViewById(R.id.album_name)).getText().toString();
    }

    @Test
    public void theChosenAlbumAndDuplicateSettingGoToTheUpload() throws Exception {
        ConfirmUploadActivity confirm = confirm();
        // Before any choice, the album line shows the move_to_root text.
        assertEquals(app.getString(R.string.move_to_root), albumName(confirm));

        // "Select album": the service's albums; "Empty" is picked.
        confirm.onSelectAlbumButtonClick(null);
        Intent pick = started(SelectAlbumActivity.class);
        SelectAlbumActivity select = show(SelectAlbumActivity.class, pick);
        ListView albums = select.getListView();
        int empty = -1;
        for (int i = 0; i < albums.getCount(); i++) {
            if ("Empty".equals(((ItemGroup) albums.getAdapter().getItem(i)).getName())) {
                empty = i;
            }
        }
        albums.performItemClick(albums.getChildAt(empty), empty, albums.getItemIdAtPosition(empty));
        // Picking a row finishes the chooser, and receiveResult gives its result intent to the
        // confirmation as the system would.
        assertTrue(select.isFinishing());
        shadowOf(confirm).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("Empty", albumName(confirm));

        // Ticked: duplicates are not uploaded.
        CheckBox check = confirm.findViewById(R.id.check);
        // A single click ticks the box, and the label turns to "on", which means duplicates are
        // not uploaded.
        check.performClick();
        assertEquals(app.getString(R.string.on), check.getText().toString());
        confirm.onUploadButtonClick(check);
        assertTrue(confirm.isFinishing());
        Intent chosen = shadowOf(confirm).getResultIntent();
        // The default of true makes this fail if the extra is missing.
        assertFalse(chosen.getBooleanExtra("EXTRA_ALLOW_DUPLICATE_UPLOAD", true));
        assertEquals(2, chosen.getStringArrayExtra("EXTRA_LOCAL_ITEM_ID_LIST").length);

        // The manager uploads the two photos into that album.
        shadowOf(manager).receiveResult(new Intent(manager, ConfirmUploadActivity.class), Activity.RESULT_OK, chosen);
        Intent uploadIntent = started(UploadActivity.class);
        assertEquals(chosen.getStringExtra("EXTRA_ITEM_GROUP_ID"), uploadIntent.getStringExtra("EXTRA_ITEM_GROUP_ID"));
        assertArrayEquals(chosen.getStringArrayExtra("EXTRA_LOCAL_ITEM_ID_LIST"), uploadIntent.getStringArrayExtra("EXTRA_LOCAL_ITEM_ID_LIST"));
        UploadActivity upload = show(UploadActivity.class, uploadIntent);
        TextView title = upload.findViewById(R.id.title);
        // Waits on the looper until the title shows the OK text, which marks the upload as done.
        settle(() -> app.getString(R.string.ok).contentEquals(title.getText()));
        assertEquals(app.getString(R.string.ok), title.getText().toString());
    }

    @Test
    public void aTurnDuringTheResultWaitStillReturnsTheUploadedItems() throws Exception {
        ConfirmUploadActivity confirm = confirm();
        // The box is left unticked here, so the default duplicate setting applies.
        confirm.onUploadButtonClick(confirm.findViewById(R.id.check));
        shadowOf(manager).receiveResult(new Intent(manager, ConfirmUploadActivity.class), Activity.RESULT_OK,
            shadowOf(confirm).getResultIntent());
        ActivityController<UploadActivity> upload = Robolectric.buildActivity(UploadActivity.class,
            started(UploadActivity.class)).setup();
        TextView title = upload.get().findViewById(R.id.title);
        settle(() -> app.getString(R.string.ok).contentEquals(title.getText()));

        // Recreated after the upload is done, the screen finishes at once and its result still
        // lists both uploaded items.
        upload.recreate();
        assertTrue(upload.get().isFinishing());
        assertEquals(2, shadowOf(upload.get()).getResultIntent().getStringArrayExtra("EXTRA_ITEM_ID_LIST").length);
    }

    @Test
    public void withoutAChoiceTheDefaultAlbumTakesThePhotosDuplicatesAllowed() throws Exception {
        ConfirmUploadActivity confirm = confirm();
        confirm.onUploadButtonClick(confirm.findViewById(R.id.check));
        assertTrue(confirm.isFinishing());
        Intent chosen = shadowOf(confirm).getResultIntent();
        // The default of -1 makes this fail if no group type was set.
        assertEquals(ItemGroup.TYPE_MOVE_TO_DEFAULT, chosen.getIntExtra("EXTRA_ITEM_GROUP_TYPE", -1));
        assertTrue(chosen.getBooleanExtra("EXTRA_ALLOW_DUPLICATE_UPLOAD", false));
    }
}
