/*
 * Shows the albums of one list (the library list, a folder or the shared album list) as a
 * draggable list or, on tablets, a grid, and runs the album and folder commands from the action
 * bar and a selection action mode. Commands go out through the RequestDispatcher singleton after a
 * progress dialog tagged TAG_PROGRESS is shown, and the matching ...End callback hides it, shows a
 * toast or an error dialog and reloads through update(). Selection, the current list and the
 * active action mode live in the shared viewModel, which the list click handler and both action
 * mode callbacks read and write. Dialog fragments report back through integer request codes that
 * onDialogResult, both onItemClick methods and onRenameAlbum switch on, so a code passed to
 * newInstance must match a case there. User sorting swaps the normal action mode for a sort mode
 * and, when that ends, sends the dragged item's new neighbors to the view model, whose answer
 * returns through LiveData.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.MyPhotoAlbumActivity;
import com.velviro.gadget.mypt.activity.ShareActivity;
import com.velviro.gadget.mypt.databinding.FragmentUploadedPhotosAlbumListBinding;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.Album;
import com.velviro.gadget.mypt.dto.nis.AlbumRack;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialog;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.RenameAlbumDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.SelectAlbumDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ShareInfoDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.SlideshowControllFragment;
import com.velviro.gadget.mypt.view.DraggableGridView;
import com.velviro.gadget.mypt.view.DraggableListView;
import com.velviro.gadget.mypt.view.DropDownListView;
import com.velviro.gadget.mypt.view.ItemListView;
import com.velviro.gadget.mypt.view.PullToRefreshView;
import com.velviro.gadget.mypt.view.StoppableProgressBar;
import com.velviro.gadget.mypt.viewmodel.nis.UploadedPhotosAlbumTabViewModel;

import api.nis.RequestDispatcher;

import api.request.BaseListItem;

import app.broadcast.ConnectivityReceiver;

import app.gallery.AlbumGridPresenter;
import app.gallery.AlbumListPresenter;
import app.gallery.ThumbnailDraggableList;

import app.model.ApiConstants;
import app.model.ApiResult;
import app.model.ShareSettings;

import app.model2.BrowseState;
import app.model2.MediaObject;


import app.util2.ActionModeStyler;
import app.util2.CacheStore;
import app.util2.ErrorDialogs;
import app.util2.FragmentHelper;
import app.util2.ScreenUtil;
import app.util2.UploadServiceHelper;

import album.model.AlbumList;
import album.model.AlbumRackList;
import album.model.ListItem;

/**
 * アップロード済み画像リストの表示を行うFragment
 */
public class UploadedPhotosAlbumTabFragment extends AbstractUploadedPhotosAlbumTabFragment implements MessageDialogFragment.OnDialogResultListener,
        ListDialogFragment.OnItemClickListener, RenameAlbumDialogFragment.OnRenameAlbumListener, ShareInfoDialogFragment.OnShareInfoDialogListener,
        RequestDispatcher.RenameItemGroupListener, RequestDispatcher.DeleteItemGroupListener, RequestDispatcher.AddItemGroupListener,
        RequestDispatcher.MoveAlbumListener, RequestDispatcher.UnShareAlbumListener,
        RequestDispatcher.ShareAlbumInfoListener, SelectAlbumDialogFragment.OnRackItemClickListener, SelectAlbumDialogFragment.OnCompletedListener {

    /**
     * Row index that, in the library list only, marks the selected album as the posted-photos
     * shared album when ShareActivity is opened; setupActionModeButton uses the same row 0 of the
     * library list to hide sort, move and delete.
     */
    private static final int POSTED_SHARED_ALBUM_POSITION = 0;
    /**
     * Written by checkPermissionWriteExternalStorage and onRequestPermissionsResult and read by
     * the download action; a tap that has to ask for permission returns early, so the size dialog
     * opens only on a later tap once this is true.
     */
    private boolean isPermissionStorageGranted = false;

    /**
     * Album追加コマンド実行
     */
    private void addAlbum(String name) {
        // The progress dialog goes up before the request and onAddItemGroupEnd hides it; album
        // creation reaches this method from onRenameAlbum with request code 20 and item type
        // 65544.
        progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");
        RequestDispatcher.getInstance().addItemGroup(DataCache.getAddAlbumList(), name, false, this);
    }

    /**
     * Folder追加コマンド実行
     */
    private void addFolder(String name) {
        progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");
        // Runs the pending show at once so the progress fragment is attached before the request
        // starts; the answer lands in onAddItemGroupEnd, where a new folder leads either to the
        // album picker or to a move of the selected album.
        getParentFragmentManager().executePendingTransactions();
        RequestDispatcher.getInstance().addItemGroup(DataCache.getAddFolderList(), name, false, this);
    }

    /**
     * Deletes the selected album by type code 65548 and its key. deleteItems comes from the delete
     * dialogs: false for row 0 of the list dialog (code 21) or for an empty album (code 36), true
     * after the extra confirmation with code 24. The answer lands in onDeleteItemGroupEnd.
     */
    private void deleteAlbum(boolean deleteItems) {
        progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");
        RequestDispatcher.getInstance().deleteItemGroup(BaseListItem.createForType(
                65548, viewModel.getSelectedItem().getKey()),
                false, deleteItems, this);
    }

    /**
     * Folder削除コマンド実行
     */
    private void deleteFolder(boolean deleteItems, boolean deleteShareAlbum) {
        // Called only from onDialogResult code 23, with both flags false; the folder type code
        // 65547 is the one rename and download also use for folders.
        progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");
        RequestDispatcher.getInstance().deleteItemGroup(BaseListItem.createForType(
                65547, viewModel.getSelectedItem().getKey()),
                deleteItems, deleteShareAlbum, this);
    }

    /**
     * Share Album削除コマンド実行
     */
    private void deleteShareAlbum() {
        // Reached through request code 25 in onDialogResult; sends the selected key under the same
        // type code that unShare uses, with both flags false.
        progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");
        RequestDispatcher.getInstance().deleteItemGroup(BaseListItem.createForType(
                65562, viewModel.getSelectedItem().getKey()),
                false, false, this);
    }

    /**
     * アクションバーの色を変更する
     */
    private void changeActionBarColor(boolean isCab) {
        // isCab is true only while an item is selected (setupActionModeButton passes its enable
        // flag); both action mode callbacks pass false when a mode is created or destroyed.
        ActionModeStyler.applySelectionTint(getActivity(), isCab);
    }

    /**
     * ユーザーソート結果をサーバーへ反映する
     * @param selectedItems 移動先の前後の項目
     */
    private void changeLibraryOrder(ListItem selectedItem, ListItem[] selectedItems) {
        // The neighbors come from listViewController.getNeighbors() when the sort mode ends. Index
        // 0 is the item now before the dragged one and index 1 the item after it. Either may be
        // null and is then sent as a null key.
        progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");
        ListItem previousItem = selectedItems[0];
        String nextKey = null;
        String previousKey;
        if (previousItem != null) {
            previousKey = previousItem.getKey();
        } else {
            previousKey = null;
        }
        ListItem nextItem = selectedItems[1];
        if (nextItem != null) {
            nextKey = nextItem.getKey();
        }

        // ライブラリリストの先頭への移動はリクエスト不要
        if (previousKey == null && viewModel.getCurrentList().getType() == AlbumList.ViewType.LibraryList) {
            // With no previous item in the library list, no request goes out and a locally built
            // success carrying NSSCS00001 goes to completeChangeLibraryOrder, so the sorted toast,
            // the reload and the state reset still happen.
            completeChangeLibraryOrder(new ApiResult(ApiResult.ResultCode.SUCCESS, "NSSCS00001"));
            return;
        }
        // Otherwise the view model sends the request. Its answer comes back as a
        // ChangeLibraryOrderResult on the LiveData observed in onCreate, which calls
        // completeChangeLibraryOrder, and the progress dialog shown above stays up until then.
        viewModel.changeLibraryOrder(selectedItem.getKey(), previousKey, nextKey);
    }

    /**
     * 現在のリストとライブラリリストの内容から適切なアクションバーメニューのリソースidを取得する
     */
    private int getActionBarMenuResourceId(ListItem listItem) {
        // actionbar
        if (listItem.getType() == AlbumList.ViewType.Folder) {
            // A folder gets the in-box menu only when the controller holds items, otherwise the
            // empty-folder menu; succeedGetLibraryList invalidates the options menu after each
            // load, so this choice follows the current count.
            return (listViewController.getItemCount() > 0) ? R.menu.my_photo_album_list_in_box : R.menu.my_photo_album_list_empty;
        }

        return R.menu.my_photo_album_list;
    }

    /**
     * リストのタイプに応じたアクションモードメニューリソースidを取得する
     */
    private int getActionModeMenuResourceId(ListItem listItem) {

        // CAB
        if (listItem.getType() == AlbumList.ViewType.SharedAlbumList) {
            // The shared album list has its own contextual menu. setupActionModeButton uses the
            // MenuItem it finds without a null check, so each id one of its branches looks up has
            // to exist in the menu inflated for that list type.
            return R.menu.my_photo_share_album_list_cab;
        }

        return R.menu.my_photo_album_list_cab;
    }

    /**
     * 共有アルバムの共有情報を取得する
     * @param showSharedInfo true：共有情報を表示する／false：公開画面を起動する
     */
    private void getShareAlbumInfo(boolean showSharedInfo) {

        // 処理中ダイアログ表示
        progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");

        // The flag travels with the request and returns as isGetInfoRequested in
        // onGetShareAlbumInfoEnd: true opens the share info dialog (action_share_info) and false
        // opens ShareActivity (action_share).
        RequestDispatcher.getInstance().getShareAlbumInfo(BaseListItem.createForType(
                65548, viewModel.getSelectedItem().getKey()),
                showSharedInfo, this);

    }

    /**
     * Folderへの移動処理
     */
    private void moveToFolder(String folderKey) {
        // 処理中ダイアログ表示
        progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");

        // Album数オーバーチェック
        AlbumRack list = DataCache.getCacheStore().getAlbumRack(folderKey);
        // A null folderKey stands for the library list. getAlbumRack is still called with it, and
        // a null rack leaves container null, which makes the destination the library list below.
        AlbumRackList container = null;
        if (list != null) {
            container = new AlbumRackList(list);
        }

        // Capacity check: if the cached folder cannot take one more album, an error dialog with
        // request code 39 appears and no request is sent; accepting that dialog dismisses the
        // progress dialog shown above (onDialogResult case 39).
        if ((container != null) && !container.canAdd(1)) {
            DialogFragment dialog = MessageDialogFragment.newInstance(
                    new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ALBUM_COUNT_IN_FOLDER), this, 39);
            dialog.show(getParentFragmentManager(), null);
            return;
        }

        // BaseListItem取得
        BaseListItem sourceItem = (viewModel.getCurrentList().getType() == AlbumList.ViewType.LibraryList) ?
                BaseListItem.createForType(65536, "LibraryList") : BaseListItem.createForType(
                65547, viewModel.getCurrentList().getKey());
        // The source is the library list item (type 65536, key LibraryList) while browsing the
        // library, otherwise the current folder. The destination is the cached folder or, with no
        // rack, the library list. onMoveAlbumEnd checks the same 65536 flag to tell a removal from
        // a folder from an addition.
        BaseListItem destinationItem = (container != null) ? BaseListItem.createForType(65547, container.getKey())
                : BaseListItem.createForType(65536, "LibraryList");
        BaseListItem item = BaseListItem.createForType(65548, viewModel.getSelectedItem().getKey());

        // リクエスト送信
        RequestDispatcher.getInstance().moveAlbum(sourceItem, destinationItem, item, this);
    }

    /**
     * Packs the four values under fixed argument keys. onResume reads ARGUMENT_ITEM_GROUP_ID to
     * detect a stale cached folder, and the download request reads both parent keys, so a renamed
     * key has to change in those readers too.
     */
    public static UploadedPhotosAlbumTabFragment newInstance(int parentItemGroupType,
                                                             String parentItemGroupId,
                                                             int itemGroupType,
                                                             String itemGroupId) {
        final Bundle args = new Bundle(4);
        args.putInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", parentItemGroupType);
        args.putString("ARGUMENT_PARENT_ITEM_GROUP_ID", parentItemGroupId);
        args.putInt("ARGUMENT_ITEM_GROUP_TYPE", itemGroupType);
        args.putString("ARGUMENT_ITEM_GROUP_ID", itemGroupId);

        final UploadedPhotosAlbumTabFragment fragment = new UploadedPhotosAlbumTabFragment();
        // Passing the values through setArguments lets the framework restore them when it
        // recreates the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 名称変更コマンド実行
     */
    private void rename(String name) {
        // onRenameItemGroupEnd hides the progress dialog and, on success, unloads the current list
        // before update().
        progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");
        // Folders are renamed with type code 65547 and everything else with 65548, the same split
        // the download request uses.
        int type = (viewModel.getSelectedItem().getType() == AlbumList.ViewType.Folder) ? 65547 : 65548;
        RequestDispatcher.getInstance().renameItemGroup(BaseListItem.createForType(
                type, viewModel.getSelectedItem().getKey()), name, this);
    }

    /**
     * Action Mode Buttonのセットアップをする
     * @param enable true：selected
     */
    private void setupActionModeButton(boolean enable) {
        // Does nothing outside an action mode. Otherwise enable, which callers pass as "an item is
        // selected", is part of each visibility condition, so no menu item shows while nothing is
        // selected.
        if(viewModel.getActionMode() != null) {
            // ダウンロードアイコンの色を設定する
            int highlightColor = getResources().getColor(R.color.actionbar_icon_tint_selected);
            MenuItem downloadItem = viewModel.getActionMode().getMenu().findItem(R.id.action_download);
            // The download icon gets the tint on every call, whichever branch runs below.
            downloadItem.getIcon().setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

            if(viewModel.getCurrentList().getType() == AlbumList.ViewType.SharedAlbumList) {
                // In the shared album list only download, share info and unshare are managed;
                // share info needs at least one item (getCount() > 0).
                downloadItem.setVisible(enable && viewModel.getSelectedItem().isNonEmptyAlbum());

                viewModel.getActionMode().getMenu().findItem(R.id.action_share_info).setVisible(
                        enable && viewModel.getSelectedItem().getCount() > 0);
                // 通常共有アルバムの場合のみUnShareメニュー表示
                viewModel.getActionMode().getMenu().findItem(R.id.action_unshare).setVisible(false);
                // Unshare stays hidden for a posted-photos shared album (ShareState.PostedShared)
                // and otherwise follows the selection; the cast treats shared album list entries
                // as AlbumList objects.
                if ((viewModel.getSelectedItem() != null)
                        && !((AlbumList) viewModel.getSelectedItem()).getShareState().equals(AlbumList.ShareState.PostedShared)) {
                    viewModel.getActionMode().getMenu().findItem(R.id.action_unshare).setVisible(enable);
                }

            } else {
                // Sharing needs an album with items (hasAlbumItems), and the share icon gets the
                // same tint as download.
                viewModel.getActionMode().getMenu().findItem(R.id.action_share).setVisible(enable && viewModel.getSelectedItem().hasAlbumItems());
                viewModel.getActionMode().getMenu().findItem(R.id.action_share).getIcon().setColorFilter(
                        highlightColor, PorterDuff.Mode.SRC_IN);
                downloadItem.setVisible(enable && viewModel.getSelectedItem().isNonEmptyAlbum());
                // Add to folder appears only for a selected folder, rename album only for albums
                // and rename rack only for folders, so an album or a folder shows one rename
                // entry.
                viewModel.getActionMode().getMenu().findItem(R.id.action_add_to_folder).setVisible(
                        enable && viewModel.getSelectedItem().getType() == AlbumList.ViewType.Folder);
                // Sort, move and delete are hidden only for row 0 of the library list: selecting
                // position 0 in the library list hides them, while position 0 inside a folder
                // keeps them. Move is also hidden when the selection is a folder.
                viewModel.getActionMode().getMenu().findItem(R.id.action_user_sort).setVisible(
                        enable && ((viewModel.getSelectedPosition() != 0)
                                || (viewModel.getCurrentList().getType() != AlbumList.ViewType.LibraryList)));
                viewModel.getActionMode().getMenu().findItem(R.id.action_rename_album).setVisible(
                        enable && (viewModel.getSelectedItem().getType() == AlbumList.ViewType.Album));
                viewModel.getActionMode().getMenu().findItem(R.id.action_rename_album_rack).setVisible(
                        enable && enable && (viewModel.getSelectedItem().getType() == AlbumList.ViewType.Folder));
                viewModel.getActionMode().getMenu().findItem(R.id.action_move_to_folder).setVisible(
                        enable && ((viewModel.getSelectedPosition() != 0) || (viewModel.getCurrentList().getType() != AlbumList.ViewType.LibraryList))
                                && (viewModel.getSelectedItem().getType() != AlbumList.ViewType.Folder));
                // Set cover and slideshow need a selection that is not a folder and holds at least
                // one item.
                viewModel.getActionMode().getMenu().findItem(R.id.action_set_album_cover).setVisible(
                        enable && (viewModel.getSelectedItem().getCount() > 0)
                                && (viewModel.getSelectedItem().getType() != AlbumList.ViewType.Folder));
                viewModel.getActionMode().getMenu().findItem(R.id.action_delete).setVisible(
                        enable && ((viewModel.getSelectedPosition() != 0) || (viewModel.getCurrentList().getType() != AlbumList.ViewType.LibraryList)));
                viewModel.getActionMode().getMenu().findItem(R.id.action_slideshow).setVisible(
                        enable && (viewModel.getSelectedItem().getCount() > 0)
                                && (viewModel.getSelectedItem().getType() != AlbumList.ViewType.Folder));
                // Add picture needs an album and FragmentHelper.hasMediaItems(), the same check
                // onAddItemGroupEnd makes before opening the picker for a new album.
                viewModel.getActionMode().getMenu().findItem(R.id.action_add_picture).setVisible(
                        enable && (viewModel.getSelectedItem().getType() == AlbumList.ViewType.Album) && FragmentHelper.hasMediaItems());
            }

            // The bar uses the selected tint only while an item is selected.
            changeActionBarColor(enable);
        }
    }

    /**
     * Add Albumコマンド実行
     */
    private void startAddItemScreen(String imageListId, boolean finishMode) {
        // 表示インデックスをリセット
        BrowseState browseState = DataCache.getLastViewInfo();
        // Resets the stored view index to 0 and writes the state back with setLastViewInfo, so the
        // next reader of the last view info starts from index 0.
        browseState.setViewIndex(0);
        DataCache.setLastViewInfo(browseState);

        // 画像選択画面起動
        Intent intent = new Intent(getActivity(), MyPhotoAlbumActivity.class);
        // The picker lists all items (AllItems under Root) and names album imageListId as its
        // destination; callers pass either the selected album key or, after creating an album, the
        // new group id from onAddItemGroupEnd.
        intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", AlbumList.ViewType.Root.ordinal());
        intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", "");
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", AlbumList.ViewType.AllItems.ordinal());
        intent.putExtra("EXTRA_ITEM_GROUP_ID", AlbumList.ItemKind.AllItemList.getValue());
        intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_TYPE", AlbumList.ViewType.Album.ordinal());
        intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_ID", imageListId);
        finishActionMode();
        startActivity(intent);
        // As MyPhotoGridFragment.startAddItemScreen: the library is reloaded on return (a new
        // album is in no cached row that the add could mark).
        DataCache.getCacheStore().invalidateAllAlbums();
    }

    /**
     * Slideshow開始
     */
    private void startSlideShow(int mode) {
        // スライドショー開始
        DialogFragment dialog = SlideshowControllFragment.newInstance(
                viewModel.getSelectedItem().getType().ordinal(), viewModel.getSelectedItem().getKey(),
                viewModel.getCurrentList().getType().ordinal(), viewModel.getCurrentList().getKey(), mode, 0);
        // mode is the row chosen in the slideshow list dialog (request code 30). The selected item
        // and the current list are passed as type ordinal plus key, and the last argument is 0.
        dialog.show(getParentFragmentManager(), SlideshowControllFragment.TAG);
    }

    /**
     * Reached only after the unshare confirmation (request code 26) is accepted; uses the same
     * type code as deleteShareAlbum and reports in onUnShareAlbumEnd.
     */
    private void unShare() {
        progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");

        RequestDispatcher.getInstance().unShareAlbum(BaseListItem.createForType(
                65562, viewModel.getSelectedItem().getKey()), this);
    }

    /**
     * ソート順変更
     */
    public void changeSortOrder() {
        // 処理中ダイアログ表示
        if (!isShowProgressDialog()) {
            // Skips showing the progress dialog when one is already up, so two never stack.
            progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");
        }

        // 再読み込み開始
        viewModel.reload(0, 0, true, true);
    }

    /**
     * Finishes a sort: handles the view model's ChangeLibraryOrderResult and the locally built
     * success from changeLibraryOrder the same way, dismissing the progress dialog first.
     */
    void completeChangeLibraryOrder(ApiResult result) {

        // ダイアログ消去
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");

        // A result code other than SUCCESS shows a typed error dialog and skips both the reload
        // and resetState.
        if (result.getResultCode() != ApiResult.ResultCode.SUCCESS) {
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");

            ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), result.getResultCode());

        } else {
            // A SUCCESS result still carries a server code: NSSCS00001 gives the sorted toast,
            // NSERO00702, NSERO00704 and NSERO00705 give an auto-dismissing album-not-found
            // message, and any other code gives a named API error. All three cases then reload and
            // reset.
            switch (result.getErrorCode()) {
                case "NSSCS00001":
                    showToast(R.string.sorted);
                    break;
                case "NSERO00702":
                case "NSERO00704":
                case "NSERO00705":
                    AutoDismissMessageDialogFragment.newInstance(new AutoDismissMessageDialogFragmentInfo(
                            AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_ALBUM_NOT_FOUND), this, 0).show(
                            getParentFragmentManager(), null);
                    break;
                default:
                    ErrorDialogs.showApiErrorDialogByName(this, result.getErrorCode(), 0, this.isNetwork);
                    break;
            }

            // リロード
            update();

            viewModel.resetState();
        }
    }

    /**
     * statusCode 0 is success. Flag 65544 is the album type onRenameAlbum sends when creating an
     * album: the new album opens in the picker when media items exist, otherwise the list reloads.
     * Flag 65543 with no selection is a folder made from the add menu and is followed by the album
     * picker for it. Any other success, such as a folder made from the move dialog while an album
     * is selected, moves that album to parentGroupId, where LibraryList means no folder.
     */
    @Override
    public void onAddItemGroupEnd(RequestDispatcher dispatcher, MediaObject result, String selectedId,
                                  boolean finishActionMode, int statusCode, String parentGroupId) {
        hideProgressDialog();

        if (statusCode == 0) {
            if (result.getFlags() == 65544) {
                showToast(R.string.created);

                if (FragmentHelper.hasMediaItems()) {
                    startAddItemScreen(parentGroupId, false);
                } else {
                    update();
                }
            } else if ((result.getFlags() == 65543) && (viewModel.getSelectedItem() == null)) {
                showToast(R.string.created);
                update();

                // 作成したFolderへ追加するAlbumを選択する
                DialogFragment dialog = SelectAlbumDialogFragment.newInstance(this, 35,
                        "add_album_to_rack_from_create_rack_mode", parentGroupId);
                dialog.show(getParentFragmentManager(), null);

            } else {
                moveToFolder("LibraryList".equals(parentGroupId) ? null : parentGroupId);
            }

        } else if (statusCode == 301) {
            // Status 301 passes the selected id to the error dialog; other failures use the plain
            // form.
            ErrorDialogs.showApiErrorDialog(this, statusCode, 0, this.isNetwork, selectedId);

        } else {
            ErrorDialogs.showApiErrorDialog(this, statusCode, 0, this.isNetwork);
        }
    }

    /**
     * Runs when SelectAlbumDialogFragment finishes; the current list is unloaded before update(),
     * the same order used after a rename and on resume.
     */
    @Override
    public void onCompleted() {
        finishActionMode();
        viewModel.getCurrentList().unload();
        update();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Observed with this fragment as owner. Null values and other result types are ignored, so
        // only a ChangeLibraryOrderResult reaches completeChangeLibraryOrder.
        viewModel.getResultLiveData().observe(this, new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult result) {
                if(result == null) {
                    return;
                }
                if(result instanceof UploadedPhotosAlbumTabViewModel.ChangeLibraryOrderResult) {
                    completeChangeLibraryOrder(result);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the visible tab touches the shared action bar menu: it clears what other pages
        // added and inflates its own menu chosen by list type.
        if (isCurrentPage()) {
            menu.clear();
            int menuId = getActionBarMenuResourceId(viewModel.getCurrentList());
            if (menuId != 0) {
                inflater.inflate(menuId, menu);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The binding gets the view model and this fragment as lifecycle owner, so bound LiveData
        // values update the layout.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_uploaded_photos_album_list, container, false);
        binding.setViewModel(viewModel);
        binding.setLifecycleOwner(this);

        listView = (ItemListView) binding.list;
        listView.setOnItemClickListener(new ItemListView.OnItemClickListener() {
            @Override
            public void onItemClick(ItemListView parent, View view, int position, long id) {
                // Rows are resolved through the controller by their view, and taps on views with
                // no item are ignored.
                ListItem item = listViewController.getItemForView(view);
                if (item == null) {
                        return;
                }

                // Outside an action mode a tap opens the album or folder screen with the current
                // list as parent; other item types do nothing.
                if(viewModel.getActionMode() == null) {
                    // インテント
                    Intent intent = null;
                    switch (item.getType()) {
                        case Album:
                        case SharedAlbum:
                            intent = new Intent(getActivity(), MyPhotoAlbumActivity.class);
                            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", viewModel.getCurrentList().getType().ordinal());
                            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", viewModel.getCurrentList().getKey());
                            intent.putExtra("EXTRA_ITEM_GROUP_TYPE", item.getType().ordinal());
                            intent.putExtra("EXTRA_ITEM_GROUP_ID", item.getKey());
                            // The album is marked valid only when the cache knows the key.
                            Album album = DataCache.getCacheStore().getAlbum(item.getKey());
                            if (album != null) {
                                DataCache.getCacheStore().validateAlbum(album.getAlbumId());
                            }
                            break;
                        case Folder:
                            intent = new Intent(getActivity(), MyPhotoAlbumActivity.class);
                            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", viewModel.getCurrentList().getType().ordinal());
                            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", viewModel.getCurrentList().getKey());
                            intent.putExtra("EXTRA_ITEM_GROUP_TYPE", item.getType().ordinal());
                            intent.putExtra("EXTRA_ITEM_GROUP_ID", item.getKey());
                            break;
                        default:
                            return;
                    }

                    // 画像リスト表示画面起動
                    startActivity(intent);
                    return;
                } else {
                    // Inside the normal action mode a tap toggles single selection: tapping the
                    // selected item again clears it (position -1), and tapping another item
                    // replaces it. The sort mode carries a different tag, so taps made while it is
                    // active change nothing here.
                    ActionModeInfo info = (ActionModeInfo) viewModel.getActionMode().getTag();
                    if ("TAG_ACITON_MODE_NORMAL".equals(info.getTag())) {
                        viewModel.setSelectedItem((viewModel.getSelectedItem() != null) && viewModel.getSelectedItem().equals(item) ? null : item);
                        viewModel.setSelectedPosition(viewModel.getSelectedItem() == null ? -1 : position);

                        // refresh redraws the selection marks through the selection listener, then
                        // menu visibility and the title follow the new selection.
                        listViewController.refresh();
                        setupActionModeButton(viewModel.getSelectedItem() != null);
                        setActionModeTitle((DropDownListView) viewModel.getActionMode().getCustomView());
                    }
                }
            }
        });

        StoppableProgressBar progressBar = binding.progress;
        pullToRefreshView = binding.pullToRefresh;
        pullToRefreshView.setRefreshView(binding.refresh);
        pullToRefreshView.setContentView(listView);
        pullToRefreshView.setListener(new PullToRefreshView.RefreshListener() {
            @Override
            public void onStartRefreshing(PullToRefreshView view) {
                // A pull made while the fragment is not resumed is ignored.
                if (!isResumed()) {
                    return;
                }
                progressBar.useOriginalInterpolator();
                // Without network the error uses status -2, and when connected but under
                // maintenance it uses -9; either way the refresh view collapses and nothing
                // reloads.
                if (!ConnectivityReceiver.isConnected() || DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    int statusCode = ConnectivityReceiver.isConnected() ? -9 : -2;
                    ErrorDialogs.showApiErrorDialog(UploadedPhotosAlbumTabFragment.this, statusCode, 0, isNetwork);
                    pullToRefreshView.collapseRefreshView();
                    return;
                }

                update();
            }

            @Override
            public void onStopRefreshing(PullToRefreshView view) {
                progressBar.useProgressInterpolator();
            }
        });

        // アダプタの設定
        if (ScreenUtil.isTablet()) {
            // On tablets an existing grid controller is kept and attached to the new view, so it
            // outlives view recreation; on phones a new list controller is created each time.
            if (listViewController != null) {
                ((AlbumGridPresenter) this.listViewController).attachView((DraggableGridView) this.listView);
            } else {
                listViewController = new AlbumGridPresenter((DraggableGridView) this.listView);
            }
        } else {
            listViewController = new ThumbnailDraggableList((DraggableListView) this.listView);
        }

        listViewController.setParentLibrary(viewModel.getCurrentList());
        // Selection is matched by key rather than by object identity, so a rebuilt ListItem with
        // the same key still shows as selected; with nothing selected no row is marked.
        listViewController.setSelectionListener(new AlbumListPresenter.AlbumSelectionListener() {
            @Override
            public boolean isSelected(AlbumListPresenter<?> v, int position, ListItem item) {
                if (item == null || viewModel.getSelectedItem() == null) {
                    return false;
                }

                return item.getKey().equals(viewModel.getSelectedItem().getKey());
            }
        });

        // Chooses between the list and the empty-folder layout before any load result arrives;
        // succeedGetLibraryList repeats this after each load.
        showContent();

        return binding.getRoot();
    }

    /**
     * Success toasts, reloads and ends the action mode; on failure the selection and the action
     * mode stay in place behind the error dialog.
     */
    @Override
    public void onDeleteItemGroupEnd(RequestDispatcher dispatcher, MediaObject result, boolean deleteItems, boolean deleteShareAlbum,
                                     int statusCode) {
        hideProgressDialog();

        if (statusCode == 0) {
            showToast(R.string.deleted);
            update();
            finishActionMode();

        } else {
            ErrorDialogs.showApiErrorDialog(this, statusCode, 0, this.isNetwork);
        }
    }

    /**
     * Only the positive answer (which == 0) acts. The codes map to the dialogs that set them: 23
     * folder delete, 24 album delete after the second confirmation, 25 shared album delete, 26
     * unshare, 36 empty album delete, 39 the folder-full message from moveToFolder, and 2 logs
     * out.
     */
    @Override
    public void onDialogResult(MessageDialogFragment dialog, int requestCode, int which, Bundle extra) {

        if(which != 0) {
            return;
        }

        switch (requestCode) {
            case 2:
                FragmentUtil.logout(getActivity());
                break;
            case 23:
                deleteFolder(false, false);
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
            case 36:
                deleteAlbum(false);
                break;
            case 39:
                FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
                break;
        }
    }

    /**
     * The share info dialog is shown with TAG_KEEP_ACTION_MODE, and its dismissal is what ends the
     * selection mode.
     */
    @Override
    public void onDismiss(ShareInfoDialogFragment dialog, int which, Bundle extra) {
        finishActionMode();
    }

    @Override
    public void onGetShareAlbumInfoEnd(RequestDispatcher dispatcher, MediaObject result, boolean isGetInfoRequested, String resultCode) {
        hideProgressDialog();

        // NSSCS00001 is success; any other code is shown as a named API error.
        if (resultCode.equals("NSSCS00001")) {
            if (isGetInfoRequested) {
                // 共有情報を表示する
                // 65548: the album list type the share info was loaded into (getShareAlbumInfo).
                ShareInfoDialogFragment dialog = ShareInfoDialogFragment.newInstance(this, 0,
                        65548, viewModel.getSelectedItem().getKey(), null);
                // A running pull-to-refresh is collapsed before the dialog appears.
                pullToRefreshView.collapseRefreshView();
                dialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
            } else {
                // シェア画面を起動する
                Intent intent = new Intent(getActivity(), ShareActivity.class);
                intent.putExtra("EXTRA_ITEM_GROUP_ID", viewModel.getSelectedItem().getKey());
                // Row 0 of the library list marks a posted-photos album; the extra is the string
                // "true" or "false", not a boolean.
                intent.putExtra("EXTRA_POSTED_PHOTOS_ALBUM", ((viewModel.getSelectedPosition() == POSTED_SHARED_ALBUM_POSITION)
                        && (viewModel.getCurrentList().getType() == AlbumList.ViewType.LibraryList)) ? "true" : "false");

                // The share settings come from the cached list loaded by the result key under the
                // album type code and are copied field by field into ShareSettings; the source is
                // copied only when the cached value is non-null.
                MediaObject mediaObject = DataCache.loadList(65548, result.getKey());
                ShareSettings shareInfo = new ShareSettings();
                shareInfo.setDisplayMode(mediaObject.getRotation());
                shareInfo.setMode(mediaObject.getDuration());
                shareInfo.setNote(mediaObject.getThumbnail());
                if (mediaObject.getThumbnailUrlValue() != null)
                    shareInfo.setSource(mediaObject.getThumbnailUrlValue());
                shareInfo.setSharedFlag(mediaObject.isUploaded());
                shareInfo.setHiddenFlag(mediaObject.isStarredValue());
                shareInfo.setVisibleFlag(mediaObject.isCached());
                shareInfo.setEnabledFlag(mediaObject.isPlayableValue());
                shareInfo.setAutoFlag(mediaObject.isDownloaded());
                shareInfo.setLevel(mediaObject.getAlbumId());
                shareInfo.setExtraText(mediaObject.getSourceId());
                intent.putExtra("EXTRA_SHARE_INFO", shareInfo);
                finishActionMode();
                startActivity(intent);
            }
        } else {
            ErrorDialogs.showApiErrorDialogByName(this, resultCode, 0, this.isNetwork);
        }
    }

    /**
     * Handles the folder picked in SelectAlbumDialogFragment. Flag 65543 is the create-folder
     * entry and opens the name dialog with code 20 in folder mode. Flag 65545 checks room in the
     * root list and moves with a null key, meaning the library list. Any other folder is checked
     * itself. When canSelect(1) is false, the folder-full message appears with code 0, which
     * onDialogResult ignores.
     */
    @Override
    public void onItemClick(int requestCode, MediaObject item) {
        DialogFragment dialog = null;
        if (item.getFlags() == 65543) {
            // Folder作成画面を表示
            dialog = RenameAlbumDialogFragment.newInstance(this, 20, false, null);
        } else {
            // Albumのmove追加
            // ROOTの場合はルートリストで判定
            MediaObject target = (item.getFlags() == 65545) ? DataCache.getRootList() : item;
            if (target.canSelect(1)) {
                moveToFolder((item.getFlags() != 65545) ? item.getKey() : null);
                return;
            } else {
                dialog = MessageDialogFragment.newInstance(
                        new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ALBUM_COUNT_IN_FOLDER), this, 0);
            }
        }

        // Reached only when a dialog was built, because the move path returns above.
        dialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
    }

    /**
     * Result of a ListDialogFragment, where which is the chosen row index.
     */
    @Override
    public void onItemClick(ListDialogFragment dialog, int requestCode, int which, Bundle extra) {

        DialogFragment newDialog = null;
        switch (requestCode) {
            case 21:
                // Delete album list (code 21): row 0 calls deleteAlbum(false), and any other row
                // asks for confirmation with code 24, which then calls deleteAlbum(true).
                boolean isDeleteContent = (which == 0);
                if (isDeleteContent) {
                    deleteAlbum(false);
                } else {
                    MessageDialogFragmentInfo messageDialogInfo = new MessageDialogFragmentInfo(
                            MessageDialogFragmentInfo.BaseInfo.CONFIRM_DELETE_ALBUM_ITEM);
                    newDialog = MessageDialogFragment.newInstance(messageDialogInfo, this, 24);
                }
                break;
            case 18:
                // ダウンロードサイズ選択
                if (CacheStore.isPublicStorageReady()) {
                    // Download size list (code 18) runs only when public storage is ready,
                    // otherwise the SD error appears. which indexes ApiConstants.DOWNLOAD_SIZES,
                    // so the list rows and that array must line up: row 1 picks DOWNLOAD_SIZES[1].
                    final UploadServiceHelper.ItemUploadRequest request = new UploadServiceHelper.ItemUploadRequest();
                    request.setItemCount(viewModel.getSelectedItem().getCount());
                    request.setImageType(ApiConstants.DOWNLOAD_SIZES[which]);
                    request.setGroupInfo(
                            (viewModel.getSelectedItem().getType() == AlbumList.ViewType.Folder) ? 65547 : 65548,
                            viewModel.getSelectedItem().getKey(),
                            viewModel.getSelectedItem().getDisplayName());
                    // The parent group comes from the fragment arguments set in newInstance, not
                    // from the current list.
                    request.setParentGroup(getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                            getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"));
                    UploadServiceHelper.startItemUpload(request);

                    finishActionMode();
                } else {
                    MessageDialogFragmentInfo messageDialogInfo = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_SD_NOT_MOUNTED);
                    newDialog = MessageDialogFragment.newInstance(messageDialogInfo, this, 0);
                }
                break;
            case 30:
                // Slideshow list (code 30): the chosen row index becomes the slideshow mode.
                startSlideShow(which);
                break;
            case 19:
                // Album/Folder作成ダイアログを表示（which == 0ならAlbum）
                newDialog = RenameAlbumDialogFragment.newInstance(this, 20, (which == 0), null);
                break;
        }

        // Follow-up dialogs use TAG_KEEP_ACTION_MODE, which the download action checks to avoid
        // opening a second dialog.
        if (newDialog != null) {
            newDialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
        }
    }

    @Override
    public void onMoveAlbumEnd(RequestDispatcher dispatcher, MediaObject sourceFolder, MediaObject destinationFolder, MediaObject item, int statusCode) {
        // The folder cache is dropped for every status code; the moved album's parent is stored
        // only on success.
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");

        // 現在のFolderのキャッシュを破棄する
        if (viewModel.getCurrentList().getType() == AlbumList.ViewType.Folder) {
            DataCache.getCacheStore().invalidateAlbumRack(viewModel.getCurrentList().getKey());
        }

        // 移動させた項目をデータキャッシュに保存
        if (statusCode == 0) {
            // A destination with flag 65536 is the library list and is stored as an empty parent
            // id; otherwise the folder key becomes the album's parent.
            DataCache.getCacheStore().updateAlbumParentId(item.getKey(),
                    (destinationFolder.getFlags() == 65536) ? "" : destinationFolder.getKey());
        }

        if (statusCode == 0) {
            // The same flag picks the toast: added to a folder, or removed from one.
            showToast((destinationFolder.getFlags() != 65536) ? R.string.added : R.string.removed_ftom_album_rack);
        } else {
            // エラー処理
            ErrorDialogs.showApiErrorDialog(this, statusCode, 0, this.isNetwork);
        }

        // リロード
        update();
        // The reload and the end of the action mode happen after a success and after a failure
        // alike.
        finishActionMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other tabs fall through to the default handling, so only the visible page reacts.
        if (!isCurrentPage()) {
            return super.onOptionsItemSelected(item);
        }
        Log.v("アップロード済み画像", "onOptionsItemSelected");

        if(item.getItemId() == R.id.action_select) {
            // The new mode is stored in the view model, where the click handler,
            // setupActionModeButton and the callbacks look it up.
            viewModel.setActionMode(((AppCompatActivity) getActivity()).startSupportActionMode(new NormalActionModeCallback()));
            return true;
        } else if (item.getItemId() == R.id.action_add) {
            // アルバム追加か、folder追加かの選択肢
            DialogFragment dialog = null;
            // In the library list the add menu offers album or folder (code 19); inside a folder
            // it opens the album picker for that folder (code 35).
            if (viewModel.getCurrentList().getType() == AlbumList.ViewType.LibraryList) {
                ListDialogFragmentInfo listDialogInfo = new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.ADD);

                dialog = ListDialogFragment.newInstance(listDialogInfo, this, 19);
            } else {
                dialog = SelectAlbumDialogFragment.newInstance(this, 35,
                        "add_album_to_rack_from_album_list_in_rack_mode", viewModel.getCurrentList().getKey());
            }
            dialog.show(getParentFragmentManager(), null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRenameAlbum(RenameAlbumDialogFragment dialog, int requestCode, int itemType, String srcName, String newName, Bundle extra) {
        // Code 20 creates something: item type 65544 means an album and anything else a folder.
        // Code 14 renames the selected item, and other codes are ignored.
        if (requestCode == 20) {
            if (65544 == itemType) {
                // Album作成
                addAlbum(newName);
            } else {
                // Folder作成
                addFolder(newName);
            }

        } else if (requestCode == 14) {
            // 名称変更
            rename(newName);
        }
    }

    @Override
    public void onRenameItemGroupEnd(RequestDispatcher dispatcher, MediaObject item, String newName,
                                     int resultCode) {
        hideProgressDialog();

        // resultCode 0 is success: the current list is unloaded before update() and the action
        // mode ends.
        if (resultCode == 0) {
            showToast(R.string.renamed);
            viewModel.getCurrentList().unload();
            update();
            finishActionMode();
        } else {
            ErrorDialogs.showApiErrorDialog(this, resultCode, 0, this.isNetwork);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1 matches requestStoragePermissions; the flag changes here only for that
        // code.
        int REQUEST_CODE = 1;
        if (REQUEST_CODE == requestCode) {
            // 許可
            if (grantResults.length == 1 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                isPermissionStorageGranted = true;
            } else {
                // 拒否
                isPermissionStorageGranted =  false;
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // リフレッシュ中の場合はリストを破棄する
        if (pullToRefreshView.isBusy()) {
            // A list caught in the middle of a refresh when the fragment resumes is unloaded.
            viewModel.getCurrentList().unload();
        }

        // back等で戻ってきたとき、このページのListが更新されている場合は更新する
        String listKey = (String) getArguments().getString("ARGUMENT_ITEM_GROUP_ID");
        // A cached rack for this page's own id whose getValidFlg() is 0 counts as stale, so the
        // list is unloaded and reloaded; an empty id or an uncached rack skips this.
        if (!TextUtils.isEmpty(listKey)) {
            AlbumRack listCache = DataCache.getCacheStore().getAlbumRack(listKey);
            if ((listCache != null) && (listCache.getValidFlg() == 0)) {
                viewModel.getCurrentList().unload();
                update();
            }
        }
    }

    @Override
    public void onUnShareAlbumEnd(RequestDispatcher dispatcher, MediaObject item, String resultCode) {
        hideProgressDialog();

        // NSSCS00001 toasts, reloads and ends the action mode; other codes show a named API error.
        if (resultCode.equals("NSSCS00001")) {
            showToast(R.string.unshared);
            update();
            finishActionMode();
        } else {
            ErrorDialogs.showApiErrorDialogByName(this, resultCode, 0, this.isNetwork);
        }
    }

    void showContent() {
        // Only an empty folder gets the placeholder; an empty library list or shared list still
        // shows the list view.
        if (viewModel.getCurrentList().getType() == AlbumList.ViewType.Folder && viewModel.getCurrentList().getCount() == 0) {
            listView.setVisibility(View.GONE);
            binding.noImageLayout.setVisibility(View.VISIBLE);

            // Underlines the update text so it reads as a link.
            binding.update.setPaintFlags(binding.update.getPaintFlags() |
                    Paint.UNDERLINE_TEXT_FLAG);
            binding.noImage.setBackgroundResource(R.drawable.ic_no_album_in_album_rack);
            binding.comment.setText(R.string.no_albums_here);
            binding.update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The retry makes the same connectivity and maintenance check as
                    // pull-to-refresh, with the same -2 or -9 status, and drops the cached rack of
                    // a folder before update().
                    if (ConnectivityReceiver.isConnected() && !DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                        if (viewModel.getCurrentList().getType().equals(AlbumList.ViewType.Folder)) {
                            DataCache.getCacheStore().invalidateAlbumRack(viewModel.getCurrentList().getKey());
                        }
                        update();

                    } else {
                        int statusCode = ConnectivityReceiver.isConnected() ? -9 : -2;
                        ErrorDialogs.showApiErrorDialog(UploadedPhotosAlbumTabFragment.this, statusCode, 0, isNetwork);
                    }

                }
            });

            binding.execution.setText(R.string.add_album);
            binding.execution.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Opens the album picker for this folder with request code 35, as the add menu
                    // does inside a folder.
                    DialogFragment dialog = SelectAlbumDialogFragment.newInstance(
                            UploadedPhotosAlbumTabFragment.this, 35,
                            "add_album_to_rack_from_album_list_in_rack_mode", viewModel.getCurrentList().getKey());
                    dialog.show(getParentFragmentManager(), null);
                }
            });

        } else {
            // リストを表示
            listView.setVisibility(View.VISIBLE);
            binding.noImageLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void succeedGetLibraryList(boolean sortOrderChanged) {

        // Rebuilds the options menu so the folder menu matches the new item count.
        getActivity().invalidateOptionsMenu();

        // Hands the current list to the controller again, then refreshes.
        listViewController.setParentLibrary(viewModel.getCurrentList());
        listViewController.refresh();

        if (sortOrderChanged) {
            showToast(R.string.sorted);
        }
        showContent();
    }

    /**
     * Callback of the selection action mode. Each action_select creates a new instance, so
     * mStartingUserSortActionMode starts false in each session.
     */
    private class NormalActionModeCallback implements ActionMode.Callback {

        /**
         * Set just before this mode finishes in order to hand over to the sort mode;
         * onDestroyActionMode then keeps the selection, the action mode reference and the disabled
         * refresh for UserSortActionModeCallback.
         */
        private boolean mStartingUserSortActionMode;

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                // Permission comes first: if it is not granted, this tap ends after the request or
                // the notice dialog is shown. A dialog already tagged TAG_KEEP_ACTION_MODE also
                // blocks opening another one.
                case R.id.action_download:
                    checkPermissionWriteExternalStorage();
                    if (!isPermissionStorageGranted) {
                        return true;
                    }

                    if (getParentFragmentManager().findFragmentByTag("TAG_KEEP_ACTION_MODE") != null) {
                        break;
                    }

                    // ダウンロード処理
                    DialogFragment dialog;
                    // More than 1000 items is refused: 1000 passes and 1001 shows the limit
                    // message. After that, hasCapacity decides between the size list (code 18) and
                    // the reservation-full message.
                    if (viewModel.getSelectedItem().getCount() > 1000) {
                        // Album内の画像が1,000枚を超えている場合は処理を行わない。
                        MessageDialogFragmentInfo messageDialogInfo = new MessageDialogFragmentInfo(
                                MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_TO_UPLOAD_DOWNLOAD);
                        dialog = MessageDialogFragment.newInstance(messageDialogInfo, UploadedPhotosAlbumTabFragment.this, 0);
                    } else if (UploadServiceHelper.hasCapacity()) {
                        ListDialogFragmentInfo listDialogInfo = new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.DOWNLOAD_SIZE1);
                        dialog = ListDialogFragment.newInstance(listDialogInfo, UploadedPhotosAlbumTabFragment.this, 18);
                    } else {
                        MessageDialogFragmentInfo messageDialogInfo = new MessageDialogFragmentInfo(
                                MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_RESERVE_COUNT);
                        dialog = MessageDialogFragment.newInstance(messageDialogInfo, UploadedPhotosAlbumTabFragment.this, 0);
                    }
                    dialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                    break;

                // Asks for confirmation first; onDialogResult code 26 then calls unShare.
                case R.id.action_unshare:
                    MessageDialogFragmentInfo messageDialogInfo = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.CONFIRM_UNSHARE);

                    DialogFragment newDialog = MessageDialogFragment.newInstance(messageDialogInfo, UploadedPhotosAlbumTabFragment.this,
                            26);
                    newDialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                    break;
                case R.id.action_share_info:
                    getShareAlbumInfo(true);
                    break;
                // Delete picks a dialog by item type: a folder gets confirmation code 23, an album
                // with items gets list code 21, an empty album gets confirmation code 36, and
                // other types do nothing.
                case R.id.action_delete:
                    DialogFragment dialogDeleteListItem;
                    if (viewModel.getSelectedItem().getType() == AlbumList.ViewType.Folder) {
                        MessageDialogFragmentInfo messageDialogInfo1 = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.DELETE_FOLDER);
                        dialogDeleteListItem = MessageDialogFragment.newInstance(
                                messageDialogInfo1, UploadedPhotosAlbumTabFragment.this, 23);
                    } else if (viewModel.getSelectedItem().getType() == AlbumList.ViewType.Album) {
                        if (viewModel.getSelectedItem().getCount() != 0) {
                            // 画像有りのアルバムを削除する場合
                            ListDialogFragmentInfo listDialogInfo = new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.DELETE_ALBUM);
                            dialogDeleteListItem = ListDialogFragment.newInstance(listDialogInfo, UploadedPhotosAlbumTabFragment.this, 21);
                        } else {
                            // 空のアルバムを削除する場合
                            MessageDialogFragmentInfo messageDialogInfo2 = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.DELETE_EMPTY_ALBUM);
                            dialogDeleteListItem = MessageDialogFragment.newInstance(messageDialogInfo2, UploadedPhotosAlbumTabFragment.this, 36);
                        }
                    } else {
                        break;
                    }
                    dialogDeleteListItem.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                    break;
                // Both rename entries share one dialog with code 14; the boolean tells it whether
                // the item is an album, and the current display name is passed along.
                case R.id.action_rename_album:
                case R.id.action_rename_album_rack:
                    DialogFragment dialogRenameItem = RenameAlbumDialogFragment.newInstance(UploadedPhotosAlbumTabFragment.this, 14,
                            viewModel.getSelectedItem().getType() == AlbumList.ViewType.Album, viewModel.getSelectedItem().getDisplayName());
                    dialogRenameItem.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                    break;
                case R.id.action_slideshow:
                    ListDialogFragmentInfo listDialogInfo = new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.SLIDESHOW);
                    DialogFragment dialogSelectCyclicPlayback = ListDialogFragment.newInstance(listDialogInfo, UploadedPhotosAlbumTabFragment.this, 30);
                    dialogSelectCyclicPlayback.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                    break;
                case R.id.action_add_picture:
                    startAddItemScreen(viewModel.getSelectedItem().getKey(), true);
                    break;
                // Opens the album screen with the destination id SETTING_ALBUM_COVER; the cached
                // album is marked valid here as on a normal open.
                case R.id.action_set_album_cover:
                    // 画像リスト表示画面起動
                    final Intent intent = new Intent(getActivity(), MyPhotoAlbumActivity.class);
                    intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", viewModel.getCurrentList().getType().ordinal());
                    intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", viewModel.getCurrentList().getKey());
                    // 対象アイテム
                    intent.putExtra("EXTRA_ITEM_GROUP_TYPE", viewModel.getSelectedItem().getType().ordinal());
                    intent.putExtra("EXTRA_ITEM_GROUP_ID", viewModel.getSelectedItem().getKey());
                    intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_TYPE", 65548);
                    intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_ID", "SETTING_ALBUM_COVER");
                    Album album = DataCache.getCacheStore().getAlbum(viewModel.getSelectedItem().getKey());
                    if (album != null) {
                        DataCache.getCacheStore().validateAlbum(album.getAlbumId());
                    }
                    finishActionMode();
                    startActivity(intent);
                    break;
                // Switches to the sort mode: the flag keeps onDestroyActionMode from clearing the
                // selection, which UserSortActionModeCallback needs to start dragging at the
                // selected position.
                case R.id.action_user_sort:
                    changeActionBarColor(false);

                    mStartingUserSortActionMode = true;
                    viewModel.getActionMode().finish();
                    viewModel.setActionMode(((AppCompatActivity) getActivity()).startSupportActionMode(new UserSortActionModeCallback()));
                    break;
                case R.id.action_share:
                    getShareAlbumInfo(false);
                    break;
                case R.id.action_add_to_folder:
                    DialogFragment selectAlbumRackDialog = SelectAlbumDialogFragment.newInstance(UploadedPhotosAlbumTabFragment.this,
                            35, "add_album_to_rack_from_add_to_folder_mode", viewModel.getSelectedItem().getKey());
                    selectAlbumRackDialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                    break;
                // Move uses request code 0. Inside a folder it passes move_to_other_rack_mode and
                // the current folder key, otherwise move_to_rack_mode and null; the pick comes
                // back through onItemClick(int, MediaObject).
                case R.id.action_move_to_folder:
                    DialogFragment selectRackDialog = SelectAlbumDialogFragment.newInstance(UploadedPhotosAlbumTabFragment.this,
                            0,
                            (viewModel.getCurrentList().getType() == AlbumList.ViewType.Folder) ? "move_to_other_rack_mode" : "move_to_rack_mode",
                                    viewModel.getCurrentList().getType() == AlbumList.ViewType.Folder ? viewModel.getCurrentList().getKey() : null);
                    selectRackDialog.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                    break;
            }

            // Each click is reported as consumed, whether or not its id was handled.
            return true;
        }

        @Override
        @SuppressLint("InflateParams")
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            // The menu is chosen by list type; the visibility of its items is set later by
            // setupActionModeButton when the selection changes.
            inflater.inflate(getActionModeMenuResourceId(viewModel.getCurrentList()), menu);

            // A drop-down view replaces the title, and its row with id 1 finishes the mode.
            DropDownListView view = (DropDownListView) getActivity().getLayoutInflater().inflate(R.layout.grid_action_mode, null);
            view.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT));
            setActionModeTitle(view);

            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    if (id == 1) {
                        viewModel.getActionMode().finish();
                    }
                }
            });
            mode.setCustomView(view);

            // The tag lets the list click handler tell the normal mode from the sort mode.
            ActionModeInfo info = new ActionModeInfo();
            info.setTag("TAG_ACITON_MODE_NORMAL");
            mode.setTag(info);

            // Pull-to-refresh stays off for the whole mode; it is turned back on in
            // onDestroyActionMode or, after a hand-over, when the sort mode ends.
            pullToRefreshView.setRefreshEnabled(false);
            changeActionBarColor(false);

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Skipped when handing over to the sort mode, so the selection and the pending state
            // carry into it.
            if (!mStartingUserSortActionMode) {
                changeActionBarColor(false);
                viewModel.setSelectedItem(null);
                viewModel.setSelectedPosition(-1);
                listViewController.notifyChanged();
                viewModel.setPendingAction(null);
                viewModel.setActionMode(null);
                pullToRefreshView.setRefreshEnabled(true);
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because nothing is prepared here; visibility is changed directly on
            // the menu items.
            return false;
        }
    }

    /**
     * Callback of the drag-to-sort mode entered from action_user_sort. It has no menu items, and
     * ending the mode either discards the drag or sends it.
     */
    private class UserSortActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(R.string.sort);

            ActionModeInfo info = new ActionModeInfo();
            info.setTag("TAG_ACTION_MODE_USER_SORT");
            mode.setTag(info);

            // Dragging starts at the position kept from the normal mode.
            listViewController.startDragAt(viewModel.getSelectedPosition());
            listViewController.refresh();

            pullToRefreshView.setRefreshEnabled(false);
            changeActionBarColor(false);

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The selection and the neighbors are read before the view model is cleared, because
            // changeLibraryOrder needs both.
            ListItem selectedItem = viewModel.getSelectedItem();
            ListItem[] selectedItems = listViewController.getNeighbors();
            pullToRefreshView.setRefreshEnabled(true);
            viewModel.setSelectedItem(null);
            viewModel.setSelectedPosition(-1);
            viewModel.setActionMode(null);

            ActionModeInfo info = (ActionModeInfo) mode.getTag();
            // A canceled mode or missing neighbors only redraws the list; otherwise the library
            // count is set to 0 and the new order is sent.
            if (info.isCanceled() || selectedItems == null) {
                listViewController.refresh();
            } else {
                setLibraryCount(0);
                changeLibraryOrder(selectedItem, selectedItems);
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    }

    /**
     * Checks the storage or media permissions for the download action and records the answer in
     * isPermissionStorageGranted. On Android 13 and later both media read permissions are needed
     * and either one missing counts; earlier versions need WRITE_EXTERNAL_STORAGE. When something
     * is missing, the request is made at once unless a rationale should be shown, in which case a
     * notice dialog comes first and requests when it is closed.
     */
    private void checkPermissionWriteExternalStorage() {
        boolean isPermission = false;

        // Android13.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String [] permissions = new String [] {
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES,
            };
            for ( int i = 0; i < 2; i++) {
                String permission = permissions[ i ];
                // isPermission becomes true once any one of the permissions is not granted.
                isPermission |= !(PermissionChecker.checkSelfPermission(getActivity(),permission) == PackageManager.PERMISSION_GRANTED);
            }
        } else {
            isPermission = !(PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }

        if(isPermission) {
            // 拒否された場合に表示
            boolean isRequest = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                String [] permissions = new String [] {
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_IMAGES,
                };
                for ( int i = 0; i < 2; i++) {
                    String permission = permissions[ i ];
                    isRequest = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
                }
            } else {
                isRequest = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!isRequest) {
                // 権限を要求する
                requestStoragePermissions();
            } else {
                // 権限が必要な旨を表示する
                MessageDialog dialog = MessageDialog.newInstance(
                        null,
                        getString(R.string.request_permission_message_storage),
                        getString(R.string.ok), null, false);
                // The permissions are requested once the notice is closed.
                dialog.setListener(new MessageDialog.DialogListener() {
                    @Override
                    public void onResult(int which) {
                        requestStoragePermissions();
                    }
                });
                dialog.show(getParentFragmentManager(), (String) null);
                // The flag is cleared while the notice is up.
                isPermissionStorageGranted =  false;
            }
        } else {
            // All needed permissions are held, so the download goes on in this same tap.
            isPermissionStorageGranted =  true;
        }
    }

    /**
     * Request code 1 is the one onRequestPermissionsResult checks. Android 13 and later asks for
     * both media reads plus media location, Android 10 to 12 for write plus media location, and
     * older versions for write only.
     */
    private void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String [] pArr = new String [] {
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.ACCESS_MEDIA_LOCATION,
            };
            requestPermissions(pArr, 1);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String [] pArr = new String [] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_MEDIA_LOCATION,
            };
            requestPermissions(pArr, 1);
        } else {
            String [] pArr = new String [] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            requestPermissions(pArr, 1);
        }
    }

}
