/*
 * Gson maps the JSON object under key GetRootLibrary into a GetRootLibrary; the remaining fields
 * come from the inherited NisAPIResponse.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

/**
 * ルートアルバム情報取得のレスポンスクラス
 */
public class ResGetRootLibrary extends NisAPIResponse {

    @SerializedName("GetRootLibrary")
    private GetRootLibrary getRootLibrary;

    public GetRootLibrary getGetRootLibrary() {
        return getRootLibrary;
    }

    public void setGetRootLibrary(GetRootLibrary getRootLibrary) {
        this.getRootLibrary = getRootLibrary;
    }

}
