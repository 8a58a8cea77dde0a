/*
 * Plain data holder for one root library entry, carrying an album id, an album rack id, a library
 * type string and an int sort index. It holds no logic, and the sort index defaults to 0 when
 * unset.
 */
package com.velviro.gadget.mypt.dto.nis;

/**
 * アルバム、ボックス情報の詳細クラス
 */
public class RootLibrary {

    private String albumId;
    private String albumRackId;
    private String libraryType;
    private int sortIndex;

    public String getAlbumId() {
        return albumId;
    }

    public String getAlbumRackId() {
        return albumRackId;
    }

    public String getLibraryType() {
        return libraryType;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public void setAlbumRackId(String albumRackId) {
        this.albumRackId = albumRackId;
    }

    public void setLibraryType(String libraryType) {
        this.libraryType = libraryType;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

}
