package com.velviro.gadget.mypt.dto.nis;

import o0.c_2;

public class ResChangeLibraryOrder extends NisAPIResponse {
    @c_2("ChangeLibraryOrder")
    private ChangeLibraryOrder changeLibraryOrder;

    public ChangeLibraryOrder getChangeLibraryOrder() {
        return changeLibraryOrder;
    }

    /**
     * Writes changeLibraryOrder, which is the value getChangeLibraryOrder returns.
     */
    public void setGetAllLibraries(ChangeLibraryOrder changeLibraryOrder) {
        this.changeLibraryOrder = changeLibraryOrder;
    }
}
