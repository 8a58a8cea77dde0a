/*
 * Wraps the GetAlbumItems payload. Through NisAPIItemCountResponse it also carries the existence
 * flag, item count and item id, beside status and SystemError.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

public class ResGetAlbumItems extends NisAPIItemCountResponse {
    @SerializedName("GetAlbumItems")
    private GetAlbumItems getAlbumItems;

    public GetAlbumItems getGetAlbumItems() {
        return getAlbumItems;
    }

    public void setGetAlbumItems(GetAlbumItems getAlbumItems) {
        this.getAlbumItems = getAlbumItems;
    }
}
