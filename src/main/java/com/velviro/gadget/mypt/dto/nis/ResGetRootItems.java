/*
 * Wraps the GetRootItems payload in the field getRootItemList. It inherits the item count,
 * existence flag and item id, along with status and SystemError.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

public class ResGetRootItems extends NisAPIItemCountResponse {
    @SerializedName("GetRootItems")
    private GetRootItems getRootItemList;

    public GetRootItems getGetRootItems() {
        return getRootItemList;
    }

    public void setGetRootItems(GetRootItems getRootItemList) {
        this.getRootItemList = getRootItemList;
    }
}
