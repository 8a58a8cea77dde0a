/*
 * Rotation update response: Gson binds the JSON key UpdateRotation to an UpdateRotation object,
 * and the rest comes from NisAPIResponse.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

/**
 * アイテムの回転設定変更のレスポンスクラス
 */
public class ResUpdateRotation extends NisAPIResponse {

    @SerializedName("UpdateRotation")
    private UpdateRotation updateRotation;

    public UpdateRotation getUpdateRotation() {
        return updateRotation;
    }

    public void setUpdateRotation(UpdateRotation updateRotation) {
        this.updateRotation = updateRotation;
    }

}
