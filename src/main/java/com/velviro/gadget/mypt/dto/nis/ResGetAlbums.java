/*
 * Wraps the GetAlbums payload, read from the GetAlbums key, with the inherited status and
 * SystemError fields.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

public class ResGetAlbums extends NisAPIResponse {
    @SerializedName("GetAlbums")
    private GetAlbums getAlbums;

    public GetAlbums getGetAlbums() {
        return getAlbums;
    }

    public void setGetAlbums(GetAlbums getAlbums) {
        this.getAlbums = getAlbums;
    }
}
