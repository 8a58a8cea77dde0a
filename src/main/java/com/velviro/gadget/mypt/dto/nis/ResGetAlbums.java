package com.velviro.gadget.mypt.dto.nis;

import o0.c_2;

/**
 * Extends the plain response with no item-count fields. It holds only status, systemError and
 * getAlbums.
 */
public class ResGetAlbums extends NisAPIResponse {
    @c_2("GetAlbums")
    private GetAlbums getAlbums;

    public GetAlbums getGetAlbums() {
        return getAlbums;
    }

    public void setGetAlbums(GetAlbums getAlbums) {
        this.getAlbums = getAlbums;
    }
}
