package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

/**
 * GetAllItems payload: one page of items and the total item count.
 */
public class GetAllItems extends ItemsCommonResponse {
    @SerializedName("itemCount")
    private int itemCount;

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }
}
