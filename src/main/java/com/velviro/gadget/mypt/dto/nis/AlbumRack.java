/*
 * Holds one album rack as Gson reads it from JSON. It carries item and album counts, and its
 * thumbnails arrive as a list of small maps. As in Album, the thumbnail getter and setter convert
 * between that nested form and a flat list. The rack name is kept raw and unescaped on read.
 */
package com.velviro.gadget.mypt.dto.nis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.HtmlEntities;

import com.google.gson.annotations.SerializedName;

public class AlbumRack {
    @SerializedName("id")
    private String albumRackId; // アルバムラックID
    @SerializedName("name")
    private String albumRackName; // アルバムラック名
    @SerializedName("thumbUrls")
    private List<Map<String, ThumbUrl>> thumbUrlList; // サムネイルURLリストマップ
    @SerializedName("itemCount")
    private int itemCount; // アルバムラックに含まれるアイテム数
    @SerializedName("albumCount")
    private int albumCount; // アルバムラックに含まれるアルバム数
    private int validFlg; // 有効無効フラグ

    public int getAlbumCount() {
        return albumCount;
    }

    public String getAlbumRackId() {
        return albumRackId;
    }

    /**
     * Unescapes on every read, so this can differ from the string passed to setAlbumRackName.
     */
    public String getAlbumRackName() {
        return HtmlEntities.unescapeNamedEntities(albumRackName);
    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * Flattens every map's values into a new list, in list order and then map iteration order. It
     * returns an empty list when the field is null and skips null values through the instanceof
     * test.
     */
    public List<ThumbUrl> getThumbUrlList() {
        List<ThumbUrl> thumbUrls = new ArrayList<>();
        if (thumbUrlList != null) {
            for (Map<String, ThumbUrl> thumbUrlMap : thumbUrlList) {
                for (Map.Entry<String, ThumbUrl> entry : thumbUrlMap.entrySet()) {
                    if (entry.getValue() instanceof ThumbUrl) thumbUrls.add(entry.getValue());
                }
            }
        }
        return thumbUrls;
    }

    public int getValidFlg() {
        return validFlg;
    }

    public void setAlbumCount(int albumCount) {
        this.albumCount = albumCount;
    }

    public void setAlbumRackId(String albumRackId) {
        this.albumRackId = albumRackId;
    }

    public void setAlbumRackName(String albumRackName) {
        this.albumRackName = albumRackName;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    /**
     * Stores each element in a one-entry map keyed "thumbUrl", replacing any earlier list. A null
     * argument throws NullPointerException.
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

    public void setValidFlg(int validFlg) {
        this.validFlg = validFlg;
    }
}
