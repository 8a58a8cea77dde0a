/*
 * Wraps the ChangeLibraryOrder payload together with the inherited status and SystemError fields.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

public class ResChangeLibraryOrder extends NisAPIResponse {
    @SerializedName("ChangeLibraryOrder")
    private ChangeLibraryOrder changeLibraryOrder;

    public ChangeLibraryOrder getChangeLibraryOrder() {
        return changeLibraryOrder;
    }

    /**
     * Stores the given ChangeLibraryOrder in the field that getChangeLibraryOrder returns.
     */
    public void setGetAllLibraries(ChangeLibraryOrder changeLibraryOrder) {
        this.changeLibraryOrder = changeLibraryOrder;
    }
}
