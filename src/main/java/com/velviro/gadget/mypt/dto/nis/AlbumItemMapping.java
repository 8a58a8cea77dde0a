/*
 * Plain holder that pairs an album ID with an item ID and that item's sortIndex, with no Gson
 * annotations and no logic beyond getters and setters.
 */
package com.velviro.gadget.mypt.dto.nis;

/**
 * アルバムとアイテムのマッピング
 */
public class AlbumItemMapping {
    private String albumId;
    private String itemId;
    /**
     * An int, so it reads as 0 until it is set.
     */
    private int sortIndex;

    public String getAlbumId() {
        return albumId;
    }

    public String getItemId() {
        return itemId;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }
}
