package com.velviro.gadget.mypt.dto.nis;

import json.JsonName;

/**
 * アイテムの回転設定変更のレスポンスクラス
 */
public class ResUpdateRotation extends NisAPIResponse {

    /**
     * UpdateRotation extends ItemStatusCommonResponse, while the other update payloads extend
     * CommonResponse.
     */
    @JsonName("UpdateRotation")
    private UpdateRotation updateRotation;

    public UpdateRotation getUpdateRotation() {
        return updateRotation;
    }

    public void setUpdateRotation(UpdateRotation updateRotation) {
        this.updateRotation = updateRotation;
    }

}
