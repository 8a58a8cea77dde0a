package com.velviro.gadget.mypt.dto.nis;

import o0.c_2;

/**
 * Extends the item-count response, so it also carries existItemFlg, itemCount and itemId.
 */
public class ResGetAlbumItems extends NisAPIItemCountResponse {
    @c_2("GetAlbumItems")
    private GetAlbumItems getAlbumItems;

    public GetAlbumItems getGetAlbumItems() {
        return getAlbumItems;
    }

    public void setGetAlbumItems(GetAlbumItems getAlbumItems) {
        this.getAlbumItems = getAlbumItems;
    }
}
