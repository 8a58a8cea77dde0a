package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

/**
 * GetAlbumItems payload: the album and one page of its items.
 */
public class GetAlbumItems extends ItemsCommonResponse {
    @SerializedName("album")
    private Album album;

    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }
}
