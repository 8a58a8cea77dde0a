/*
 * Pairs an item id with a result value read from JSON. The key returnValue is bound to the field
 * named value, so that link exists only in the annotation.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

public class ItemStatus {
    @SerializedName("itemId")
    private String itemId;
    @SerializedName("returnValue")
    private String value;

    public String getItemId() {
        return itemId;
    }

    public String getValue() {
        return value;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
