/*
 * Wraps the GetFolderAlbums payload. The field has no setter, so it gets its value from Gson's
 * deserialization.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

public class ResGetFolderAlbums extends NisAPIResponse {
    @SerializedName("GetFolderAlbums")
    private GetFolderAlbums getFolderAlbums;

    public GetFolderAlbums getGetFolderAlbums() {
        return getFolderAlbums;
    }
}
