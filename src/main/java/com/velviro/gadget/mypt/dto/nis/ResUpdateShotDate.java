/*
 * Shot date update response built on ResUpdateInfo: Gson binds UpdateShotDate from its JSON key,
 * while shotDate has no SerializedName and stays 0 if never set.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

/**
 * アイテムの撮影日付変更のレスポンスクラス
 */
public class ResUpdateShotDate extends ResUpdateInfo {
    private long shotDate;
    @SerializedName("UpdateShotDate")
    private UpdateShotDate updateShotDate;

    public long getShotDate() {
        return shotDate;
    }

    public UpdateShotDate getUpdateShotDate() {
        return updateShotDate;
    }

    public void setShotDate(long shotDate) {
        this.shotDate = shotDate;
    }

    public void setUpdateShotDate(UpdateShotDate updateShotDate) {
        this.updateShotDate = updateShotDate;
    }
}
