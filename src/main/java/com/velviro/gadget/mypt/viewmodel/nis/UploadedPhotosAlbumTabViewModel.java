package com.velviro.gadget.mypt.viewmodel.nis;

import android.os.Bundle;

import androidx.appcompat.view.ActionMode;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.AlbumRack;
import com.velviro.gadget.mypt.dto.nis.GetFolderAlbums;
import com.velviro.gadget.mypt.dto.nis.GetRootLibrary;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.dto.nis.ResGetFolderAlbums;
import com.velviro.gadget.mypt.dto.nis.ResGetRootLibrary;
import com.velviro.gadget.mypt.viewmodel.ViewModelFromBundle;

import java.util.Collections;

import album.model.AlbumList;
import album.model.AlbumRackList;
import album.model.LibraryList;
import album.model.ListItem;
import app.model.ApiResult;
import app.model.ImageSize;
import app.nis.request.ApiTask;
import app.nis.request.ChangeLibraryOrderRequest;
import app.nis.request.FolderAlbumsTask;
import app.nis.request.GetRootLibraryTask;
import app.util2.UploadServiceHelper;

/**
 * State of the album tab of the uploaded photos: the library (albums and racks) or, when the
 * arguments name a rack, that rack's albums; the selection and action mode; and the requests
 * that load the list and change its order. Results arrive as LiveData.
 */
public class UploadedPhotosAlbumTabViewModel extends ViewModelFromBundle {
    private static final String OK = "NSSCS00001";

    private final LibraryList library;
    private final ListItem currentList;

    private ListItem selectedItem;
    private int selectedPosition = -1;
    private ActionMode actionMode;
    private Integer pendingAction;
    private UploadServiceHelper.FileUploadRequest uploadInfo;

    private final MutableLiveData<ApiResult> response = new MutableLiveData<>();
    private final MutableLiveData<ApiResult> resultLiveData = new MutableLiveData<>();
    private ApiTask request;

    public UploadedPhotosAlbumTabViewModel(Bundle bundle) {
        super(bundle);
        this.library = new LibraryList();
        AlbumList.ViewType type = bundle != null
                ? AlbumList.ViewType.fromOrdinal(bundle.getInt("ARGUMENT_ITEM_GROUP_TYPE",
                        AlbumList.ViewType.LibraryList.ordinal()))
                : AlbumList.ViewType.LibraryList;
        String id = bundle != null ? bundle.getString("ARGUMENT_ITEM_GROUP_ID") : null;
        if (type == AlbumList.ViewType.Folder && id != null) {
            AlbumRack rack = DataCache.getCacheStore().getAlbumRack(id);
            if (rack == null) {
                rack = new AlbumRack();
                rack.setAlbumRackId(id);
            }
            AlbumRackList rackList = new AlbumRackList(rack);
            rackList.loadAlbums();
            this.currentList = rackList;
        } else {
            this.currentList = library;
        }
    }

    // ------------------------------------------------------------------ results

    /**
     * Result of a list load: the result code, the NIS code, the number of entries the server
     * reported and the flag the load was asked with (set when the list was reloaded after its
     * order changed).
     */
    public static class LibraryListResult extends ApiResult {
        private final int count;
        private final boolean existFurther;

        LibraryListResult(ResultCode resultCode, String errorCode, int count, boolean existFurther) {
            super(resultCode, errorCode);
            this.count = count;
            this.existFurther = existFurther;
        }

        public int getCount() {
            return count;
        }

        public boolean isExistFurther() {
            return existFurther;
        }
    }

    /**
     * Result of an order change.
     */
    public static class ChangeLibraryOrderResult extends ApiResult {
        ChangeLibraryOrderResult(ResultCode resultCode, String errorCode) {
            super(resultCode, errorCode);
        }
    }

    public LiveData<ApiResult> getResponse() {
        return response;
    }

    public LiveData<ApiResult> getResultLiveData() {
        return resultLiveData;
    }

    public void clearResponse() {
        response.postValue(null);
    }

    // ------------------------------------------------------------------ requests

    /**
     * Loads the shown list from offset (limit 0: every remaining entry). fromStart drops what the
     * cache held first. The result is posted as a LibraryListResult.
     */
    public void requestLibraryList(final int offset, int limit, final boolean sortChanged, final boolean fromStart) {
        cancelRequest();
        String thumbSize = ImageSize.URL_320X240.getValue();
        if (currentList instanceof AlbumRackList) {
            final AlbumRackList rack = (AlbumRackList) currentList;
            request = new FolderAlbumsTask(rack.getKey(), thumbSize, limit, offset);
            request.setCallback(new ApiTask.Callback() {
                @Override
                public void onResult(ApiResult.ResultCode resultCode, String apiCode, NisAPIResponse dto) {
                    int count = 0;
                    if (resultCode == ApiResult.ResultCode.SUCCESS && OK.equals(apiCode)) {
                        GetFolderAlbums albums = ((ResGetFolderAlbums) dto).getGetFolderAlbums();
                        if (fromStart) {
                            rack.unload();
                        }
                        rack.putAlbums(offset, albums.getAlbums());
                        // The cache keeps the folder's albums at their positions, as the root
                        // branch does, for the screens that look an album up by id (share).
                        for (int i = 0; i < albums.getAlbums().size(); i++) {
                            DataCache.getCacheStore().replaceAlbum(albums.getAlbums().get(i), offset + i);
                        }
                        count = albums.getAlbumCount();
                        rack.setCount(count);
                        rack.markLoaded();
                    }
                    response.postValue(new LibraryListResult(resultCode, apiCode, count, sortChanged));
                }
            });
        } else {
            request = new GetRootLibraryTask(thumbSize, limit, offset);
            request.setCallback(new ApiTask.Callback() {
                @Override
                public void onResult(ApiResult.ResultCode resultCode, String apiCode, NisAPIResponse dto) {
                    int count = 0;
                    if (resultCode == ApiResult.ResultCode.SUCCESS && OK.equals(apiCode)) {
                        GetRootLibrary root = ((ResGetRootLibrary) dto).getGetRootLibrary();
                        if (fromStart) {
                            DataCache.getCacheStore().deleteAllRootLibraries();
                        }
                        DataCache.getCacheStore().replaceLibraries(root.getRootLibraryList(), offset);
                        library.putLibraries(offset, root.getRootLibraryList());
                        count = root.getLibraryCount();
                        library.setCount(count);
                        library.markLoaded();
                    }
                    response.postValue(new LibraryListResult(resultCode, apiCode, count, sortChanged));
                }
            });
        }
        request.execute();
    }

    /**
     * Forgets the shown list and loads it again.
     */
    public void reload(int offset, int limit, boolean sortChanged, boolean fromStart) {
        currentList.unload();
        requestLibraryList(offset, limit, sortChanged, fromStart);
    }

    /**
     * Moves the entry key between previousKey and nextKey (null at either end) in the shown list.
     * The result is posted as a ChangeLibraryOrderResult.
     */
    public void changeLibraryOrder(String key, String previousKey, String nextKey) {
        cancelRequest();
        String rackId = currentList instanceof AlbumRackList ? currentList.getKey() : null;
        request = new ChangeLibraryOrderRequest(Collections.singletonList(key), rackId, previousKey, nextKey);
        request.setCallback(new ApiTask.Callback() {
            @Override
            public void onResult(ApiResult.ResultCode resultCode, String apiCode, NisAPIResponse dto) {
                resultLiveData.postValue(new ChangeLibraryOrderResult(resultCode, apiCode));
            }
        });
        request.execute();
    }

    public void cancelRequest() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    // ------------------------------------------------------------------ state

    /**
     * The shown list: the root library, or the folder's albums on a folder's page (its load state
     * and name are the page's).
     */
    public ListItem getLibrary() {
        return currentList;
    }

    public ListItem getCurrentList() {
        return currentList;
    }

    public ListItem getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(ListItem selectedItem) {
        this.selectedItem = selectedItem;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    public Integer getPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(Integer pendingAction) {
        this.pendingAction = pendingAction;
    }

    public UploadServiceHelper.FileUploadRequest getUploadInfo() {
        return uploadInfo;
    }

    public void setUploadInfo(UploadServiceHelper.FileUploadRequest uploadInfo) {
        this.uploadInfo = uploadInfo;
    }

    /**
     * Drops the selection and the pending action, as after a finished change.
     */
    public void resetState() {
        selectedItem = null;
        selectedPosition = -1;
        pendingAction = null;
    }

    @Override
    protected void onCleared() {
        cancelRequest();
    }
}
