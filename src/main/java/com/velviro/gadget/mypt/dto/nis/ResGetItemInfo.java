package com.velviro.gadget.mypt.dto.nis;

import o0.c_2;

public class ResGetItemInfo extends NisAPIResponse {
    /**
     * The annotation string is "GetItemsInfo", with plural Items, unlike the class and field
     * names.
     */
    @c_2("GetItemsInfo")
    private GetItemInfo getItemInfo;

    public GetItemInfo getGetItemInfo() {
        return getItemInfo;
    }

    public void setGetItemInfo(GetItemInfo getItemInfo) {
        this.getItemInfo = getItemInfo;
    }
}
