/*
 * Holds one album as Gson reads it from JSON, with each annotated field bound to the key named in
 * its annotation. Thumbnails arrive as a list of small maps. The thumbnail getter and setter
 * convert between that nested form and a flat list, so callers only handle the flat one. The album
 * name is stored raw and is unescaped only when it is read.
 */
package com.velviro.gadget.mypt.dto.nis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.HtmlEntities;

import com.google.gson.annotations.SerializedName;

public class Album {
    @SerializedName("albumType")
    private String albumType; // アルバム種別
    @SerializedName("id")
    private String albumId; // アルバムID
    @SerializedName("name")
    private String albumName; // アルバム名
    @SerializedName("itemCount")
    private int itemCount; // アルバムに含まれるアイテム数
    @SerializedName("parentId")
    private String parentId; // 親ID
    @SerializedName("thumbItemId")
    private String thumbItemId; // サムネイルアイテムID
    @SerializedName("thumbUrls")
    private List<Map<String, ThumbUrl>> thumbUrlList; // サムネイルURLリストマップ
    @SerializedName("trackFlg")
    private String trackFlg; // 上位階層追跡有無
    @SerializedName("sortBy")
    private String sortBy; // 並び替え基準
    @SerializedName("sortOrder")
    private String sortOrder; // 並び替え昇順
    private int validFlg;

    public String getAlbumId() {
        return albumId;
    }

    /**
     * Passes the stored name through HtmlEntities.unescapeNamedEntities on every read instead of
     * once at store time, so this can return something other than the exact string given to
     * setAlbumName.
     */
    public String getAlbumName() {
        return HtmlEntities.unescapeNamedEntities(albumName);
    }

    public String getAlbumType() {
        return albumType;
    }

    public int getItemCount() {
        return itemCount;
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

    /**
     * Builds a new flat list on each call: maps in list order, then each map's values in its
     * iteration order. For example, [{a:t1,b:t2},{c:t3}] gives [t1,t2,t3]. A null field gives an
     * empty list, and the instanceof test drops null values. Changing the returned list leaves the
     * album untouched.
     */
    public List<ThumbUrl> getThumbUrlList() {
        List<ThumbUrl> thumbUrls = new ArrayList<>();
        if (thumbUrlList != null) {
            for (Map<String, ThumbUrl> map : thumbUrlList) {
                for (Map.Entry<String, ThumbUrl> entry : map.entrySet()) {
                    if (entry.getValue() instanceof ThumbUrl) thumbUrls.add(entry.getValue());
                }
            }
        }
        return thumbUrls;
    }

    public String getTrackFlg() {
        return trackFlg;
    }

    public int getValidFlg() {
        return validFlg;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public void setAlbumType(String albumType) {
        this.albumType = albumType;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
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

    /**
     * Wraps each element in its own one-entry map under the key "thumbUrl" and replaces any
     * earlier list, so the getter can flatten it again. A null argument throws
     * NullPointerException in the loop. Null elements are stored and later dropped by the getter,
     * so setting [t1,null,t2] reads back as [t1,t2].
     */
    public void setThumbUrlList(List<ThumbUrl> thumbUrlList) {
        List<Map<String, ThumbUrl>> list = new ArrayList<>();
        for (ThumbUrl thumbUrl : thumbUrlList) {
            Map<String, ThumbUrl> o = new HashMap<>();
            o.put("thumbUrl", thumbUrl);
            list.add(o);
        }
        this.thumbUrlList = list;
    }

    public void setTrackFlg(String trackFlg) {
        this.trackFlg = trackFlg;
    }

    public void setValidFlg(int validFlg) {
        this.validFlg = validFlg;
    }
}
