/*
 * Wraps the GetAllItems payload and inherits the item count, existence flag and item id, as well
 * as status and SystemError.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

public class ResGetAllItems extends NisAPIItemCountResponse {
    @SerializedName("GetAllItems")
    private GetAllItems getAllItems;

    public GetAllItems getGetAllItems() {
        return getAllItems;
    }

    public void setGetAllItems(GetAllItems getAllItems) {
        this.getAllItems = getAllItems;
    }
}
