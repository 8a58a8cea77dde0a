/*
 * Wraps the payload read from the plural GetItemsInfo key into the singular-named getItemInfo
 * field, and only the annotation ties the two together.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

public class ResGetItemInfo extends NisAPIResponse {
    @SerializedName("GetItemsInfo")
    private GetItemInfo getItemInfo;

    public GetItemInfo getGetItemInfo() {
        return getItemInfo;
    }

    public void setGetItemInfo(GetItemInfo getItemInfo) {
        this.getItemInfo = getItemInfo;
    }
}
