/*
 * Response holder for the user capacity request: Gson fills getUserCapacity from the JSON key
 * GetUserCapacity, alongside the fields inherited from NisAPIResponse.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

/**
 * ユーザ使用容量詳細取得のレスポンスクラス
 */
public class ResGetUserCapacity extends NisAPIResponse {

    @SerializedName("GetUserCapacity")
    private GetUserCapacity getUserCapacity;

    public GetUserCapacity getGetUserCapacity() {
        return getUserCapacity;
    }

    public void setGetUserCapacity(GetUserCapacity getUserCapacity) {
        this.getUserCapacity = getUserCapacity;
    }

}
