/*
 * Wraps the DeleteItems payload, read from the DeleteItems key, alongside the inherited status and
 * SystemError fields.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

public class ResDeleteItems extends NisAPIResponse {
    @SerializedName("DeleteItems")
    private DeleteItems deleteItems;

    public DeleteItems getDeleteItems() {
        return deleteItems;
    }

    public void setDeleteItems(DeleteItems deleteItems) {
        this.deleteItems = deleteItems;
    }

}
