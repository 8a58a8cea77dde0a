/*
 * Cover item update response: Gson reads the UpdateCoverItem JSON object into updateCoverItem,
 * next to the fields inherited from NisAPIResponse.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

/**
 * アルバムの表紙設定変更のレスポンスクラス
 */
public class ResUpdateCoverItem extends NisAPIResponse {

    @SerializedName("UpdateCoverItem")
    private UpdateCoverItem updateCoverItem;

    public UpdateCoverItem getUpdateCoverItem() {
        return updateCoverItem;
    }

    public void setUpdateCoverItem(UpdateCoverItem updateCoverItem) {
        this.updateCoverItem = updateCoverItem;
    }

}
