/*
 * Default setting update response: Gson binds the JSON object under UpdateDefaultSetting to
 * updateDefaultSetting, and the shared response fields come from NisAPIResponse.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

/**
 * アルバムの初期表示の設定変更のレスポンスクラス
 */
public class ResUpdateDefaultSetting extends NisAPIResponse {

    @SerializedName("UpdateDefaultSetting")
    private UpdateDefaultSetting updateDefaultSetting;

    public UpdateDefaultSetting getUpdateDefaultSetting() {
        return updateDefaultSetting;
    }

    public void setUpdateDefaultSetting(UpdateDefaultSetting updateDefaultSetting) {
        this.updateDefaultSetting = updateDefaultSetting;
    }

}
