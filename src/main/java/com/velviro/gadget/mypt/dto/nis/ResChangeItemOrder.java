/*
 * Wraps the ChangeItemOrder payload of a response together with the inherited status and
 * SystemError. The capitalized payload key must match the JSON exactly.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

public class ResChangeItemOrder extends NisAPIResponse {
    @SerializedName("ChangeItemOrder")
    private ChangeItemOrder changeItemOrder;

    public ChangeItemOrder getChangeItemOrder() {
        return changeItemOrder;
    }

    public void setChangeItemOrder(ChangeItemOrder changeItemOrder) {
        this.changeItemOrder = changeItemOrder;
    }

}
