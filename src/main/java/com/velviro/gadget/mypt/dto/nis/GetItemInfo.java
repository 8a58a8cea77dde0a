/*
 * Holds item details that Gson reads as a list of one-key maps. The getter flattens them into a
 * new list, and the setter rebuilds that nested form from a flat list.
 */
package com.velviro.gadget.mypt.dto.nis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class GetItemInfo extends CommonResponse {
    /**
     * Bound to the JSON key "itemsInfo", spelled differently from the accessor names.
     */
    @SerializedName("itemsInfo")
    private List<Map<String, ItemInfo>> itemInfoList; // アイテム情報リストマップ

    /**
     * DTOクラスのリストで返す
     *
     * @return itemリスト
     */
    public List<ItemInfo> getItemInfo() {
        List<ItemInfo> itemInfo = new ArrayList<>();
        if (itemInfoList != null) {
            for (Map<String, ItemInfo> map : itemInfoList) {
                for (Map.Entry<String, ItemInfo> entry : map.entrySet()) {
                    // Drops null map values and returns an empty list when nothing was parsed.
                    if (entry.getValue() instanceof ItemInfo) itemInfo.add(entry.getValue());
                }
            }
        }
        return itemInfo;
    }

    /**
     * Each entry goes into its own map under "itemInfo", replacing any earlier list. A null
     * argument throws NullPointerException.
     */
    public void setItemInfo(List<ItemInfo> itemInfo) {
        List<Map<String, ItemInfo>> list = new ArrayList<>();
        for (ItemInfo info : itemInfo) {
            Map<String, ItemInfo> map = new HashMap<>();
            map.put("itemInfo", info);
            list.add(map);
        }
        this.itemInfoList = list;
    }
}
