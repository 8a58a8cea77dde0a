/*
 * Shows a non-cancelable dialog that lets the user pick an album or rack from child list fragments
 * and then either reports the choice or moves the checked albums into the rack given by parentId.
 * The root list fragment and the in-rack list fragment both pass their checked items to register.
 * Outside rack actions, register converts the choice to a group type and id, hands it to a
 * listener and dismisses. For rack actions a chain of asynchronous requests follows:
 * FolderAlbumsTask checks the rack's album limit, an optional naming dialog and addItemGroup
 * create a new album, ChangeLibraryOrderRequest moves the albums, and after a creation
 * AllItemsTask decides whether to open MyPhotoAlbumActivity. The chain shares addAlbumIds,
 * addedAlbumFlg and newAlbumId, which are saved across recreation, and it needs register to have
 * built addAlbumIds first.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.MyPhotoAlbumActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.NisAPIItemCountResponse;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.dto.nis.ResGetFolderAlbums;
import com.velviro.gadget.mypt.fragment.FragmentUtil;
import com.velviro.gadget.mypt.fragment.SelectAlbumAndRackFragment;
import com.velviro.gadget.mypt.fragment.SelectAlbumInRackFragment;

import app.nis.request.ApiTask;
import app.nis.request.AllItemsTask;
import app.nis.request.ChangeLibraryOrderRequest;
import app.nis.request.FolderAlbumsTask;

import api.nis.RequestDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util2.RackActions;
import app.util2.ErrorDialogs;
import app.util2.DebugLog;

import app.model.ApiResult;

import app.model2.MediaObject;
import app.model2.BrowseState;

import api.request.BaseListItem;

import album.model.AlbumList;

/**
 * Dialog fragment of selecting the album or rack.
 */
public class SelectAlbumDialogFragment extends BaseDialogFragment
        implements RenameAlbumDialogFragment.OnRenameAlbumListener,
        RequestDispatcher.AddItemGroupListener {

    /**
     * The interface of select album dialog click listener
     */
    public interface OnItemClickListener {
        /**
         * called when an item group was selected
         *
         * @param requestCode       request code
         * @param sentFlg           true when the "add album" item was selected
         * @param groupType         item group type
         * @param groupId           group id
         * @param defaultName       album name of the selected item
         * @param keepActionMode    flag passed on from the child fragment
         */
        void onItemClick(int requestCode, boolean sentFlg, int groupType, String groupId, String defaultName, boolean keepActionMode);
    }

    /**
     * The interface of select rack dialog click listener
     */
    public interface OnRackItemClickListener {
        /**
         * The item is built by register from the last checked group's type and id, with its height
         * carrying the rack's item count, or -1 when no rack was checked.
         */
        void onItemClick(int requestCode, MediaObject item);
    }

    /**
     * Called when completed
     */
    public interface OnCompletedListener {
        /**
         * Called by completedMoveAlbums once albums have been moved into the rack, just before the
         * dialog dismisses itself.
         */
        void onCompleted();
    }

    /**
     * Keys for the state of a rack addition still in progress; onSaveInstanceState writes them and
     * onCreate reads them back when the fragment is recreated.
     */
    private static final String BUNDLE_ADD_ALBUM_FLG_KEY = "BUNDLE_ADD_ALBUM_FLG_KEY";
    private static final String BUNDLE_NEW_ALBUM_ID_KEY = "BUNDLE_NEW_ALBUM_ID_KEY";
    private static final String BUNDLE_ADD_ALBUM_IDS_KEY = "BUNDLE_ADD_ALBUM_IDS_KEY";

    /**
     * Read from the arguments and passed back unchanged in each listener call.
     */
    private int requestCode;
    /**
     * Chooses the branch in register: rack action, one of the two move-to-rack modes, or plain
     * selection.
     */
    private String selectAlbumMode;
    /**
     * The rack that albums are moved into and whose albums FolderAlbumsTask counts; it is also
     * handed to both child fragments.
     */
    private String parentId;
    /**
     * Set to true only after a new album was created; after the move it sends the flow through
     * checkAllItemsCount instead of finishing directly.
     */
    private boolean addedAlbumFlg;
    /**
     * Id of the album created in this dialog, used as the destination group in the
     * MyPhotoAlbumActivity intent.
     */
    private String newAlbumId;
    /**
     * Replaced by a fresh list on each register call; holds the checked album ids, plus the id of
     * a newly created album, and its size counts toward the album limit.
     */
    private List<String> addAlbumIds;

    /**
     * Holds the request currently running; each new request replaces it.
     */
    private ApiTask nisLogic;

    /**
     * Mode values telling startGetFolderAlbumsLogic and onGetFolderAlbumsEnd which fields of
     * GetFolderAlbumsParams to read and what to do once the limit check passes.
     */
    private static final int GET_FOLDER_ALBUMS_MODE_ADD_ALBUMS_TO_RACK = 0;
    private static final int GET_FOLDER_ALBUMS_MODE_ON_RENAME_ALBUM = 1;
    /**
     * Carries the inputs of whichever flow started the folder album request through its
     * asynchronous callback.
     */
    private static class GetFolderAlbumsParams {
        boolean isNewAlbum;     // for addAlbumsToRack
        int groupType;          // for onRenameAlbum
        String groupId;         // for onRenameAlbum
        String name;            // for onRenameAlbum
    }

    /**
     * Stores all inputs in the arguments so they survive recreation, and sets the target fragment
     * with the same request code.
     */
    public static SelectAlbumDialogFragment newInstance(
            Fragment targetFragment, int requestCode, String selectAlbumMode, String parentId) {
        Bundle args = new Bundle(1);
        args.putInt("request_code_key", requestCode);
        args.putString("select_album_mode", selectAlbumMode);
        args.putString("parent_group_id", parentId);

        SelectAlbumDialogFragment fragment = new SelectAlbumDialogFragment();
        fragment.setTargetFragment(targetFragment, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Arguments are required; newInstance always sets them.
        if (args == null) {
            throw new IllegalArgumentException();
        }
        requestCode = args.getInt("request_code_key", 0);
        selectAlbumMode = args.getString("select_album_mode");
        parentId = args.getString("parent_group_id", null);

        // Only a recreated fragment has saved state; a fresh one keeps the field defaults (false
        // and null) until register and the request callbacks set them.
        if (savedInstanceState != null) {
            addedAlbumFlg = savedInstanceState.getBoolean(BUNDLE_ADD_ALBUM_FLG_KEY);
            newAlbumId = savedInstanceState.getString(BUNDLE_NEW_ALBUM_ID_KEY);
            addAlbumIds = savedInstanceState.getStringArrayList(BUNDLE_ADD_ALBUM_IDS_KEY);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_select_album, container, false);
        // With cancelling disabled, neither back nor an outside touch closes the dialog, so it
        // closes only through the dismiss calls in this class.
        setCancelable(false);

        Dialog dialog = getDialog();
        // Removing the title bar must happen before the dialog's content is set, which is why it
        // is done while the view is being created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    /**
     * After recreation the child fragment manager restores the child fragments, but not the
     * listener fields of this instance, so listeners are attached again here.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Set up the child fragments.
        FragmentManager fm = getChildFragmentManager();
        SelectAlbumAndRackFragment fragment = (SelectAlbumAndRackFragment)fm.findFragmentByTag(SelectAlbumAndRackFragment.TAG);
        // The root list is created only once; later starts find it again by its tag.
        if (fragment == null) {
            DebugLog.logDebug(this, "parentId: " + parentId);
            fragment = SelectAlbumAndRackFragment.newInstance(selectAlbumMode, parentId);
            fragment.registerEventListener(selectAlbumAndRackListener);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment, SelectAlbumAndRackFragment.TAG);
            ft.commit();
        } else {
            // An existing root list gets the listener again only while it is not visible, which is
            // the case when the in-rack list is shown on top of it.
            if (!fragment.isVisible()) {
                fragment.registerEventListener(selectAlbumAndRackListener);
            }
        }
        // The in-rack list is created only by onRackClick; here an existing one is just linked to
        // its listener again.
        SelectAlbumInRackFragment selectAlbumInRackFragment
                = (SelectAlbumInRackFragment)getChildFragmentManager().findFragmentByTag(SelectAlbumInRackFragment.TAG);
        if (selectAlbumInRackFragment != null) {
            if (!selectAlbumInRackFragment.isVisible()) {
                selectAlbumInRackFragment.registerEventListener(selectAlbumInRackFragmentListener);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Mode and parent id are also written here, though onCreate reads them from the arguments.
        outState.putString("select_album_mode", selectAlbumMode);
        outState.putString("parent_group_id", parentId);
        outState.putBoolean(BUNDLE_ADD_ALBUM_FLG_KEY, addedAlbumFlg);
        outState.putString(BUNDLE_NEW_ALBUM_ID_KEY, newAlbumId);
        // The cast holds because register always stores an ArrayList; a null list is saved as
        // null.
        outState.putStringArrayList(BUNDLE_ADD_ALBUM_IDS_KEY, (ArrayList<String>)addAlbumIds);

        super.onSaveInstanceState(outState);
    }

    /**
     * On result from AddItem
     */
    @Override
    public void onAddItemGroupEnd(RequestDispatcher requestDispatcher, MediaObject targetItem,
                                  String name, boolean isPrivateAlbum, int errorCode, String folderId) {
        // A nonzero error code means the album was not created: the progress dialog is hidden, an
        // API error dialog is shown and this dialog closes.
        if (errorCode != 0) {
            // Hide Progress Dialog.
            if (getParentFragmentManager() == null) {
                throw new IllegalStateException();
            }
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
            // An error occurred.
            ErrorDialogs.showApiErrorDialog(this, errorCode, 0, true);
            dismiss();
        } else {
            // Succeeded in creating the new album.
            Toast.makeText(getActivity(), R.string.added, Toast.LENGTH_SHORT).show();

            // Move albums to rack.
            addedAlbumFlg = true;
            // The new id is appended to the albums register collected, so the new album is moved
            // into the rack together with them in one request.
            newAlbumId = folderId;
            addAlbumIds.add(folderId);
            changeLibraryOrder(addAlbumIds, parentId);
        }
    }

    /**
     * called by register
     */
    private void addAlbumsToRack(boolean isNewAlbum) {
        // isNewAlbum is true when the "add album" entry was among the checked items; it adds one
        // to the album count checked against the limit.
        GetFolderAlbumsParams params = new GetFolderAlbumsParams();
        params.isNewAlbum = isNewAlbum;
        startGetFolderAlbumsLogic(params, GET_FOLDER_ALBUMS_MODE_ADD_ALBUMS_TO_RACK);
    }

    /**
     * On rename album from {@link com.velviro.gadget.mypt.fragment.dialog.RenameAlbumDialogFragment.OnRenameAlbumListener}
     */
    @Override
    public void onRenameAlbum(RenameAlbumDialogFragment dialog, int requestCode, int groupType,
                              String groupId, String name, Bundle optionalData) {
        // Called when the naming dialog opened by onGetFolderAlbumsEnd is confirmed; the limit is
        // checked again with the new album counted before it is created.
        showProgressBar();

        GetFolderAlbumsParams params = new GetFolderAlbumsParams();
        params.groupType = groupType;
        params.groupId = groupId;
        params.name = name;
        startGetFolderAlbumsLogic(params, GET_FOLDER_ALBUMS_MODE_ON_RENAME_ALBUM);
    }

    /**
     * Handles the items checked in the child fragments.
     */
    private void register(HashMap<String, HashMap<String, Object>> checkedItems, boolean keepActionMode) {
        // A fresh list on each call, so ids from an earlier selection never carry over.
        addAlbumIds = new ArrayList<String>();
        boolean sentFlg = false;
        int groupType = 0;
        String groupId = "";
        String defaultName = "";
        int groupItemCount = -1;
        // Decides whether the checked keys are album ids to move or a single group choice to
        // report.
        boolean isRackAction = RackActions.isRackAction(selectAlbumMode);

        // groupType, groupId and defaultName end up holding the values for the last key the loop
        // visits; earlier keys only matter through sentFlg and addAlbumIds.
        for (String itemGroupKey : checkedItems.keySet()) {
            groupId = itemGroupKey;
            String mapGroupType = (String)checkedItems.get(groupId).get("map_group_type");
            defaultName = (String)checkedItems.get(groupId).get("map_album_name");
            // For selections, each entry type maps to a fixed numeric group type; some entries
            // also replace the key with a fixed group id that the listener receives.
            if (!isRackAction) {
                // Item group type values passed to the listeners.
                if (mapGroupType.equals("album")) {
                    groupType = 65548;
                } else if (mapGroupType.equals(ApiResult.ItemGroupKey.ADD_ALBUM.getKey())) {
                    groupType = 65544;
                    groupId = "AddAlbum";
                    // sentFlg tells the listener that the "add album" entry, rather than an
                    // existing group, was chosen.
                    sentFlg = true;
                } else if (mapGroupType.equals(ApiResult.ItemGroupKey.ADD_TO_ALL.getKey()) || mapGroupType.equals(ApiResult.ItemGroupKey.ALL_PHOTOS.getKey())) {
                    groupType = 65539;
                    groupId = "AllItemList";
                } else if (mapGroupType.equals(ApiResult.ItemGroupKey.ADD_RACK.getKey())) {
                    groupType = 65543;
                } else if (mapGroupType.equals("rack")) {
                    groupType = 65547;
                    // Going through String.valueOf accepts a count stored either as a number or as
                    // text, for example 12 gives "12" and then 12; text that is not a number
                    // throws NumberFormatException.
                    groupItemCount = Integer.parseInt(String.valueOf(checkedItems.get(groupId).get("map_group_item_count")));
                } else if (mapGroupType.equals(ApiResult.ItemGroupKey.MOVE_TO_OUTSIDE_RACK.getKey())) {
                    groupType = 65545;
                } else {
                    // Unknown entry types are reported with group type 0.
                    groupType = 0;
                }
            } else {
                // In a rack action the group type is not used; the "add album" entry only sets
                // sentFlg, and every other checked key is taken as an album id to move.
                if (mapGroupType.equals(ApiResult.ItemGroupKey.ADD_ALBUM.getKey())) {
                    groupType = 0;
                    sentFlg = true;
                } else {
                    groupType = 0;
                    addAlbumIds.add(groupId);
                }
            }
        }

        // A rack action does not dismiss here; the dialog stays open until the asynchronous chain
        // ends.
        if (isRackAction) {
            addAlbumsToRack(sentFlg);
        } else {
            if (selectAlbumMode.equals("move_to_rack_mode") ||
                    selectAlbumMode.equals("move_to_other_rack_mode")) {
                // The two move modes report a MediaObject instead of separate values, with height
                // carrying groupItemCount.
                MediaObject mediaObject = BaseListItem.createForType(groupType, groupId);
                mediaObject.setHeight(groupItemCount);
                OnRackItemClickListener listener = getListener(OnRackItemClickListener.class);
                if (listener != null) {
                    listener.onItemClick(requestCode, mediaObject);
                }
            } else {
                OnItemClickListener listener = getListener(OnItemClickListener.class);
                if (listener != null) {
                    listener.onItemClick(requestCode, sentFlg, groupType, groupId, defaultName, keepActionMode);
                }
            }
            // Both selection branches close the dialog right after notifying, even when no
            // listener is found.
            dismiss();
        }
    }

    /**
     * Notifies the caller that the albums were moved and closes the dialog.
     */
    private void completedMoveAlbums() {
        // Reached straight after a move without album creation, or after the item count check when
        // an album was created.
        Toast.makeText(getActivity(), R.string.added, Toast.LENGTH_SHORT).show();

        OnCompletedListener listener = getListener(OnCompletedListener.class);
        if (listener != null) {
            listener.onCompleted();
        }
        dismiss();
    }

    /**
     * called by onRenameAlbum and checkAllItemsCount
     */
    private void showProgressBar() {
        // Show Progress Dialog.
        ProgressDialogFragment.newInstance(this, 1).show(
                getParentFragmentManager(), "TAG_PROGRESS");
    }

    /**
     * called by addAlbumsToRack and onRenameAlbum
     */
    private void startGetFolderAlbumsLogic(final GetFolderAlbumsParams params, final int mode) {
        // Requests the albums of the rack parentId; the callback compares their count with the
        // limit before either flow continues.
        nisLogic = new FolderAlbumsTask(parentId, null, null, 0);
        nisLogic.setCallback(new ApiTask.Callback() {
            @Override
            public void onResult(ApiResult.ResultCode result, String apiCode, NisAPIResponse response) {
                // The callback first hides the progress dialog, which uses the same tag
                // showProgressBar gives it.
                if (getParentFragmentManager() == null) {
                    throw new IllegalStateException();
                }

                // Hide Progress Dialog.
                FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");

                if (ApiResult.ResultCode.SUCCESS.equals(result)) {
                    switch (apiCode) {
                        case "NSSCS00001":
                            ResGetFolderAlbums resp = (ResGetFolderAlbums)response;
                            // Existing albums plus those selected plus one for a new album must
                            // not exceed 1000; for example 995 + 4 + 1 = 1000 proceeds, while 996
                            // + 4 + 1 = 1001 shows the over-limit message.
                            int albumsCount = resp.getGetFolderAlbums().getAlbumCount() + addAlbumIds.size();
                            // The rename flow always creates one album, so it always adds one;
                            // addAlbumIds still holds the selection from register at that point.
                            if (mode == GET_FOLDER_ALBUMS_MODE_ON_RENAME_ALBUM ||
                                    (mode == GET_FOLDER_ALBUMS_MODE_ADD_ALBUMS_TO_RACK && params.isNewAlbum)) {
                                albumsCount += 1;
                            }
                            int maxAlbumsCount = 1000;
                            if (albumsCount <= maxAlbumsCount) {
                                onGetFolderAlbumsEnd(params, mode);
                            } else {
                                MessageDialogFragment.newInstance(
                                        new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ALBUM_COUNT_IN_FOLDER),
                                        SelectAlbumDialogFragment.this, 0)
                                        .show(getParentFragmentManager(), null);
                            }
                            // Returns in both outcomes, so this dialog is not dismissed here; over
                            // the limit, it stays open behind the message.
                            return;
                        // Apart from the count case, every outcome breaks out of the switch and
                        // reaches the dismiss below.
                        case "NSERO00701":
                            AutoDismissMessageDialogFragment.newInstance(
                                    new AutoDismissMessageDialogFragmentInfo(
                                            AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_ALBUM_NOT_FOUND),
                                    SelectAlbumDialogFragment.this, 0)
                                    .show(getParentFragmentManager(), null);
                            break;
                        default:
                            // An error occurred.
                            ErrorDialogs.showApiErrorDialogByName(SelectAlbumDialogFragment.this, apiCode, 0, true);
                            break;
                    }
                } else {
                    // An error occurred.
                    ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), result);
                }
                // Ends the dialog after any error message or unexpected code.
                dismiss();
            }
        });
        nisLogic.execute();
    }

    /**
     * called by onResult from FolderAlbumsTask
     */
    private void onGetFolderAlbumsEnd(final GetFolderAlbumsParams params, int mode) {
        // Runs only after the limit check passed.
        if (mode == GET_FOLDER_ALBUMS_MODE_ADD_ALBUMS_TO_RACK) {
            // A new album first needs a name: the naming dialog is opened with request code 14 and
            // reports back through onRenameAlbum, which checks the limit again.
            if (params.isNewAlbum) {
                // Show AddAlbumDialog.
                RenameAlbumDialogFragment.newInstance(
                        SelectAlbumDialogFragment.this, 14)
                        .show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE_IN_SELECT_ALBUM_DIALOG");
            } else {
                // Move albums to rack.
                changeLibraryOrder(addAlbumIds, parentId);
            }
        } else if (mode == GET_FOLDER_ALBUMS_MODE_ON_RENAME_ALBUM) {
            // Add new album.
            RequestDispatcher.getInstance().addItemGroup(
                    DataCache.loadList(params.groupType, params.groupId), params.name, false, SelectAlbumDialogFragment.this);
        }
    }

    /**
     * Listener of the album and rack list.
     */
    private SelectAlbumAndRackFragment.OnItemClickListener selectAlbumAndRackListener =
            new SelectAlbumAndRackFragment.OnItemClickListener() {
                // Shows the albums of a rack on top of the root list; only one in-rack list may
                // exist, so a second click while it exists is ignored.
                @Override
                public void onRackClick(String rackId, String title) {
                    FragmentManager fm = getChildFragmentManager();
                    SelectAlbumInRackFragment selectAlbumInRackFragment = (SelectAlbumInRackFragment)fm.findFragmentByTag(SelectAlbumInRackFragment.TAG);
                    if (selectAlbumInRackFragment != null) {
                        DebugLog.logDebug("this", "onRackClick() SelectAlbumInRackFragment is exists");
                        return;
                    }
                    SelectAlbumInRackFragment fragment = SelectAlbumInRackFragment.newInstance(rackId, parentId, title);
                    fragment.registerEventListener(selectAlbumInRackFragmentListener);
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    Fragment currentFragment = getChildFragmentManager().findFragmentByTag(SelectAlbumAndRackFragment.TAG);
                    // The root list is hidden rather than replaced so that going back can show it
                    // again with its checked state.
                    if (currentFragment != null && currentFragment.isVisible()) {
                        ft.hide(currentFragment);
                    }
                    ft.add(R.id.container, fragment, SelectAlbumInRackFragment.TAG);
                    ft.commit();
                }

                @Override
                public void onCancelButtonClickListener() {
                    dismiss();
                }

                @Override
                public void onOkButtonClickListener(HashMap<String, HashMap<String, Object>> checkedItems, boolean sentFlg) {
                    // The child's boolean arrives in register as keepActionMode.
                    register(checkedItems, sentFlg);
                }
            };

    /**
     * Listener of the album list in a rack.
     */
    private SelectAlbumInRackFragment.OnItemClickListener selectAlbumInRackFragmentListener =
            new SelectAlbumInRackFragment.OnItemClickListener() {
                // Removes the in-rack list and shows the root list again in one transaction;
                // nothing happens when no in-rack list exists.
                @Override
                public void onBackButtonClickListener() {
                    FragmentManager fm = getChildFragmentManager();
                    SelectAlbumAndRackFragment selectAlbumAndRackFragment = (SelectAlbumAndRackFragment)fm.findFragmentByTag(SelectAlbumAndRackFragment.TAG);
                    SelectAlbumInRackFragment fragment = (SelectAlbumInRackFragment)fm.findFragmentByTag(SelectAlbumInRackFragment.TAG);
                    if (fragment != null) {
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.remove(fragment);
                        if (selectAlbumAndRackFragment != null) {
                            ft.show(selectAlbumAndRackFragment);
                        }
                        ft.commit();
                    }
                }

                @Override
                public void onOkButtonClickListener(HashMap<String, HashMap<String, Object>> checkedItems, boolean sentFlg) {
                    // Items checked inside a rack go through the same register logic as those in
                    // the root list.
                    register(checkedItems, sentFlg);
                }
            };

    /**
     * Moves every id in moveAlbumIds into albumRackId and then either finishes, checks item
     * counts, or shows an error and dismisses.
     */
    private void changeLibraryOrder(final List<String> moveAlbumIds, final String albumRackId) {
        nisLogic = new ChangeLibraryOrderRequest(moveAlbumIds, albumRackId);
        nisLogic.setCallback(new ApiTask.Callback() {
            @Override
            public void onResult(ApiResult.ResultCode result, String apiCode, NisAPIResponse response) {
                if (getParentFragmentManager() == null) {
                    throw new IllegalStateException();
                }

                // Hide Progress Dialog.
                FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");

                switch (result) {
                    case SUCCESS:
                        switch (apiCode) {
                            case "NSSCS00001":
                                // Update data in DataCache.
                                for (String moveAlbumId : moveAlbumIds) {
                                    // Updates each moved album's parent in the cache so that
                                    // cached data matches the move the server reported as done.
                                    DataCache.getCacheStore().updateAlbumParentId(moveAlbumId, albumRackId);
                                }
                                // After a creation, the dialog stays open until the item count
                                // request answers.
                                if (addedAlbumFlg) {
                                    // A new album was created: check the item count before finishing.
                                    checkAllItemsCount();
                                } else {
                                    // Notify the caller.
                                    completedMoveAlbums();
                                }
                                break;
                            // Both codes show the album-not-found message and close the dialog.
                            case "NSERO00701":
                            case "NSERO00702":
                                AutoDismissMessageDialogFragment.newInstance(
                                        new AutoDismissMessageDialogFragmentInfo(
                                                AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_ALBUM_NOT_FOUND),
                                        SelectAlbumDialogFragment.this, 0)
                                        .show(getParentFragmentManager(), null);
                                dismiss();
                                break;
                            // Both codes show the folder-not-found message and close the dialog.
                            case "NSERO00704":
                            case "NSERO00705":
                                AutoDismissMessageDialogFragment.newInstance(
                                        new AutoDismissMessageDialogFragmentInfo(
                                                AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_FOLDER_NOT_FOUND),
                                        SelectAlbumDialogFragment.this, 0)
                                        .show(getParentFragmentManager(), null);
                                dismiss();
                                break;
                            default:
                                ErrorDialogs.showApiErrorDialogByName(SelectAlbumDialogFragment.this, apiCode, 0, true);
                                dismiss();
                                break;
                        }
                        break;
                    // Any result other than success shows an error dialog for that result type and
                    // closes the dialog.
                    default:
                        // An error occurred.
                        ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), result);
                        dismiss();
                        break;
                }
            }
        });
        nisLogic.execute();
    }

    /**
     * Runs only after a new album was created and moved; it shows its own progress dialog because
     * the earlier one was already hidden.
     */
    private void checkAllItemsCount() {
        showProgressBar();

        nisLogic = new AllItemsTask();
        nisLogic.setCallback(new ApiTask.Callback() {
            @Override
            public void onResult(ApiResult.ResultCode result, String apiCode, NisAPIResponse response) {
                if (getParentFragmentManager() == null) {
                    throw new IllegalStateException();
                }

                // Hide Progress Dialog.
                FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");

                switch (result) {
                    case SUCCESS:
                        switch (apiCode) {
                            case "NSSCS00001":
                                // With no items, nothing is opened and the flow just finishes
                                // through completedMoveAlbums.
                                if (((NisAPIItemCountResponse)response).getItemCount() != 0) {
                                    // We have at least one item.
                                    // Reset the view index.
                                    BrowseState browseState = DataCache.getLastViewInfo();
                                    // The cached browse state's view index goes back to 0 before
                                    // the activity opens.
                                    browseState.setViewIndex(0);
                                    DataCache.setLastViewInfo(browseState);

                                    // Show MyPhotoAlbumActivity with the new album as destination.
                                    Intent intent = new Intent(getActivity(), MyPhotoAlbumActivity.class);
                                    // parent group
                                    intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", AlbumList.ViewType.Folder.ordinal());
                                    // The rack is passed as the parent folder, all items as the
                                    // group, and the new album as the destination.
                                    intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", parentId);
                                    // all items
                                    intent.putExtra("EXTRA_ITEM_GROUP_TYPE",
                                            AlbumList.ViewType.AllItems.ordinal());
                                    intent.putExtra("EXTRA_ITEM_GROUP_ID", AlbumList.ItemKind.AllItemList.getValue());
                                    // added album
                                    intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_TYPE", AlbumList.ViewType.Album.ordinal());
                                    intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_ID", newAlbumId);
                                    startActivity(intent);
                                }
                                // Notify the caller.
                                completedMoveAlbums();
                                break;
                            default:
                                // An error occurred.
                                ErrorDialogs.showApiErrorDialogByName(SelectAlbumDialogFragment.this, apiCode, 0, true);
                                // An unexpected API code shows an error by name and closes the
                                // dialog without notifying the completed listener.
                                dismiss();
                                break;
                        }
                        break;
                    default:
                        // An error occurred.
                        ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), result);
                        // A failed request shows an error for the result type and closes the
                        // dialog.
                        dismiss();
                        break;
                }
            }
        });
        nisLogic.execute();
    }
}
