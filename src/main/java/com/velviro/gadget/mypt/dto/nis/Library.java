/*
 * Represents one library entry that is either an album or an album rack, read from the album or
 * the folder JSON key.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

public class Library extends CommonResponse {
    @SerializedName("album")
    private Album album;
    @SerializedName("folder")
    private AlbumRack albumRack;

    public Album getAlbum() {
        return album;
    }

    public AlbumRack getAlbumRack() {
        return albumRack;
    }

    // 0 for an album, 1 for an album rack
    public int getLibraryType() {
        // Only album decides the type, so the result is still 1 when both album and albumRack are
        // null.
        if (getAlbum() != null) {
            return 0;
        } else {
            return 1;
        }
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public void setAlbumRack(AlbumRack albumRack) {
        this.albumRack = albumRack;
    }
}
