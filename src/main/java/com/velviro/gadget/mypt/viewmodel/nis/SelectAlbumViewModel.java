/*
 * Loads a folder's albums or the root library list for an album picker, removes entries the select
 * mode does not allow and posts a SelectAlbumResult. Each load appends to the list already held,
 * and when the server reports more items than a first page returned it requests again before
 * filtering. shouldKeep holds the mode rules used by both filterAlbums and filterLibraries, and
 * afterwards addSpecialEntries puts mode-specific placeholder entries at the top of the library
 * list. clearAlbums and clearLibraries drop the held lists so the next load starts fresh.
 */
package com.velviro.gadget.mypt.viewmodel.nis;

import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.velviro.gadget.mypt.dto.nis.Album;
import com.velviro.gadget.mypt.dto.nis.Library;
import com.velviro.gadget.mypt.dto.nis.LibraryForSelectAlbum;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.dto.nis.ResGetFolderAlbums;
import com.velviro.gadget.mypt.dto.nis.ResGetRootLibrary;
import com.velviro.gadget.mypt.viewmodel.ViewModelFromBundle;

import api.request.BaseListItem;
import app.model.ImageSize;
import app.model.ApiResult.ItemGroupKey;
import app.broadcast.ConnectivityReceiver;
import app.nis.request.ApiTask;
import app.nis.request.FolderAlbumsTask;
import app.nis.request.GetRootLibraryTask;
import app.model.ApiResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * アルバム選択画面用のViewModel
 */
public class SelectAlbumViewModel extends ViewModelFromBundle {
    private static final String TAG = "SelectAlbumViewModel";

    /**
     * Every switch in this class matches on this string, and a switch on a null string throws
     * NullPointerException, so the bundle must supply it.
     */
    private String selectMode;
    private String parentGroupId;
    private boolean enabled = true;
    private List<Album> albums;
    /**
     * The lower-bounded wildcard lets the list take Library objects and the LibraryForSelectAlbum
     * placeholders, but reads give Object, hence the cast in filterLibraries.
     */
    private List<? super Library> libraries;
    private HashMap<String, HashMap<String, Object>> extras;

    private MutableLiveData<ApiResult> resultLiveData = new MutableLiveData<>();

    /**
     * Replaced by each load call, including the follow-up request a load sends itself.
     */
    private ApiTask request;

    public SelectAlbumViewModel(Bundle bundle) {
        super(bundle);
        this.selectMode = (String)bundle.get("select_album_mode");
        // Defaults to an empty string so the id.equals comparisons in shouldKeep never compare
        // with null.
        this.parentGroupId = bundle.get("parent_group_id") != null ? (String)bundle.get("parent_group_id") : "";
        // extras is always null at this point, so each instance starts with an empty map.
        if( this.extras == null ) {
            this.extras = new HashMap<>();
        }
    }

    /**
     * 特別扱いの項目をリストに追加する
     */
    private void addSpecialEntries() {
        // Runs after filterLibraries, so placeholders go to the top without passing the mode
        // rules. Example: uploaded_local_photos_mode puts ADD_ALBUM at index 0 and ADD_TO_ALL at
        // index 1 ahead of the filtered entries; a mode not listed adds nothing.
        switch( this.selectMode ) {
            case "add_to_album_from_photos_list_mode": {
                this.libraries.add(0, new LibraryForSelectAlbum(ItemGroupKey.ADD_ALBUM));
                break;
            }
            case "move_to_rack_mode": {
                this.libraries.add(0, new LibraryForSelectAlbum(ItemGroupKey.ADD_RACK));
                break;
            }
            case "uploaded_local_photos_mode": {
                this.libraries.add(0, new LibraryForSelectAlbum(ItemGroupKey.ADD_ALBUM));
                this.libraries.add(1, new LibraryForSelectAlbum(ItemGroupKey.ADD_TO_ALL));
                break;
            }
            case "add_to_album_from_shared_album_photos_mode": {
                this.libraries.add(0, new LibraryForSelectAlbum(ItemGroupKey.ALL_PHOTOS));
                break;
            }
            case "move_to_other_rack_mode": {
                this.libraries.add(0, new LibraryForSelectAlbum(ItemGroupKey.ADD_RACK));
                this.libraries.add(1, new LibraryForSelectAlbum(ItemGroupKey.MOVE_TO_OUTSIDE_RACK));
                break;
            }
            // Both rack-building modes and the album-list-in-rack mode below get the same single
            // ADD_ALBUM entry.
            case "add_album_to_rack_from_create_rack_mode":
            case "add_album_to_rack_from_add_to_folder_mode": {
                this.libraries.add(0, new LibraryForSelectAlbum(ItemGroupKey.ADD_ALBUM));
                break;
            }
            case "add_album_to_rack_from_album_list_in_rack_mode": {
                this.libraries.add(0, new LibraryForSelectAlbum(ItemGroupKey.ADD_ALBUM));
                break;
            }
        }
    }

    /**
     * 除外条件に従ってアルバムをリストから除外します.
     * 何が除外されるかは選択モードによって異なります。
     */
    private void filterAlbums() {
        // Plain albums are passed as non-rack and non-special, so only the empty and parentGroupId
        // rules can drop one; in move_to_rack_mode every album is dropped because shouldKeep
        // returns isRack, which is false here.
        Iterator<Album> it = this.albums.iterator();
        while (it.hasNext()) {
            Album album = it.next();
            if( !this.shouldKeep(false, album.getItemCount() == 0, album.getAlbumId(), false) ) {
                // Removal goes through the iterator, so the list can shrink while it is walked
                // without ConcurrentModificationException.
                it.remove();
            }
        }
    }

    /**
     * 除外条件に従ってアルバム＆ラックをリストから除外します.
     * 何が除外されるかは選択モードによって異なります。
     */
    private void filterLibraries() {
        Iterator<? super Library> it = this.libraries.iterator();
        while (it.hasNext()) {
            Library library = (Library)it.next();
            // ライブラリ種別 1 はラック
            boolean isRack = library.getLibraryType() == 1;
            // Emptiness and id come from the rack for racks and from the album otherwise.
            boolean isEmpty = isRack ? library.getAlbumRack().getItemCount() == 0 : library.getAlbum().getItemCount() == 0;
            String id = isRack ? library.getAlbumRack().getAlbumRackId() : library.getAlbum().getAlbumId();
            // Only albums can be special: the type string is parsed and compared with MODE_FOUR,
            // and a non-numeric type would throw NumberFormatException.
            boolean isSpecial = isRack ? false : Integer.parseInt(library.getAlbum().getAlbumType()) == BaseListItem.MODE_FOUR;
            if( !this.shouldKeep(isRack, isEmpty, id, isSpecial) ) {
                it.remove();
            }
        }
    }

    /**
     * ラック/アルバムの除外／処理対象にするかを判定します。
     * @param isRack: 対象がラックであるか
     * @param isEmpty: アイテム数0か
     * @param id: ラック/アルバムID
     * @param isSpecial: アルバム種別が ALBUM_TYPE_POSTED か
     * @return 残す場合 true
     */
    private boolean shouldKeep(boolean isRack, boolean isEmpty, String id, boolean isSpecial) {
        // Example: in move_to_other_rack_mode with parentGroupId R1, rack R2 is kept, rack R1 is
        // dropped and every album is dropped.
        Log.v(TAG, "selectAlbumMode: " + this.selectMode);

        switch( this.selectMode ) {
            case "add_to_album_from_shared_album_photos_mode": {
                // 1.アイテム数が0のものは表示しない<br>
                // 2.parentGroupId と同じIDのものは表示しない<br>
                return !(isEmpty || id.equals(this.parentGroupId));
            }
            case "add_album_to_rack_from_album_list_in_rack_mode":
            case "add_album_to_rack_from_create_rack_mode":
            case "add_album_to_rack_from_add_to_folder_mode": {
                // 1.ラックは選択不可にする<br>
                // 2.ALBUM_TYPE_POSTED のアルバムは選択不可にする<br>
                return !(isRack || isSpecial);
            }
            case "add_to_album_from_photos_list_mode":  {
                // 1.parentGroupId と同じアルバムは選択不可にする
                return !id.equals(parentGroupId);
            }
            case "move_to_rack_mode": {
                // 1.アルバムは表示しない
                return isRack;
            }
            case "move_to_other_rack_mode": {
                // 1.アルバムは表示しない<br>
                // 2.移動元のラックは表示しない<br>
                return isRack && !id.equals(parentGroupId);
            }
        }

        // Any mode not listed keeps everything.
        return true;
    }

    /**
     * Setting null makes the next successful loadAlbums response replace the list instead of being
     * appended to it.
     */
    public void clearAlbums() {
        if( this.albums != null ) {
            this.albums = null;
        }
    }

    /**
     * Same as clearAlbums, for the library list used by loadLibraries.
     */
    public void clearLibraries() {
        if( this.libraries != null ) {
            this.libraries = null;
        }
    }

    /**
     * Posting null marks the last result as used; observers receive it later, on the main thread.
     */
    public void clearResult() {
        this.resultLiveData.postValue(null);
    }

    public List<Album> getAlbums() {
        return this.albums;
    }

    public List<? super Library> getLibraries() {
        return this.libraries;
    }

    public LiveData<ApiResult> getResult() {
        return this.resultLiveData;
    }

    public HashMap<String, HashMap<String, Object>> getExtras() {return this.extras; }

    public boolean isEnabled() {
        return this.enabled;
    }


    /**
     * offset and limit page the request; offset also decides whether the callback may send a
     * follow-up, which only offset 0 does.
     */
    public void loadAlbums(final String parentGroupId, final int offset, int limit) {
        String thumbSize = ImageSize.URL_320X240.getValue();
        this.request = new FolderAlbumsTask(parentGroupId, thumbSize, offset, limit);
        this.request.setCallback(new ApiTask.Callback() {
            @Override
            public void onResult(ApiResult.ResultCode resultCode, String errCode, NisAPIResponse dto) {
                switch( resultCode ) {
                    case SUCCESS:
                        switch( errCode ) {
                            case "NSSCS00001":
                            {
                                ResGetFolderAlbums dtoGetFolderAlbums = (ResGetFolderAlbums) dto;
                                // A null or empty list is replaced by the response list itself;
                                // otherwise the page is appended, so pages build up across calls
                                // until clearAlbums.
                                if( albums == null || albums.isEmpty() ) {
                                    albums = dtoGetFolderAlbums.getGetFolderAlbums().getAlbums();
                                }
                                else {
                                    albums.addAll(dtoGetFolderAlbums.getGetFolderAlbums().getAlbums());
                                }
                                // A follow-up is sent only for offset 0, while connected, and
                                // while the reported total exceeds what is held. Example: total 50
                                // with 20 held sends offset 0 and limit 20, and that page is
                                // appended since the list is no longer empty; filtering and
                                // posting wait until the condition fails.
                                if( dtoGetFolderAlbums.getGetFolderAlbums().getAlbumCount() > albums.size() && offset == 0 && ConnectivityReceiver.isConnected() ) {
                                    Log.v(TAG, "dto.getGetFolderAlbums().getAlbumCount(): " + String.valueOf(dtoGetFolderAlbums.getGetFolderAlbums().getAlbumCount()));
                                    Log.v(TAG, "albums.size(): " + albums.size());
                                    loadAlbums(parentGroupId, 0, albums.size());
                                }
                                else {
                                    // Filtering runs over the whole accumulated list before one
                                    // result is posted for this load.
                                    filterAlbums();
                                    resultLiveData.postValue(new SelectAlbumResult(resultCode, errCode));
                                }
                                // Returning skips the post below, so a response posts at most one
                                // result, and none when a follow-up was sent.
                                return;
                            }
                        }
                        break;
                }
                // Non-SUCCESS codes and other error codes post a result without touching the list.
                resultLiveData.postValue(new SelectAlbumResult(resultCode, errCode));
            }
        });
        this.request.execute();
    }


    public void loadLibraries(final int offset, int limit) {
        String thumbSize = ImageSize.URL_320X240.getValue();
        // Same paging and follow-up rules as loadAlbums, applied to the root library list.
        this.request = new GetRootLibraryTask(thumbSize, Integer.valueOf(offset), limit);
        this.request.setCallback(new ApiTask.Callback() {
            @Override
            public void onResult(ApiResult.ResultCode resultCode, String errCode, NisAPIResponse dto) {
                switch( resultCode ) {
                    case SUCCESS:
                        switch( errCode ) {
                            case "NSSCS00001":
                            {
                                ResGetRootLibrary dtoGetRootLibrary = (ResGetRootLibrary) dto;
                                if( libraries == null || libraries.isEmpty() ) {
                                    libraries = dtoGetRootLibrary.getGetRootLibrary().getRootLibraryList();
                                }
                                else {
                                    libraries.addAll(dtoGetRootLibrary.getGetRootLibrary().getRootLibraryList());
                                }
                                if( dtoGetRootLibrary.getGetRootLibrary().getLibraryCount() > libraries.size() && offset == 0 && ConnectivityReceiver.isConnected() ) {
                                    Log.v(TAG, "dto.getGetRootLibrary().getLibraryCount(): " + String.valueOf(dtoGetRootLibrary.getGetRootLibrary().getLibraryCount()));
                                    Log.v(TAG, "libraries.size(): " + libraries.size());
                                    loadLibraries(0, libraries.size());
                                }
                                else {
                                    // Filtering must come before addSpecialEntries, or the mode
                                    // rules would also judge the placeholders.
                                    filterLibraries();
                                    addSpecialEntries();
                                    resultLiveData.postValue(new SelectAlbumResult(resultCode, errCode));
                                }
                                return;
                            }
                        }
                        break;
                }
                resultLiveData.postValue(new SelectAlbumResult(resultCode, errCode));
            }
        });
        this.request.execute();
    }

    public void setExtras(HashMap<String, HashMap<String, Object>> value) { this.extras = value; }
    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    /**
     * Every result posted in this class comes from the two-argument constructor, so pageIndex is
     * 0.
     */
    public class SelectAlbumResult extends ApiResult {
        private int pageIndex;

        SelectAlbumResult(ApiResult.ResultCode resultCode, String errCode) {
            this(resultCode, errCode, 0);
        }
        SelectAlbumResult(ApiResult.ResultCode resultCode, String errCode, int pageIndex) {
            super(resultCode, errCode);
            this.pageIndex = pageIndex;
        }
    }
}
