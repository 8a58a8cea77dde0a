package com.velviro.gadget.mypt.dto.nis;

import o0.c_2;

public class ResChangeItemOrder extends NisAPIResponse {
    /**
     * The annotation string is "ChangeItemOrder", with a capital C, unlike the field.
     */
    @c_2("ChangeItemOrder")
    private ChangeItemOrder changeItemOrder;

    public ChangeItemOrder getChangeItemOrder() {
        return changeItemOrder;
    }

    public void setChangeItemOrder(ChangeItemOrder changeItemOrder) {
        this.changeItemOrder = changeItemOrder;
    }

}
