/*
 * Reads the itemStatus array, whose entries are maps from a key to an ItemStatus, and gives
 * callers a flat list of those statuses.
 */
package com.velviro.gadget.mypt.dto.nis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class ItemStatusCommonResponse extends CommonResponse {
    @SerializedName("itemStatus")
    private List<Map<String, ItemStatus>> itemStatusList;

    /**
     * Builds a new list on each call. For [{"a":s1},{"b":s2,"c":s3}] it returns s1, s2, s3, in
     * array order and within each map in that map's iteration order. A null array gives an empty
     * list, and values that are not ItemStatus are skipped.
     */
    public List<ItemStatus> getItemStatusList() {
        List<ItemStatus> newItemStatusList = new ArrayList<>();
        if (itemStatusList == null) {
            return newItemStatusList;
        }
        for (Map m : itemStatusList) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) m).entrySet()){
                if (entry.getValue() instanceof ItemStatus) {
                    newItemStatusList.add((ItemStatus) entry.getValue());
                }
            }
        }
        return newItemStatusList;
    }
}
