/*
 * Shows the children of one item group loaded from DataCache as a list or grid and lets the user
 * open a child or select one in an action mode. While in that mode the user can create, rename,
 * delete, move, share, unshare or download the selection through RequestDispatcher. Each request
 * shows the "TAG_PROGRESS" dialog and passes this fragment as listener; the matching on...End
 * callback hides the progress, shows an error dialog or a toast, calls update() and usually ends
 * the action mode. mSelected, mSelectedPosition and mActionMode are shared by the list click
 * handler, both action mode callbacks and the dialog callbacks, and dialogs report back by request
 * code. A download also checks storage permissions, queues an upload-service request, invalidates
 * the album's cache entry and then reloads it with AlbumsTask followed by AlbumItemsTask.
 */
package com.velviro.gadget.mypt.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.DialogFragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.MyPhotoAlbumActivity;
import com.velviro.gadget.mypt.activity.ShareActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.Album;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.dto.nis.ResGetAlbums;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialog;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.RenameAlbumDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.SelectAlbumDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ShareInfoDialogFragment;
import com.velviro.gadget.mypt.view.DraggableGridView;
import com.velviro.gadget.mypt.view.DraggableListView;
import com.velviro.gadget.mypt.view.DropDownListView;
import com.velviro.gadget.mypt.view.ItemListView;
import com.velviro.gadget.mypt.view.PullToRefreshView;
import com.velviro.gadget.mypt.view.StoppableProgressBar;

import app.nis.request.AlbumItemsTask;
import app.nis.request.AlbumsTask;
import app.nis.request.ApiTask;

import api.nis.RequestDispatcher;

import app.util2.ActionModeStyler;
import app.util2.CacheStore;
import app.util2.ErrorDialogs;
import app.util2.FragmentHelper;
import app.util2.ScreenUtil;
import app.util2.UploadServiceHelper;

import app.model.ApiConstants;
import app.model.ApiResult;
import app.model.ImageSize;
import app.model.SortBy;
import app.model.SortOrder;

import app.model2.BrowseState;
import app.model2.MediaObject;

import album.model.AlbumList;

import app.broadcast.ConnectivityReceiver;

import app.gallery.DraggableGridPresenter;
import app.gallery.DraggableListPresenter;
import app.gallery.PhotoListPresenter;

public class MyPhotoAlbumTabFragment extends AbstractAlbumTabFragment implements MessageDialogFragment.OnDialogResultListener, ListDialogFragment.OnItemClickListener, RenameAlbumDialogFragment.OnRenameAlbumListener, ShareInfoDialogFragment.OnShareInfoDialogListener, RequestDispatcher.RenameItemGroupListener, RequestDispatcher.DeleteItemGroupListener, RequestDispatcher.AddItemGroupListener, RequestDispatcher.MoveAlbumListener, RequestDispatcher.UnShareAlbumListener, RequestDispatcher.ShareAlbumInfoListener, SelectAlbumDialogFragment.OnRackItemClickListener, SelectAlbumDialogFragment.OnCompletedListener {
    /**
     * List position that gets special handling. When this tab's group type is 65536, the item at
     * position 0 hides user sort, move and delete, and ShareActivity receives "true" for
     * EXTRA_POSTED_PHOTOS_ALBUM.
     */
    private static final int POSTED_SHARED_ALBUM_POSITION = 0;
    /**
     * Empty-state views, bound in onCreateView and filled by showContent.
     */
    private ScrollView noImageLayout;
    private ImageView noImage;
    private TextView comment;
    private TextView update;
    private TextView execution;

    /**
     * Read by the download action right after checkPermissionWriteExternalStorage runs. It starts
     * false and is set only by that method and by onRequestPermissionsResult.
     */
    private boolean isPermissionStorageGranted = false;
    /**
     * Sets isPermissionStorageGranted for downloads. On API 33 and later it checks the media
     * permissions, and before that WRITE_EXTERNAL_STORAGE. A missing permission is requested with
     * code 1, and from Q on ACCESS_MEDIA_LOCATION is added. When the system says no rationale is
     * due, a message dialog is shown too and the flag becomes false.
     */
    private void checkPermissionWriteExternalStorage() {
        boolean isDeny;
        // The API 33 and later branch checks the two media read permissions and the older branch
        // checks the single write permission, so both branches produce one combined "something is
        // missing" flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = {Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES};
            isDeny = false;
            for (String permission : permissions) {
                // OR-accumulates, so one missing permission is enough. For example, images granted
                // and video denied gives isDeny == true.
                isDeny |= PermissionChecker.checkSelfPermission(getActivity(), permission) != PermissionChecker.PERMISSION_GRANTED;
            }
        } else {
            isDeny = PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED;
        }
        // This branch never sets the flag to true. After the request below it can only become true
        // in onRequestPermissionsResult, so the tap that triggered the request returns early in
        // onActionItemClicked.
        if (isDeny) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                String[] permissions = {Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES};
                isDeny = false;
                for (String permission : permissions) {
                    // isDeny is reused here to mean "a rationale should be shown for at least one
                    // permission".
                    isDeny |= ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
                }
            } else {
                isDeny = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // No rationale is due for any permission: a message dialog with only an OK button is
            // shown, and its listener does nothing on result.
            if (!isDeny) {
                MessageDialog dialog = MessageDialog.newInstance(null, getString(R.string.request_permission_message_storage),
                    getString(R.string.ok), null, false);
                dialog.setListener(new MessageDialog.DialogListener() {
                    @Override
                    public void onResult(int which) {

                    }
                });
                dialog.show(getParentFragmentManager(), null);
                this.isPermissionStorageGranted = false;
            }
            // The request is issued whether or not the dialog above was shown, and always with
            // request code 1, which onRequestPermissionsResult matches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(new String[]{Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION}, 1);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_MEDIA_LOCATION}, 1);
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            this.isPermissionStorageGranted = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1:
                // Sets the flag only when the result array has exactly one entry and that entry is
                // granted. Any other length, or a denial, leaves the flag false. Other request
                // codes are ignored.
                if (results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    this.isPermissionStorageGranted = true;
                } else {
                    this.isPermissionStorageGranted = false;
                }
                break;
        }
    }

    /**
     * The group type and id are read back in onCreateView to load mGroup. The parent type and id
     * are read by the download request, onCompleted and onMoveAlbumEnd.
     */
    public static MyPhotoAlbumTabFragment newInstance(int parentItemGroupType, String parentItemGroupId, int itemGroupType, String itemGroupId) {
        Bundle args = new Bundle(4);
        args.putInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", parentItemGroupType);
        args.putString("ARGUMENT_PARENT_ITEM_GROUP_ID", parentItemGroupId);
        args.putInt("ARGUMENT_ITEM_GROUP_TYPE", itemGroupType);
        args.putString("ARGUMENT_ITEM_GROUP_ID", itemGroupId);

        MyPhotoAlbumTabFragment fragment = new MyPhotoAlbumTabFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to type 65536 when the argument is missing. The displayed group comes from
        // DataCache, not from the arguments themselves.
        mGroup = DataCache.loadList(getArguments().getInt("ARGUMENT_ITEM_GROUP_TYPE", 65536), getArguments().getString("ARGUMENT_ITEM_GROUP_ID"));

        View view = inflater.inflate(R.layout.fragment_album_list, container, false);

        mListView = view.findViewById(R.id.list);
        // Outside action mode a tap opens the child. In the normal action mode a tap toggles the
        // selection. In the user sort mode a tap has no effect here.
        mListView.setOnItemClickListener(new ItemListView.OnItemClickListener() {
            @Override
            public void onItemClick(ItemListView parent, View view, int pos, long id) {
                // A view that is not bound to an item yields null, and the tap is then ignored.
                MediaObject itemGroup = mListViewController.getPhotoForView(view);
                if (itemGroup == null) {
                    return;
                }

                if (mActionMode == null) {
                    Intent intent;
                    // Only the types 65547, 65548 and 65562 open MyPhotoAlbumActivity. Any other
                    // type returns before startActivity, so nothing happens.
                    switch (itemGroup.getFlags()) {
                        case 65547:
                            intent = new Intent(getActivity(), MyPhotoAlbumActivity.class);
                            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", mGroup.getFlags());
                            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", mGroup.getKey());
                            intent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getFlags());
                            intent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getKey());
                            break;

                        // For these two types the CacheStore album entry stored under the child's
                        // key is also deleted, if one exists, before the activity is started.
                        case 65548:
                        case 65562:
                            intent = new Intent(getActivity(), MyPhotoAlbumActivity.class);
                            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", mGroup.getFlags());
                            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", mGroup.getKey());
                            intent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getFlags());
                            intent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getKey());

                            Album album = DataCache.getCacheStore().getAlbum(itemGroup.getKey());
                            if (album != null) {
                                DataCache.getCacheStore().deleteAlbum(album.getAlbumId());
                            }
                            break;

                        default:
                            return;
                    }
                    startActivity(intent);

                } else {
                    // Selection changes only in the normal action mode, which is identified by the
                    // tag set in NormalActionModeCallback.onCreateActionMode.
                    if ("TAG_ACITON_MODE_NORMAL".equals(((ActionModeInfo) mActionMode.getTag()).getTag())) {
                        // Tapping the selected item clears the selection, and tapping another item
                        // replaces it. For example, a tap on A at position 2 gives mSelected = A
                        // and position 2; a second tap on A gives null and -1.
                        mSelected = mSelected != null && mSelected.equals(itemGroup) ? null : itemGroup;
                        mSelectedPosition = mSelected == null ? -1 : pos;
                        // The redraw lets the SelectionListener below mark the new selection. The
                        // menu buttons and title then follow the new selection state.
                        mListViewController.refresh();
                        //TODO: ActionMode.invalidate()で置き換えられる？
                        setupActionModeButton(mSelected != null);
                        setActionModeTitle((DropDownListView) mActionMode.getCustomView());
                    }
                }
            }
        });

        // Declared final because the refresh listener captures it to switch interpolators.
        final StoppableProgressBar progressBar = view.findViewById(R.id.progress);
        mPullToRefreshView = view.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setRefreshView(view.findViewById(R.id.refresh));
        mPullToRefreshView.setContentView(mListView);
        mPullToRefreshView.setListener(new PullToRefreshView.RefreshListener() {
            @Override
            public void onStartRefreshing(PullToRefreshView view) {
                // A pull on a page that is not resumed is ignored.
                if (!isResumed()) {
                    return;
                }

                progressBar.useOriginalInterpolator();

                // Nothing is requested when offline or under maintenance. The error code is -2
                // when disconnected and -9 when connected but under maintenance. The refresh view
                // is collapsed here because no response will collapse it.
                if (!ConnectivityReceiver.isConnected() || DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    int errorCode = ConnectivityReceiver.isConnected() ? -9 : -2;
                    ErrorDialogs.showApiErrorDialog(MyPhotoAlbumTabFragment.this, errorCode, 0, isNetwork());

                    mPullToRefreshView.collapseRefreshView();

                } else {
                    // The reload's result arrives in onGetItemGroupListEnd, which collapses the
                    // refresh view.
                    update();
                }
            }

            @Override
            public void onStopRefreshing(PullToRefreshView view) {
                progressBar.useProgressInterpolator();
            }
        });

        // Tablets use a grid presenter; an existing one is kept and pointed at the newly inflated
        // view. Phones always get a new list presenter.
        if (ScreenUtil.isTablet()) {
            if (mListViewController != null) {
                ((DraggableGridPresenter) mListViewController).replaceView((DraggableGridView) mListView);

            } else {
                mListViewController = new DraggableGridPresenter((DraggableGridView) mListView, ITEM_GROUP_TYPES, RESOURCE_IDS);
            }
        } else {
            mListViewController = new DraggableListPresenter((DraggableListView) mListView, ITEM_GROUP_TYPES, RESOURCE_IDS);
        }

        mListViewController.setPhoto(mGroup);
        // Highlighting is decided by equals() against mSelected, so the selection survives a new
        // list object as long as the items compare equal.
        mListViewController.setSelectionListener(new PhotoListPresenter.SelectionListener() {
            @Override
            public boolean isSelected(PhotoListPresenter<?> photoListController, int pos, MediaObject photo) {
                return photo.equals(mSelected);
            }
        });
        // Restores the normal action mode after recreation. A saved position of -1 means nothing
        // was selected. Otherwise the item is looked up again at that position in the current
        // list.
        if (savedInstanceState != null && "TAG_ACITON_MODE_NORMAL".equals(savedInstanceState.getString("STATE_KEY_ACTION_MODE"))) {
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new NormalActionModeCallback());

            int pos = savedInstanceState.getInt("STATE_KEY_SELECTED_POSITION");
            if (pos != -1) {
                mSelectedPosition = pos;
                mSelected = mListViewController.getPhoto(mSelectedPosition);
                setupActionModeButton(mSelected != null);
                setActionModeTitle((DropDownListView) mActionMode.getCustomView());
            }
        }

        // These must be bound before showContent, which reads them.
        noImageLayout = view.findViewById(R.id.no_image_layout);
        noImage = view.findViewById(R.id.no_image);
        comment = view.findViewById(R.id.comment);
        update = view.findViewById(R.id.update);
        execution = view.findViewById(R.id.execution);

        showContent();

        return view;
    }

    @Override
    public boolean isNetwork() {
        // Always true, and passed as the network flag to every error dialog in this class.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the visible page builds the menu. clear() drops items left by another page before
        // this page's menu is inflated.
        if (!isCurrentPage()) {
            return;
        }

        menu.clear();

        // A resource id of 0 means this group shows no menu items.
        int menuResourceId = getActionBarMenuResourceId(mGroup);
        if (menuResourceId != 0) {
            inflater.inflate(menuResourceId, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (!isCurrentPage()) {
            return super.onOptionsItemSelected(item);
        }

        // Select starts the normal action mode with nothing selected. Add opens the add list with
        // request code 19, which onItemClick handles.
        if (item.getItemId() == R.id.action_select) {
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new NormalActionModeCallback());

        } else if (item.getItemId() == R.id.action_add) {
            ListDialogFragment.newInstance(new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.ADD), this, 19).show(getParentFragmentManager(), null);

        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onItemClick(ListDialogFragment dialog, int requestCode, int which, Bundle extraInfo) {
        // Request codes: 19 is the add list, 18 is the download size list and 21 is the delete
        // choice list.
        switch (requestCode) {
            case 19:
                // Whether row 0 was chosen is passed as a boolean to the name dialog. Its answer
                // returns with request code 20 to onRenameAlbum, which creates an album or a
                // folder.
                RenameAlbumDialogFragment.newInstance(this, 20, which == 0, null).show(getParentFragmentManager(), null);
                break;

            case 18:
                // Without public storage no transfer is queued, and an error dialog is shown
                // instead while the action mode stays open.
                if (CacheStore.isPublicStorageReady()) {
                    UploadServiceHelper.ItemUploadRequest request = new UploadServiceHelper.ItemUploadRequest();
                    // The selected group's getWidthValue() is used as the item count, the same
                    // value that onActionItemClicked limits to 1000.
                    request.setItemCount(mSelected.getWidthValue());
                    // which is the row index in the DOWNLOAD_SIZE1 list opened with request code
                    // 18. That list's rows must stay in the same order as
                    // ApiConstants.DOWNLOAD_SIZES, or the wrong size is requested.
                    request.setImageType(ApiConstants.DOWNLOAD_SIZES[which]);
                    request.setGroupInfo(mSelected.getFlags(), mSelected.getKey(), mSelected.getMimeTypeValue());
                    request.setParentGroup(getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"), getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));
                    UploadServiceHelper.startItemUpload(request);

                    // After the transfer has been started, the album's cache entry (the group id
                    // put into the request) is marked invalid, so the reload below writes it again.
                    DataCache.getCacheStore().invalidateAlbum(request.getGroupId());

                    // Fetches the group's albums and then its items. The progress dialog is hidden
                    // in the callback when no item fetch follows.
                    getAlbums(request.getGroupId());

                    finishActionMode();

                } else {
                    MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_SD_NOT_MOUNTED), this, 0).show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                }
                break;

            case 21:
                // Row 0 deletes right away with communityAlbumAccess false. Any other row first
                // asks for confirmation with request code 24, and a confirmation deletes with
                // communityAlbumAccess true.
                if (which == 0) {
                    deleteAlbum(false);

                } else {
                    MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.CONFIRM_DELETE_ALBUM_ITEM), this, 24).show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                }
                break;
        }
    }

    @Override
    public void onItemClick(int requestCode, MediaObject target) {
        DialogFragment dialog;
        // A target of type 65543 opens the name dialog with request code 20, and the result then
        // creates a group. Any other target is a move destination.
        if (target.getFlags() == 65543) {
            dialog = RenameAlbumDialogFragment.newInstance(this, 20, false, null);

        } else {
            // A target of type 65545 is swapped for the root list before the capacity check.
            if (target.getFlags() == 65545) {
                target = DataCache.getRootList();
            }

            // canSelect(1) must allow one more entry; otherwise the over-count error is shown and
            // nothing moves.
            if (target.canSelect(1)) {
                moveToFolder(target);
                return;

            } else {
                dialog = MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ALBUM_COUNT_IN_FOLDER), this, 0);
            }
        }

        dialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
    }

    /**
     * Ends any action mode, refreshes and saves the parent list in DataCache when it can be
     * loaded, then reloads this list.
     */
    @Override
    public void onCompleted() {
        if (mActionMode != null) {
            finishActionMode();
        }

        MediaObject parent = DataCache.loadList(getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"), getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));
        if (parent != null) {
            parent.refresh();
            DataCache.saveList(parent);
        }

        update();
    }

    @Override
    public void onAddItemGroupEnd(RequestDispatcher rc, MediaObject mediaObject, String name, boolean isNetwork, int responseCode, String newAlbumId) {
        // hideProgressDialog runs first, so an error or toast is never left under the progress
        // dialog.
        hideProgressDialog();

        if (responseCode != 0) {
            // Code 301 also passes the entered name to the error dialog.
            if (responseCode == 301) {
                ErrorDialogs.showApiErrorDialog(this, responseCode, 0, isNetwork(), name);

            } else {
                ErrorDialogs.showApiErrorDialog(this, responseCode, 0, isNetwork());
            }

        } else {
            DialogFragment dialog;
            // A new group of type 65544: when FragmentHelper.hasMediaItems() is true, the saved
            // view index is reset to 0 and MyPhotoAlbumActivity opens on the all-items list with
            // the new album id as destination. Otherwise only this list is reloaded.
            if (mediaObject.getFlags() == 65544) {
                showToast(R.string.created);
                if (FragmentHelper.hasMediaItems()) {
                    BrowseState settings = DataCache.getLastViewInfo();
                    settings.setViewIndex(0);

                    DataCache.setLastViewInfo(settings);

                    Intent intent = new Intent(getActivity(), MyPhotoAlbumActivity.class);
                    intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", AlbumList.ViewType.Root.ordinal());
                    intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", "");
                    intent.putExtra("EXTRA_ITEM_GROUP_TYPE", AlbumList.ViewType.AllItems.ordinal());
                    intent.putExtra("EXTRA_ITEM_GROUP_ID", AlbumList.ItemKind.AllItemList.getValue());
                    intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_TYPE", AlbumList.ViewType.Album.ordinal());
                    intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_ID", newAlbumId);
                    startActivity(intent);

                } else {
                    update();
                }

            } else {
                // A 65543 group created with nothing selected: the list is reloaded and the album
                // picker opens with request code 35. Otherwise the selected item is moved into the
                // new group when it has room.
                if (mediaObject.getFlags() == 65543 && mSelected == null) {
                    showToast(R.string.created);
                    update();

                    dialog = SelectAlbumDialogFragment.newInstance(this, 35, "add_album_to_rack_from_add_to_folder_mode", mGroup.getKey());

                } else {
                    MediaObject destination = DataCache.getNamedItem(newAlbumId);
                    if (destination.canSelect(1)) {
                        moveToFolder(destination);
                        return;

                    } else {
                        dialog = MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ALBUM_COUNT_IN_FOLDER), this, 0);
                    }
                }

                // Shown without the TAG_KEEP_ACTION_MODE tag, unlike most dialogs here.
                dialog.show(getParentFragmentManager(), null);
            }
        }
    }

    @Override
    public void onGetItemGroupListEnd(RequestDispatcher rc, MediaObject mediaObject, int responseCode) {
        hideProgressDialog();

        // Collapsed on every result, success or error, so a pull-to-refresh always ends.
        mPullToRefreshView.collapseRefreshView();

        if (responseCode != 0) {
            // Codes 16 and 108 pass 2 as the second argument to the error dialog instead of 0.
            if (responseCode == 16 || responseCode == 108) {
                ErrorDialogs.showApiErrorDialog(this, responseCode, 2, isNetwork());

            } else {
                ErrorDialogs.showApiErrorDialog(this, responseCode, 0, isNetwork());
            }

        } else {
            // The options menu depends on whether the list has items (getItemCount), so it is rebuilt
            // after every successful load.
            getActivity().supportInvalidateOptionsMenu();

            // The presenter switches to the object returned by the request, then redraws.
            mListViewController.setPhoto(mediaObject);
            mListViewController.refresh();

            // Re-evaluates the empty-state layout against mGroup.
            showContent();
        }
    }

    @Override
    public void onRenameAlbum(RenameAlbumDialogFragment dialog, int requestCode, int select, String name, String newName, Bundle extraInfo) {
        // Request code 20 comes from creation and 14 from the rename action. A select value of
        // 65544 creates an album, and any other value creates a folder.
        if (requestCode == 20) {
            if (65544 == select) {
                addAlbum(newName);
            } else {
                addFolder(newName);
            }

        } else if (requestCode == 14) {
            rename(newName);
        }
    }

    @Override
    public void onRenameItemGroupEnd(RequestDispatcher rc, MediaObject mediaObject, String name, int responseCode) {
        hideProgressDialog();

        if (responseCode != 0) {
            ErrorDialogs.showApiErrorDialog(this, responseCode, 0, isNetwork());

        } else {
            showToast(R.string.renamed);

            // mGroup.refresh() runs before update() so that the reload uses the refreshed group.
            mGroup.refresh();

            update();
            finishActionMode();
        }
    }

    @Override
    public void onDeleteItemGroupEnd(RequestDispatcher rc, MediaObject mediaObject, boolean deleteAlbum, boolean communityAlbumAccess, int responseCode) {
        hideProgressDialog();

        if (responseCode != 0) {
            ErrorDialogs.showApiErrorDialog(this, responseCode, 0, isNetwork());

        } else {
            showToast(R.string.deleted);

            update();
            finishActionMode();
        }
    }

    @Override
    public void onGetShareAlbumInfoEnd(RequestDispatcher rc, MediaObject mediaObject, boolean showInfo, String code) {
        hideProgressDialog();

        // Only the status code "NSSCS00001" counts as success. Any other code is shown by name.
        if (code.equals("NSSCS00001")) {
            if (showInfo) {
                mPullToRefreshView.collapseRefreshView();

                // The info dialog is shown with the keep tag. Its onDismiss ends the action mode.
                ShareInfoDialogFragment.newInstance(this, 0, mSelected.getFlags(), mSelected.getKey(), null).show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");

            } else {
                Intent intent = new Intent(getActivity(), ShareActivity.class);
                intent.putExtra("EXTRA_ITEM_GROUP_ID", mSelected.getKey());
                // "true" is passed only for position 0 in a group of type 65536. For example,
                // position 0 in group 65547 passes "false".
                intent.putExtra("EXTRA_POSTED_PHOTOS_ALBUM", mSelectedPosition == POSTED_SHARED_ALBUM_POSITION && mGroup.getFlags() == 65536 ? "true" : "false");
                startActivity(intent);
            }

        } else {
            ErrorDialogs.showApiErrorDialogByName(this, code, 0, isNetwork());
        }
    }

    @Override
    public void onDialogResult(MessageDialogFragment dialog, int requestCode, int result, Bundle extraInfo) {
        // Only a result of 0 proceeds; every other result leaves the state as it is.
        if (result != 0) {
            return;
        }

        // Request codes: 23 deletes a folder together with its albums, 24 is a confirmed album
        // delete, 25 deletes a shared album, 26 unshares, and 2 logs out.
        switch (requestCode) {
            case 23:
                deleteFolder(true, true);
                break;

            case 24:
                deleteAlbum(true);
                break;

            case 25:
                deleteShareAlbum();
                break;

            case 26:
                unShare();
                break;

            case 2:
                FragmentUtil.logout(getActivity());
                break;
        }
    }

    @Override
    public void onDismiss(ShareInfoDialogFragment dialog, int requestCode, Bundle extraInfo) {
        finishActionMode();
    }

    @Override
    public void onMoveAlbumEnd(RequestDispatcher rc, MediaObject fromGroup, MediaObject toGroup, MediaObject source, int responseCode) {
        // The progress dialog is dismissed by its tag rather than through hideProgressDialog.
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");

        // For a 65547 group the parent list is refreshed and saved even when the move failed.
        if (mGroup.getFlags() == 65547) {
            MediaObject parent = DataCache.loadList(getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"), getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));
            if (parent != null) {
                parent.refresh();
                DataCache.saveList(parent);
            }
        }

        if (responseCode != 0) {
            ErrorDialogs.showApiErrorDialog(this, responseCode, 0, isNetwork());

        } else {
            // Moving to a group of type 65536 shows "removed" and any other destination shows
            // "added".
            showToast(toGroup.getFlags() != 65536 ? R.string.added : R.string.removed_ftom_album_rack);
        }

        // Reload and end of action mode happen on both success and failure.
        update();
        finishActionMode();
    }

    @Override
    public void onUnShareAlbumEnd(RequestDispatcher rc, MediaObject fromGroup, String code) {
        hideProgressDialog();

        if (code.equals("NSSCS00001")) {
            showToast(R.string.unshared);

            update();

            // The cached album entry under the unshared group's key is removed after a successful
            // unshare.
            DataCache.getCacheStore().deleteAlbum(fromGroup.getKey());

            finishActionMode();

        } else {
            ErrorDialogs.showApiErrorDialogByName(this, code, 0, isNetwork());
        }
    }

    /**
     * Callback for the selection action mode. mStartingUserSortActionMode marks a switch to user
     * sort, so that onDestroyActionMode keeps mSelected and mSelectedPosition for
     * UserSortActionModeCallback.
     */
    private class NormalActionModeCallback implements ActionMode.Callback {
        private boolean mStartingUserSortActionMode;

        @SuppressLint("InflateParams")
        @Override
        //ActionMode.Callback.onCreateActionMode()
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(getActionModeMenuResourceId(mGroup), menu);

            // The custom view is a drop-down that also shows the title. Picking the entry with id
            // 1 finishes the mode.
            DropDownListView spinner = (DropDownListView) getActivity().getLayoutInflater().inflate(R.layout.grid_action_mode, null);
            spinner.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setActionModeTitle(spinner);
            spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    if (id == 1) {
                        mActionMode.finish();
                    }
                }
            });
            mode.setCustomView(spinner);

            // This tag is how the list click handler and state restoring recognise the normal
            // mode.
            ActionModeInfo info = new ActionModeInfo();
            info.setTag("TAG_ACITON_MODE_NORMAL");
            mode.setTag(info);

            changeActionBarColor(false);

            // Pull-to-refresh stays off while the mode is open and is turned on again in
            // onDestroyActionMode.
            mPullToRefreshView.setRefreshEnabled(false);

            return true;
        }

        @Override
        //ActionMode.Callback.onPrepareActionMode()
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is not rebuilt here. Item visibility is set by setupActionModeButton
            // whenever the selection changes.
            return false;
        }

        @Override
        //ActionMode.Callback.onActionItemClicked()
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            DialogFragment dialog;

            switch (item.getItemId()) {
                case R.id.action_download:
                    // When permission is missing the tap only triggers the request and returns.
                    // The user has to tap again once permission is granted.
                    checkPermissionWriteExternalStorage();
                    if (!isPermissionStorageGranted) {
                        return true;
                    }

                    // A dialog tagged TAG_KEEP_ACTION_MODE that is already showing blocks this
                    // tap, so a second dialog cannot stack on top of it.
                    if (getParentFragmentManager().findFragmentByTag("TAG_KEEP_ACTION_MODE") != null) {
                        return true;
                    }

                    // More than 1000 items shows an error. With free capacity the size list opens
                    // with request code 18; otherwise the reserve-count error is shown.
                    if (mSelected.getWidthValue() > 1000) {
                        dialog = MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_TO_UPLOAD_DOWNLOAD), MyPhotoAlbumTabFragment.this, 0);

                    } else if (UploadServiceHelper.hasCapacity()) {
                        dialog = ListDialogFragment.newInstance(new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.DOWNLOAD_SIZE1), MyPhotoAlbumTabFragment.this, 18);

                    } else {
                        dialog = MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_RESERVE_COUNT), MyPhotoAlbumTabFragment.this, 0);
                    }

                    dialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                    break;

                case R.id.action_share_info:
                    // Both share actions fetch share info first; onGetShareAlbumInfoEnd then picks
                    // the dialog or ShareActivity according to showInfo.
                    getShareAlbumInfo(true);
                    break;

                case R.id.action_share:
                    getShareAlbumInfo(false);
                    break;

                case R.id.action_unshare:
                    dialog = MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.CONFIRM_UNSHARE), MyPhotoAlbumTabFragment.this, 26);
                    dialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                    break;

                case R.id.action_user_sort:
                    // The flag must be set before finish(), so that onDestroyActionMode keeps the
                    // selection that the sort mode drags from.
                    mStartingUserSortActionMode = true;
                    mActionMode.finish();
                    mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new UserSortActionModeCallback());
                    break;

                case R.id.action_add_to_folder:
                    SelectAlbumDialogFragment.newInstance(MyPhotoAlbumTabFragment.this, 35, "add_album_to_rack_from_add_to_folder_mode", mSelected.getKey()).show(getParentFragmentManager(), null);
                    break;

                case R.id.action_move_to_folder:
                    // In a group of type 65536 the "move_to_rack_mode" picker opens without a key.
                    // Elsewhere "move_to_other_rack_mode" opens with the current group's key.
                    SelectAlbumDialogFragment.newInstance(MyPhotoAlbumTabFragment.this, 0, mGroup.getFlags() != 65536 ? "move_to_other_rack_mode" : "move_to_rack_mode", mGroup.getFlags() != 65536 ? mGroup.getKey() : null).show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                    break;

                case R.id.action_rename_album:
                case R.id.action_rename_album_rack:
                    // Request code 14 routes the new name to rename(). The boolean is whether the
                    // selection is of type 65548, and its getMimeTypeValue() is passed along.
                    dialog = RenameAlbumDialogFragment.newInstance(MyPhotoAlbumTabFragment.this, 14, mSelected.getFlags() == 65548, mSelected.getMimeTypeValue());
                    dialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                    break;

                case R.id.action_set_album_cover:
                    // Opens the selected group with destination type 65548 and id
                    // "SETTING_ALBUM_COVER", after dropping its cached album entry if one exists.
                    Intent intent = new Intent(getActivity(), MyPhotoAlbumActivity.class);
                    intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", mGroup.getFlags());
                    intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", mGroup.getKey());
                    intent.putExtra("EXTRA_ITEM_GROUP_TYPE", mSelected.getFlags());
                    intent.putExtra("EXTRA_ITEM_GROUP_ID", mSelected.getKey());
                    intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_TYPE", 65548);
                    intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_ID", "SETTING_ALBUM_COVER");
                    Album album = DataCache.getCacheStore().getAlbum(mSelected.getKey());
                    if (album != null) {
                        DataCache.getCacheStore().deleteAlbum(album.getAlbumId());
                    }

                    startActivity(intent);
                    break;

                default:
                    break;
            }

            return true;    //NOTE: ハンドリングする場合はtrue
        }

        @Override
        //ActionMode.Callback.onDestroyActionMode()
        public void onDestroyActionMode(ActionMode mode) {
            //NOTE: 「ユーザーによる順番の並び替え(UserSortActionModeCallback)」に切り替わる場合は除く。
            if (!mStartingUserSortActionMode) {
                // Skipped when switching to sort mode. Otherwise selection, upload info and mode
                // are cleared and refresh is re-enabled.
                mSelected = null;
                mSelectedPosition = -1;
                mListViewController.notifyChanged();

                mUploadInfo = null;
                mActionMode = null;

                mPullToRefreshView.setRefreshEnabled(true);

                changeActionBarColor(false);
            }
        }
    }

    /**
     * Callback for the drag-to-reorder mode. It starts dragging at mSelectedPosition, which the
     * normal mode left untouched when it handed over.
     */
    private class UserSortActionModeCallback implements ActionMode.Callback {

        @Override
        //ActionMode.Callback.onCreateActionMode()
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(R.string.sort);

            ActionModeInfo info = new ActionModeInfo();
            info.setTag("TAG_ACTION_MODE_USER_SORT");
            mode.setTag(info);

            // Relies on mSelectedPosition still holding the selection from the normal mode.
            mListViewController.startDragAt(mSelectedPosition);
            mListViewController.refresh();
            mPullToRefreshView.setRefreshEnabled(false);

            changeActionBarColor(false);

            return true;
        }

        @Override
        //ActionMode.Callback.onPrepareActionMode()
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        //ActionMode.Callback.onActionItemClicked()
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        //ActionMode.Callback.onDestroyActionMode()
        public void onDestroyActionMode(ActionMode mode) {
            MediaObject previous = mSelected;
            // Neighbors are read before the selection is cleared. A null result, or a canceled
            // mode, redraws the list.
            MediaObject[] neighbors = mListViewController.getNeighbors();
            mPullToRefreshView.setRefreshEnabled(true);

            mSelected = null;
            mSelectedPosition = -1;
            mActionMode = null;

            // When the mode is neither canceled nor missing neighbors, the list is not redrawn
            // here.
            if (((ActionModeInfo) mode.getTag()).isCanceled() || neighbors == null) {
                mListViewController.refresh();
            }
        }
    }

    private void changeActionBarColor(boolean isSelectedState) {
        ActionModeStyler.applySelectionTint(getActivity(), isSelectedState);
    }

    /**
     * Does nothing without an action mode. The download icon is always tinted first, then
     * visibility is set by group type. The hasSelection && ... order keeps a null mSelected from
     * being dereferenced.
     */
    private void setupActionModeButton(boolean hasSelection) {
        if (mActionMode == null) {
            return;
        }

        int color = getResources().getColor(R.color.actionbar_icon_tint_selected);
        MenuItem download = mActionMode.getMenu().findItem(R.id.action_download);
        download.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // In a 65561 group, download and share info follow the selection. Unshare is hidden unless
        // the selection is shared and not at position 0.
        if (MediaObject.isServiceFlag(mGroup.getFlags()) && mGroup.getFlags() == 65561) {
            download.setVisible(hasSelection && mSelected.canDownload());

            mActionMode.getMenu().findItem(R.id.action_share_info).setVisible(hasSelection && mSelected.getWidthValue() > 0);
            mActionMode.getMenu().findItem(R.id.action_unshare).setVisible(false);

            if (mSelected != null && mSelectedPosition != POSTED_SHARED_ALBUM_POSITION) {
                mActionMode.getMenu().findItem(R.id.action_unshare).setVisible(hasSelection && mSelected.isShared());
            }

        } else if (MediaObject.isServiceFlag(mGroup.getFlags())) {
            mActionMode.getMenu().findItem(R.id.action_share).setVisible(hasSelection && mSelected.canCopy());
            download.setVisible(hasSelection && mSelected.canDownload());

            mActionMode.getMenu().findItem(R.id.action_add_to_folder).setVisible(hasSelection && mSelected.getFlags() == 65547);
            // Sort, move and delete are hidden for position 0 only in a 65536 group. For example,
            // position 0 in group 65547 still shows them.
            mActionMode.getMenu().findItem(R.id.action_user_sort).setVisible(hasSelection && (mSelectedPosition != POSTED_SHARED_ALBUM_POSITION || mGroup.getFlags() != 65536));
            mActionMode.getMenu().findItem(R.id.action_rename_album).setVisible(hasSelection && mSelected.getFlags() == 65548);
            mActionMode.getMenu().findItem(R.id.action_rename_album_rack).setVisible(hasSelection && mSelected.getFlags() == 65547);
            mActionMode.getMenu().findItem(R.id.action_move_to_folder).setVisible(hasSelection && mSelected.canMove() && (mSelectedPosition != POSTED_SHARED_ALBUM_POSITION || mGroup.getFlags() != 65536));
            mActionMode.getMenu().findItem(R.id.action_set_album_cover).setVisible(hasSelection && mSelected.getWidthValue() > 0);
            mActionMode.getMenu().findItem(R.id.action_delete).setVisible(hasSelection && (mSelectedPosition != POSTED_SHARED_ALBUM_POSITION || mGroup.getFlags() != 65536));
        }

        // Tints the action bar according to whether anything is selected.
        changeActionBarColor(hasSelection);
    }

    private void rename(String name) {
        progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");

        // The result arrives in onRenameItemGroupEnd.
        RequestDispatcher.getInstance().renameItemGroup(mSelected, name, this);
    }

    private void showToast(int toast) {
        Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT).show();
    }

    private int getActionBarMenuResourceId(MediaObject photo) {
        // A missing presenter counts as an empty list.
        boolean hasPhotos = (mListViewController != null && mListViewController.getItemCount() > 0);

        // Empty lists get no menu, except in service groups other than 65561 and 65547, which get
        // the empty-list menu.
        if (MediaObject.isServiceFlag(photo.getFlags()) && photo.getFlags() == 65561) {
            return hasPhotos ? R.menu.my_photo_share_album_list : 0;

        } else if (MediaObject.isServiceFlag(photo.getFlags()) && photo.getFlags() == 65547) {
            return hasPhotos ? R.menu.my_photo_album_list_in_box : 0;

        } else if (MediaObject.isServiceFlag(photo.getFlags())) {
            return hasPhotos ? R.menu.my_photo_album_list : R.menu.my_photo_album_list_empty;

        } else {
            return hasPhotos ? R.menu.gallery_album_list : 0;
        }
    }

    private int getActionModeMenuResourceId(MediaObject photo) {
        // Chooses the action mode menu by group type. Service groups of type 65561 get the share
        // menu.
        if (MediaObject.isServiceFlag(photo.getFlags()) && photo.getFlags() == 65561) {
            return R.menu.my_photo_share_album_list_cab;

        } else if (MediaObject.isServiceFlag(photo.getFlags())) {
            return R.menu.my_photo_album_list_cab;

        } else {
            return R.menu.gallery_cab;
        }
    }

    private void addAlbum(String itemGroupName) {
        progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");

        // The new album's parent is DataCache.getAddAlbumList(). The result arrives in
        // onAddItemGroupEnd.
        RequestDispatcher.getInstance().addItemGroup(DataCache.getAddAlbumList(), itemGroupName, false, this);
    }

    private void addFolder(String itemGroupName) {
        progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");
        //NOTE: commit the pending progress dialog transaction before the request starts
        getParentFragmentManager().executePendingTransactions();

        // The new folder's parent is DataCache.getAddFolderList().
        RequestDispatcher.getInstance().addItemGroup(DataCache.getAddFolderList(), itemGroupName, false, this);
    }

    private void deleteAlbum(boolean communityAlbumAccess) {
        progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");

        // Deletes the selection with deleteAlbum false; the result arrives in
        // onDeleteItemGroupEnd.
        RequestDispatcher.getInstance().deleteItemGroup(mSelected, false, communityAlbumAccess, this);
    }

    private void deleteFolder(boolean deleteAlbum, boolean communityAlbumAccess) {
        progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");

        RequestDispatcher.getInstance().deleteItemGroup(mSelected, deleteAlbum, communityAlbumAccess, this);
    }

    private void deleteShareAlbum() {
        progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");

        // A shared album is deleted with both flags false.
        RequestDispatcher.getInstance().deleteItemGroup(mSelected, false, false, this);
    }

    private void moveToFolder(MediaObject toFolder) {
        //NOTE: the progress dialog is shown on the calling thread, then pending transactions are committed
        new Runnable() {
            @Override
            public void run() {
                progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");
            }
        }.run();
        getParentFragmentManager().executePendingTransactions();

        // Moves the selection from mGroup to toFolder. onMoveAlbumEnd dismisses the progress
        // dialog by its tag.
        RequestDispatcher.getInstance().moveAlbum(mGroup, toFolder, mSelected, this);
    }

    private void getShareAlbumInfo(boolean showInfo) {
        progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");

        // showInfo is passed through so the callback knows which screen to open.
        RequestDispatcher.getInstance().getShareAlbumInfo(mSelected, showInfo, this);
    }

    private void unShare() {
        progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");

        RequestDispatcher.getInstance().unShareAlbum(mSelected, this);
    }

    private void getAlbums(String groupId) {
        // Loads the album list first because the item request needs the album's saved sort order.
        ApiTask apiTask = new AlbumsTask(groupId);
        apiTask.setCallback(
            (ApiResult.ResultCode result, String statusCode, NisAPIResponse response) -> {
                switch (result) {
                    case SUCCESS:
                        switch (statusCode) {
                            case "NSSCS00001":
                                ResGetAlbums resultResponse = (ResGetAlbums) response;
                                // A null or empty album list falls through to hiding the progress
                                // dialog without fetching items.
                                if (resultResponse.getGetAlbums().getAlbums() != null && resultResponse.getGetAlbums().getAlbums().size() != 0) {
                                    Album album = resultResponse.getGetAlbums().getAlbums().get(0);
                                    // Uses the first album's sort settings for the item fetch. The
                                    // return skips hiding the progress dialog here.
                                    getAlbumItems(groupId, SortBy.fromValue(album.getSortBy()), SortOrder.fromValue(album.getSortOrder()));
                                    return;
                                }
                                break;
                        }
                        break;

                    default:
                        // Any result other than SUCCESS shows an error dialog chosen by result
                        // type.
                        ErrorDialogs.showErrorDialogForType(getContext(), getFragmentManager(), result);
                        break;
                }
                ((MyPhotoAllFragment) getParentFragment()).hideProgressDialog();
            }
        );

        ApiTask.enqueue(apiTask);
    }

    private void getAlbumItems(String groupId, SortBy sortBy, SortOrder sortOrder) {
        // Queues the item fetch with the given sort settings. On success nothing more is done, and
        // only failures show an error dialog.
        ApiTask apiTask = new AlbumItemsTask(groupId, sortBy, sortOrder, ImageSize.getDefault(), 0, 2000, new AlbumList(AlbumList.ViewType.Album), false, false, true);
        apiTask.setCallback(
            (ApiResult.ResultCode result, String statusCode, NisAPIResponse response) -> {
                switch (result) {
                    case SUCCESS:
                        switch (statusCode) {
                            case "NSSCS00001":
                                //TODO: Resultを呼び出し側に渡して、後処理をするかしないか決める。
                                break;
                        }
                        break;

                    default:
                        ErrorDialogs.showErrorDialogForType(getContext(), getFragmentManager(), result);
                        break;
                }
            }
        );

        ApiTask.enqueue(apiTask);
    }

    void showContent() {
        // A 65547 group with getWidthValue() == 0 shows the empty-state layout instead of the
        // list.
        if (mGroup.getFlags() == 65547 && mGroup.getWidthValue() == 0) {
            mListView.setVisibility(View.GONE);
            noImageLayout.setVisibility(View.VISIBLE);
            update.setPaintFlags(update.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            noImage.setBackgroundResource(R.drawable.ic_no_album_in_album_rack);
            comment.setText(R.string.no_albums_here);

            // Applies the same offline and maintenance check as pull-to-refresh: -2 when
            // disconnected, -9 when under maintenance.
            update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!ConnectivityReceiver.isConnected() || (DataCache.getMaintenanceInfo().isUnderMaintenance())) {
                        int errorCode = ConnectivityReceiver.isConnected() ? -9 : -2;
                        ErrorDialogs.showApiErrorDialog(MyPhotoAlbumTabFragment.this, errorCode, 0, isNetwork());

                    } else {
                        update();
                    }
                }
            });
            execution.setText(R.string.add_album);
            execution.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the album picker with request code 35 for this group's key.
                    SelectAlbumDialogFragment.newInstance(MyPhotoAlbumTabFragment.this, 35, "add_album_to_rack_from_add_to_folder_mode", mGroup.getKey()).show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                }
            });

        } else {
            mListView.setVisibility(View.VISIBLE);
            noImageLayout.setVisibility(View.GONE);
        }
    }
}
