/*
 * Holds a single album's details. It extends the CommonResponse of the ga package rather than the
 * nis one its neighbours extend. No field is annotated, so Gson matches JSON keys to field names
 * under its naming policy, and every accessor returns or stores the value unchanged.
 */
package com.velviro.gadget.mypt.dto.nis;

public class GetAlbumInfo extends com.velviro.gadget.mypt.dto.ga.CommonResponse {
    /**
     * Unlike Album, the type and the track flag are ints here. The thumbnails are also one
     * ThumbUrl object rather than a list of maps, so Gson fails on a response whose thumbUrls
     * holds an array.
     */
    private int albumType;
    private String id;
    private int itemCount;
    private String name;
    private String parentId;
    private String sortBy;
    private String sortOrder;
    private String thumbItemId;
    private ThumbUrl thumbUrls;
    private int trackFlg;

    public int getAlbumType() {
        return albumType;
    }

    public String getId() {
        return id;
    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * Returned as stored, without the entity unescaping that Album applies to its name.
     */
    public String getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public String getSortBy() {
        return sortBy;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public String getThumbItemId() {
        return thumbItemId;
    }

    public ThumbUrl getThumbUrls() {
        return thumbUrls;
    }

    public int getTrackFlg() {
        return trackFlg;
    }

    public void setAlbumType(int albumType) {
        this.albumType = albumType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setThumbItemId(String thumbItemId) {
        this.thumbItemId = thumbItemId;
    }

    public void setThumbUrls(ThumbUrl thumbUrls) {
        this.thumbUrls = thumbUrls;
    }

    public void setTrackFlg(int trackFlg) {
        this.trackFlg = trackFlg;
    }
}
