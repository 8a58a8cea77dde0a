package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

/**
 * GetGroupAlbumItems payload: one page of the items of a group.
 */
public class GetGroupAlbumItems extends ItemsCommonResponse {
    @SerializedName("itemCount")
    private int itemCount;

    public int getItemCount() {
        return itemCount;
    }
}
