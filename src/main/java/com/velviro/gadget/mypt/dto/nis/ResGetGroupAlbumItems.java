package com.velviro.gadget.mypt.dto.nis;

import o0.c_2;

/**
 * Extends the item-count response, so it also carries existItemFlg, itemCount and itemId.
 */
public class ResGetGroupAlbumItems extends NisAPIItemCountResponse {
    @c_2("GetGroupAlbumItems")
    private GetGroupAlbumItems getGroupAlbumItems;

    public GetGroupAlbumItems getGetGroupAlbumItems() {
        return getGroupAlbumItems;
    }

    public void setGetGroupAlbumItems(GetGroupAlbumItems getGroupAlbumItems) {
        this.getGroupAlbumItems = getGroupAlbumItems;
    }
}
