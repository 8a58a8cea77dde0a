/*
 * Holds the state of the screen shown after a share URL is made: the original and short URLs from
 * the bundle, which one is shown, the posting flags and the share settings. setUrlType keeps the
 * url type, the shortUrl LiveData and the label in displayedUrl in step. createShare requests the
 * root library and posts a ShareUrlResult telling whether the first entry's album type equals
 * MODE_FOUR, with its id. Observers read the result through getResult and reset it with
 * clearResult.
 */
package com.velviro.gadget.mypt.viewmodel.nis;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.dto.nis.Album;
import com.velviro.gadget.mypt.dto.nis.Library;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.dto.nis.ResGetRootLibrary;
import com.velviro.gadget.mypt.viewmodel.ExtensionMutableLiveData;
import com.velviro.gadget.mypt.viewmodel.ViewModelFromBundle;

import api.request.BaseListItem;
import app.model2.MediaObject;
import app.model.ShareSettings;
import app.model.ShareSettings.ShareMode;
import app.nis.request.ApiTask;
import app.nis.request.GetRootLibraryTask;
import app.model.ApiResult;

import java.util.HashMap;

public class CompleteShareUrlViewModel extends ViewModelFromBundle {
    private  boolean isPostedPhoto;
    private boolean isPostedPhotosAlbum;

    private ShareSettings shareInfo;

    /**
     * Only Original and Short are put in the map, and urlType starts as Short to match the first
     * shortUrl value.
     */
    private ShareMode urlType = ShareMode.Short;
    private HashMap<ShareMode, String> urls = new HashMap<>();
    /**
     * After setUrlType this holds the URL of whichever mode is selected, not only the short one.
     */
    public MutableLiveData<String> shortUrl = new MutableLiveData<>();
    /**
     * Carries the label string of the selected mode, not the URL itself.
     */
    public ExtensionMutableLiveData displayedUrl = new ExtensionMutableLiveData();

    private MediaObject selection;
    private String[] createdAlbumNames;

    /**
     * Stays null until createShare's callback posts, and clearResult posts null again, so
     * observers must accept null.
     */
    private MutableLiveData<ApiResult> resultLiveData = new MutableLiveData<>();

    public ApiTask request;

    public CompleteShareUrlViewModel(Bundle bundle) {
        super(bundle);
        // Bundle.getString gives null for an absent key, so a missing URL leaves a null map value;
        // getBoolean below defaults to false the same way.
        this.urls.put(ShareMode.Original, bundle.getString("ARGUMENT_SHARE_URL_ORIGINAL"));
        this.urls.put(ShareMode.Short, bundle.getString("ARGUMENT_SHARE_URL_SHORT"));
        // setValue applies at once, so the first observer already sees the short URL; later
        // changes go through postValue.
        this.shortUrl.setValue(bundle.getString("ARGUMENT_SHARE_URL_SHORT"));
        this.displayedUrl.setResourceId(ShareMode.getLabelResId(this.urlType));
        this.isPostedPhoto = bundle.getBoolean("ARGUMENT_IS_POSTED_PHOTO_FLG");
        this.isPostedPhotosAlbum = bundle.getBoolean("ARGUMENT_IS_POSTED_PHOTOS_ALBUM_FLG");
        // getTitle formats with shareInfo.getMessage() whenever the photo flag is false, so album
        // shares need this value.
        this.shareInfo = (ShareSettings)bundle.getSerializable("ARGUMENT_SHARE_INFO");
    }

    public void clearResult() {
        resultLiveData.postValue(null);
    }

    /**
     * 画面タイトル名の取得
     */
    public String getTitle() {
        // The photo flag wins: a posted photo gets the created-URL title even when album names
        // were set.
        if( this.isPostedPhoto ) {
            return MyptApplication.getAppString(R.string.created_shared_url);
        }
        else if( this.createdAlbumNames != null ) {
            return String.format(MyptApplication.getAppString(R.string.shared_create_album), this.shareInfo.getMessage());
        }
        else {
            return String.format(MyptApplication.getAppString(R.string.shared_album), this.shareInfo.getMessage());
        }
    }

    public boolean isPostedPhoto() {
        return isPostedPhoto;
    }
    public boolean isPostedPhotosAlbum() {
        return isPostedPhotosAlbum;
    }
    public MediaObject getSelection() {
        return this.selection;
    }
    public String[] getCreatedAlbumNames() {
        return this.createdAlbumNames;
    }

    public LiveData<ApiResult> getResult() {
        return resultLiveData;
    }
    /**
     * パーマリンクURLの取得
     */
    public String getOriginalUrl() {
        return this.urls.get(ShareMode.Original);
    }
    /**
     * URL種別の取得
     */
    public ShareMode getUrlType() {
        return this.urlType;
    }
    /**
     * 共有時の今回の指定情報を取得します。
     */
    public ShareSettings getShareInfo() {
        return this.shareInfo;
    }

    public void setSelection(MediaObject value) {
        this.selection = value;
    }
    public void setCreatedAlbumNames(String[] value) {
        this.createdAlbumNames = value;
    }
    /**
     * URL種別を指定URLの種別に変更します
     */
    public void setUrlType(ShareMode value) {
        // Example: passing Original posts the original URL into shortUrl and the Original label
        // into displayedUrl; both are posted, so observers see them later on the main thread.
        this.urlType = value;
        this.shortUrl.postValue(this.urls.get(value));
        this.displayedUrl.setResourceId(ShareMode.getLabelResId(value));
    }

    /**
     * ルートライブラリを取得し、先頭アルバムが投稿アルバム種別かを結果に設定します
     */
    public void createShare() {
        this.request = new GetRootLibraryTask(1);
        ApiTask task = new GetRootLibraryTask(1);
        task.setCallback(new ApiTask.Callback() {
            @Override
            public void onResult(ApiResult.ResultCode resultCode, String errCode, NisAPIResponse dto) {
                switch( resultCode ) {
                    case SUCCESS:
                        // Only error code NSSCS00001 is handled here; any other code breaks out
                        // and gets the plain result below.
                        switch( errCode ) {
                            case "NSSCS00001":
                            {
                                // Reads only the first entry of the root library list, cast to
                                // Library, and takes its album.
                                Album album =  ((Library)((ResGetRootLibrary)dto).getGetRootLibrary().getRootLibraryList().get(0)).getAlbum();
                                // The album type is a numeric string; when it equals MODE_FOUR the
                                // result carries true and the album id, otherwise false and null.
                                if( Integer.parseInt(album.getAlbumType()) == BaseListItem.MODE_FOUR ) {
                                    resultLiveData.postValue(new ShareUrlResult(resultCode, errCode, true, album.getAlbumId()));
                                }
                                else {
                                    resultLiveData.postValue(new ShareUrlResult(resultCode, errCode, false, null));
                                }
                                // Returning skips the post at the end, so one result is posted per
                                // response.
                                return;
                            }
                        }
                        break;
                }
                // Reached for non-SUCCESS codes and other error codes, leaving postedAlbum false
                // and albumId null.
                resultLiveData.postValue(new ShareUrlResult(resultCode, errCode));
            }
        });
        ApiTask.enqueue(task);
    }

    /**
     * Returns an Android visibility constant that hides the bound view for a posted photos album.
     */
    public int getVisibility() {
        if(isPostedPhotosAlbum) {
            return View.GONE;
        }

        return View.VISIBLE;
    }

    /**
     * A non-static inner class, so each result keeps a reference to the view model that made it.
     */
    public class ShareUrlResult extends ApiResult {
        private boolean postedAlbum;
        private String albumId;

        ShareUrlResult(ApiResult.ResultCode resultCode, String errCode) {
            super(resultCode, errCode);
        }
        ShareUrlResult(ApiResult.ResultCode resultCode, String errCode, boolean postedAlbum, String albumId) {
            super(resultCode, errCode);
            this.postedAlbum = postedAlbum;
            this.albumId = albumId;
        }
        public String getAlbumId() {
            return this.albumId;
        }
        public boolean isPostedAlbum() {
            return this.postedAlbum;
        }
    }
}
