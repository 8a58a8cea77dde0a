package com.velviro.gadget.mypt.dto.nis;

import o0.c_2;

/**
 * Also carries existItemFlg, itemCount and itemId, inherited from NisAPIItemCountResponse.
 */
public class ResGetAllItems extends NisAPIItemCountResponse {
    @c_2("GetAllItems")
    private GetAllItems getAllItems;

    public GetAllItems getGetAllItems() {
        return getAllItems;
    }

    public void setGetAllItems(GetAllItems getAllItems) {
        this.getAllItems = getAllItems;
    }
}
