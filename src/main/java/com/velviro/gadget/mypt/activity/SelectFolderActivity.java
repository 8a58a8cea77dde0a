/*
 * Lets the user pick the folder that an album should go into. The first onResume shows a progress
 * dialog and asks ImageLoader to load the albums under the root folder; onAlbumLoaded then gives
 * the adapter the loaded child count. A row click does one of two things. It can start
 * AddItemGroupActivity after permission, maintenance and network checks. Otherwise it hands
 * itemGroup, the chosen group and the album looked up by albumId to ImageLoader.moveAlbum. Both
 * loader callbacks dismiss their progress dialogs and turn a reason code into a dialog, with 0
 * meaning success.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.loader.AlbumListLoadListener;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.loader.AlbumMoveListener;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.support.SessionManager;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;

public class SelectFolderActivity extends ListActivity implements AlbumMoveListener, AlbumListLoadListener {

    /**
     * Id from EXTRA_ALBUM_ID, resolved through ItemRepository.getAlbum for each move and forwarded
     * to AddItemGroupActivity as EXTRA_TARGET_ALBUM_ID.
     */
    private String albumId;
    /**
     * Resolved from the type and id extras; its type decides the fixed rows, it is the first
     * argument of every moveAlbum call, and its id is sent as EXTRA_SOURCE_FOLDER_ID.
     */
    private ItemGroup itemGroup;
    private FolderListAdapter folderAdapter;
    /**
     * Set in onCreate and cleared only when a load reports reason 0, so after any failed load the
     * next onResume starts the load again.
     */
    private boolean pendingLoad;
    /**
     * Set when a launch goes through and cleared in onResume and onActivityResult, so only one
     * child activity can be started at a time.
     */
    private boolean activityLaunching;

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A second request while a launch is pending, or while finishing, is dropped silently; a
        // double tap on the new-folder row starts AddItemGroupActivity once.
        if (!activityLaunching && !isFinishing()) {
            activityLaunching = true;
            super.startActivityForResult(intent, requestCode);
        }
    }

    final void restartToSplash() {
        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing SplashActivity, and
        // EXTRA_DELETE_DATA is set to true for it.
        startActivity(new Intent(this, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("EXTRA_DELETE_DATA", true));
        // Zero resources turn off the transition animation for this switch.
        overridePendingTransition(0, 0);
    }

    private void selectPosition(int position) {
        // onAlbumLoaded passes the child count of the loaded group here.
        folderAdapter.setItemGroupCount(position);
    }

    // Positions after the adapter's fixed entries map to the root folder's children
    ItemGroup getItemGroupAt(int position) {
        // With the two fixed rows of the type 12 case, position 3 maps to child index 1 of the
        // root folder.
        return ItemRepository.getChildGroup(ItemRepository.getRootFolder(), position - folderAdapter.getFixedItemCount());
    }

    @Override
    public void onAlbumLoaded(ImageLoader loader, ItemGroup target, int reason) {
        // Dialog 1 is the loading dialog shown in onResume; it is dismissed whatever the outcome.
        DialogHelper.dismissDialog(1, this);
        // Only 0 counts as success. The error dialogs are the same as in onAlbumMoved, and 321 and
        // 304 are also the dialogs onListItemClick shows for the maintenance and offline checks.
        switch (reason) {
            case 0:
                selectPosition(target.getChildCount());
                pendingLoad = false;
                break;
            case -9:
                DialogHelper.showDialog(321, this);
                break;
            case -2:
                DialogHelper.showDialog(304, this);
                break;
            case 16:
                DialogHelper.showDialog(323, this);
                break;
            default:
                DialogHelper.showDialog(308, this);
        }
    }

    @Override
    public void onAlbumLoadProgress(ImageLoader loader, ItemGroup dst, int target, int progress) {
    }

    @Override
    public void onAlbumMoved(ImageLoader loader,
            ItemGroup album, ItemGroup source, ItemGroup destination, int reason) {
        // Either dialog 8 or dialog 9 may be showing, depending on which kind of row started the
        // move, so both are dismissed.
        DialogHelper.dismissDialog(8, this);
        DialogHelper.dismissDialog(9, this);
        switch (reason) {
            case 0:
                // On success the caller gets RESULT_OK and this screen closes with the vertical
                // closing animation.
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.scroll_vertically_close_enter, R.anim.scroll_vertically_close_exit);
                break;
            case -9:
                DialogHelper.showDialog(321, this);
                break;
            case -2:
                DialogHelper.showDialog(304, this);
                break;
            case 16:
                DialogHelper.showDialog(323, this);
                break;
            default:
                DialogHelper.showDialog(308, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        activityLaunching = false;
        // Request 1 is AddItemGroupActivity; when it succeeds this screen also returns RESULT_OK,
        // and no move is made here.
        if ((requestCode == 1) && (resultCode == RESULT_OK)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that the closing animation applies to the finish that back
        // triggers.
        overridePendingTransition(R.anim.scroll_vertically_close_enter,
                R.anim.scroll_vertically_close_exit);
    }

    public void onCancelButtonClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_folder);
        pendingLoad = true;
        // A missing type extra defaults to 1.
        itemGroup = ItemRepository.getItemGroup(
                getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", 1),
                getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID"));
        albumId = getIntent().getStringExtra("EXTRA_ALBUM_ID");
        // Type 12 adds the default album as a second fixed row, which shifts root-folder children
        // down by two instead of one.
        if (itemGroup.getType() == 12) {
            folderAdapter =  new FolderListAdapter
                    (this, new ItemGroup[] {ItemRepository.getAlbumRoot(), ItemRepository.getDefaultAlbum(false)});
        } else {
            folderAdapter =  new FolderListAdapter(this, new ItemGroup[] {ItemRepository.getAlbumRoot()});
        }
        setListAdapter(folderAdapter);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Ids that no case matches return null.
        Dialog dialog = null;
        switch (id) {
        case 1:
        case 8:
        case 9:
        case 217:
        case 220:
        case 304:
        case 308:
        case 321:
            dialog = DialogHelper.createDialog(id, this);
            break;
        // Only dialog 323 gets relogin and cancel listeners. Ids not listed here produce no dialog.
        case 323:
            dialog = DialogHelper.createDialog(id, this,
                    new SelectFolderReloginListener(this), new DialogNegativeListener(this));
            break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        folderAdapter = null;
        setListAdapter(null);
        ViewUtils.releaseViews(findViewById(R.id.root));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Type 7 rows start folder creation, type 9 rows move into the default album, and any
        // other row is a folder that must grant permission 1.
        ItemGroup target = folderAdapter.getItemGroup(position);
        if (target.getType() == 7) {
            // The checks run in order: permission 1 on the root folder, then maintenance, then
            // connectivity. The first one that fails shows its dialog and stops.
            if (!ItemRepository.getRootFolder().hasPermission(1)) {
                DialogHelper.showDialog(217, this);
            } else if (ItemRepository.getAccountState().isUnderMaintenance()) {
                DialogHelper.showDialog(321, this);
            } else if (!SessionManager.isOnline()) {
                DialogHelper.showDialog(304, this);
            } else {
                Intent intent = new Intent(this, AddItemGroupActivity.class);
                intent.putExtra("EXTRA_MODE", 3);
                intent.putExtra("EXTRA_SOURCE_FOLDER_ID", itemGroup.getId());
                intent.putExtra("EXTRA_TARGET_ALBUM_ID", albumId);
                startActivityForResult(intent, 1);
            }
        } else if (target.getType() == 9) {
            // The default-album move uses progress dialog 9, while ordinary moves use 8.
            DialogHelper.showDialog(9, this);
            ImageLoader.getInstance().moveAlbum(itemGroup,
                    ItemRepository.getDefaultAlbum(false), ItemRepository.getAlbum(albumId), this);
        } else if (!folderAdapter.getItemGroup(position).hasPermission(1)) {
            // Without permission 1 on the chosen group, dialog 220 is shown and nothing is moved.
            DialogHelper.showDialog(220, this);
        } else {
            DialogHelper.showDialog(8, this);
            ImageLoader.getInstance().moveAlbum(itemGroup, folderAdapter.getItemGroup(position),
                    ItemRepository.getAlbum(albumId), this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters from ImageLoader while paused; onResume issues the load again if it has not
        // yet succeeded.
        ImageLoader.getInstance().removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the foreground ends any pending launch, so rows can start activities
        // again.
        activityLaunching = false;
        if (pendingLoad) {
            DialogHelper.showDialog(1, this);
            ImageLoader.getInstance().loadAlbums(ItemRepository.getRootFolder(), this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Progress and error dialogs are dismissed before super records the activity state.
        DialogHelper.dismissDialog(1, this);
        DialogHelper.dismissDialog(8, this);
        DialogHelper.dismissDialog(9, this);
        DialogHelper.dismissDialog(217, this);
        DialogHelper.dismissDialog(220, this);
        DialogHelper.dismissDialog(304, this);
        DialogHelper.dismissDialog(321, this);
        DialogHelper.dismissDialog(308, this);
        super.onSaveInstanceState(outState);
    }
}
