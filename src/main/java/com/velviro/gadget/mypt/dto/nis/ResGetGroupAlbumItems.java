/*
 * Wraps the GetGroupAlbumItems payload. It inherits the existence flag, item count and item id
 * from NisAPIItemCountResponse, plus status and SystemError from its base.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

public class ResGetGroupAlbumItems extends NisAPIItemCountResponse {
    @SerializedName("GetGroupAlbumItems")
    private GetGroupAlbumItems getGroupAlbumItems;

    public GetGroupAlbumItems getGetGroupAlbumItems() {
        return getGroupAlbumItems;
    }

    public void setGetGroupAlbumItems(GetGroupAlbumItems getGroupAlbumItems) {
        this.getGroupAlbumItems = getGroupAlbumItems;
    }
}
