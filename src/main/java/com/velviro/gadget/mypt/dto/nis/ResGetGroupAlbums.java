package com.velviro.gadget.mypt.dto.nis;

import o0.c_2;

/**
 * Extends the plain response, so it has no item-count fields, only status and systemError.
 */
public class ResGetGroupAlbums extends NisAPIResponse {
    @c_2("GetGroupAlbums")
    private GetGroupAlbums getGroupAlbums;

    public GetGroupAlbums getGetGroupAlbums() {
        return getGroupAlbums;
    }

    public void setGetGroupAlbums(GetGroupAlbums getGroupAlbums) {
        this.getGroupAlbums = getGroupAlbums;
    }
}
