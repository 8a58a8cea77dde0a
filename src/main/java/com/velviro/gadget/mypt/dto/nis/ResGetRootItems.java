package com.velviro.gadget.mypt.dto.nis;

import o0.c_2;

public class ResGetRootItems extends NisAPIItemCountResponse {
    /**
     * The field is named getRootItemList, though its accessors are getGetRootItems and
     * setGetRootItems.
     */
    @c_2("GetRootItems")
    private GetRootItems getRootItemList;

    public GetRootItems getGetRootItems() {
        return getRootItemList;
    }

    public void setGetRootItems(GetRootItems getRootItemList) {
        this.getRootItemList = getRootItemList;
    }
}
