package com.velviro.gadget.mypt.dto.nis;

import o0.c_2;

/**
 * getFolderAlbums is exposed only through its getter, as this class has no setter.
 */
public class ResGetFolderAlbums extends NisAPIResponse {
    @c_2("GetFolderAlbums")
    private GetFolderAlbums getFolderAlbums;

    public GetFolderAlbums getGetFolderAlbums() {
        return getFolderAlbums;
    }
}
