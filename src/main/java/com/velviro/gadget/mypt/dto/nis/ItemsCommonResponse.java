/*
 * Carries a response's item ids as one comma-separated string and its items as an array of
 * single-key maps, and converts both into plain Java forms. getItems and setItems mirror each
 * other: setItems wraps each Item under the key item, and getItems unwraps every Item value from
 * every map.
 */
package com.velviro.gadget.mypt.dto.nis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class ItemsCommonResponse extends CommonResponse {
    @SerializedName("itemIdList")
    private String itemIdList;
    /**
     * Refilled with the same ids on each getItemIdList call, replacing any earlier list.
     */
    private List<String> itemIdStrList;
    @SerializedName("items")
    private List<Map<String, Item>> items;

    public String[] getItemIdList() {
        itemIdStrList = new ArrayList<>();
        if (itemIdList != null) {
            // A limit of 0 drops trailing empty strings, so "a,b,," gives {"a","b"}, while "a,,b"
            // keeps the empty middle entry. Spaces around commas are kept.
            String[] itemIdStrArray = itemIdList.split(",", 0);
            for (String itemIdStr : itemIdStrArray) {
                itemIdStrList.add(itemIdStr);
            }
            return itemIdStrArray;
        }
        // Returns null, not an empty array, when the key was absent, so callers must check.
        return null;
    }

    public List<Item> getItems() {
        List<Item> newItemList = new ArrayList<>();
        if (items != null) {
            for (Map m : items) {
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) m).entrySet()) {
                    if (entry.getValue() instanceof Item) {
                        newItemList.add((Item) entry.getValue());
                    }
                }
            }
        }
        return newItemList;
    }

    public void setItems(List<Item> items) {
        List<Map<String, Item>> newItems = new ArrayList<>();
        // items must not be null; an empty list yields an empty array of maps.
        for (Item item : items) {
            Map<String, Item> itemElement = new HashMap<>();
            itemElement.put("item", item);
            newItems.add(itemElement);
        }
        this.items = newItems;
    }
}
