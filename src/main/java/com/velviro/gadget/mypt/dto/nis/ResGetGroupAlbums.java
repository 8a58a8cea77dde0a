/*
 * Wraps the GetGroupAlbums payload with the inherited status and SystemError. Unlike the item
 * responses, it carries no count fields.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

public class ResGetGroupAlbums extends NisAPIResponse {
    @SerializedName("GetGroupAlbums")
    private GetGroupAlbums getGroupAlbums;

    public GetGroupAlbums getGetGroupAlbums() {
        return getGroupAlbums;
    }

    public void setGetGroupAlbums(GetGroupAlbums getGroupAlbums) {
        this.getGroupAlbums = getGroupAlbums;
    }
}
