/*
 * Default item sort update response: Gson binds the JSON object under UpdateDefaultItemSort to
 * updateDefaultItemSort, and the shared response fields come from NisAPIResponse.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

/**
 * アルバム内の初期表示ソート変更のレスポンスクラス
 */
public class ResUpdateDefaultItemSort extends NisAPIResponse {

    @SerializedName("UpdateDefaultItemSort")
    private UpdateDefaultItemSort updateDefaultItemSort;

    public UpdateDefaultItemSort getUpdateDefaultItemSort() {
        return updateDefaultItemSort;
    }

    public void setUpdateDefaultItemSort(UpdateDefaultItemSort updateDefaultItemSort) {
        this.updateDefaultItemSort = updateDefaultItemSort;
    }

}
