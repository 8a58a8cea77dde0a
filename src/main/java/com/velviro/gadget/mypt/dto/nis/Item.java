/*
 * Holds one item as Gson reads it from JSON, with each field bound to the key in its annotation.
 * Every accessor stores or returns the value unchanged. Numeric values kept as int default to 0
 * when their key is absent. The two dates are boxed and stay null. The thumbnail is a single
 * object rather than the list of maps used by Album.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

public class Item {
    @SerializedName("itemId")
    private String itemId; // アイテムID
    @SerializedName("itemType")
    private String itemType; // アイテム種別
    @SerializedName("title")
    private String title; // アイテムタイトル
    /**
     * The JSON keys here are snake case, so renaming the annotation and not the field changes
     * which key is read.
     */
    @SerializedName("res_w")
    private int resW; // 横解像度
    @SerializedName("res_h")
    private int resH; // 縦解像度
    @SerializedName("fileExt")
    private String fileExt; // ファイル種別拡張子
    @SerializedName("direction")
    private String direction; // 方位
    /**
     * Latitude and longitude stay as strings and are not parsed or range-checked here.
     */
    @SerializedName("latitude")
    private String latitude; // 緯度
    @SerializedName("longitude")
    private String longitude; // 経度
    /**
     * Kept apart from shotDate and never checked against it.
     */
    @SerializedName("shotDateFlg")
    private int shotDateFlg; // 撮影日時フラグ
    /**
     * Boxed Long, so a missing or null key leaves null instead of 0.
     */
    @SerializedName("shotDate")
    private Long shotDate; // アイテム撮影時間
    @SerializedName("uploadDate")
    private Long uploadDate; // アイテムアップ時間
    @SerializedName("orient")
    private int orient; // アイテム向き情報
    /**
     * A single object, so Gson fails if this key holds an array.
     */
    @SerializedName("thumbUrl")
    private ThumbUrl thumbUrl;
    @SerializedName("rating")
    private int rating;
    @SerializedName("captionFlg")
    private int captionFlg;
    @SerializedName("nmsPara")
    private String nmsPara;

    public int getCaptionFlg() {
        return captionFlg;
    }

    public String getDirection() {
        return direction;
    }

    public String getFileExt() {
        return fileExt;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getNmsPara() {
        return nmsPara;
    }

    public int getOrient() {
        return orient;
    }

    public int getRating() {
        return rating;
    }

    public int getResH() {
        return resH;
    }

    public int getResW() {
        return resW;
    }

    /**
     * Can return null, and assigning it to a long unboxes it and throws NullPointerException.
     */
    public Long getShotDate() {
        return shotDate;
    }

    public int getShotDateFlg() {
        return shotDateFlg;
    }

    public ThumbUrl getThumbUrl() {
        return thumbUrl;
    }

    public String getTitle() {
        return title;
    }

    /**
     * May also be null when the key was absent, like getShotDate.
     */
    public Long getUploadDate() {
        return uploadDate;
    }

    public void setCaptionFlg(int captionFlg) {
        this.captionFlg = captionFlg;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setNmsPara(String nmsPara) {
        this.nmsPara = nmsPara;
    }

    public void setOrient(int orient) {
        this.orient = orient;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setResH(int resH) {
        this.resH = resH;
    }

    public void setResW(int resW) {
        this.resW = resW;
    }

    public void setShotDate(Long shotDate) {
        this.shotDate = shotDate;
    }

    public void setShotDateFlg(int shotDateFlg) {
        this.shotDateFlg = shotDateFlg;
    }

    public void setThumbUrl(ThumbUrl thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUploadDate(Long uploadDate) {
        this.uploadDate = uploadDate;
    }
}
