package com.velviro.gadget.mypt.dto.nis;

/**
 * Base of the item update responses. The task copies the updated item's id onto it.
 */
public class ResUpdateInfo extends NisAPIResponse {
    private String itemId;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
