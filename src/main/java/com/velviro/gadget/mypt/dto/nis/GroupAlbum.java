/*
 * Holds one group album: a group name and value, an item count and thumbnails that arrive as a
 * list of small maps. The thumbnail getter flattens those maps into a new list, and the setter
 * rebuilds them from a flat list.
 */
package com.velviro.gadget.mypt.dto.nis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class GroupAlbum {
    private String groupName;
    @SerializedName("groupValue")
    private String groupValue;
    @SerializedName("itemCount")
    private int itemCount; // アルバムに含まれるアイテム数
    @SerializedName("thumbUrls")
    private List<Map<String, ThumbUrl>> thumbUrlList; // サムネイルURLリストマップ
    private String sortBy; // 並び替え基準
    private String sortOrder; // 並び替え昇順
    private int validFlg;

    public String getGroupName() {
        return groupName;
    }

    public String getGroupValue() {
        return groupValue;
    }

    public int getItemCount() {
        return itemCount;
    }

    public String getSortBy() {
        return sortBy;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * Gathers each map's values into a fresh list, in list order and then map iteration order. A
     * null field gives an empty list, and null values fail the instanceof test and are left out.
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

    public int getValidFlg() {
        return validFlg;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupValue(String groupValue) {
        this.groupValue = groupValue;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Puts each element into its own one-entry map keyed "thumbUrl" and replaces any earlier list.
     * Setting [t1,null] therefore reads back as [t1]. A null argument throws NullPointerException.
     */
    public void setThumbUrlList(List<ThumbUrl> thumbUrlList) {
        List<Map<String, ThumbUrl>> list = new ArrayList<>();
        for (ThumbUrl thumbUrl : thumbUrlList) {
            Map<String, ThumbUrl> map = new HashMap<>();
            map.put("thumbUrl", thumbUrl);
            list.add(map);
        }
        this.thumbUrlList = list;
    }

    public void setValidFlg(int validFlg) {
        this.validFlg = validFlg;
    }
}
