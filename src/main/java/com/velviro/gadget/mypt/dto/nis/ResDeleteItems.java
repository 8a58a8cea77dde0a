package com.velviro.gadget.mypt.dto.nis;

import o0.c_2;

/**
 * Holds the DeleteItems result under "DeleteItems". It is null until set.
 */
public class ResDeleteItems extends NisAPIResponse {
    @c_2("DeleteItems")
    private DeleteItems deleteItems;

    public DeleteItems getDeleteItems() {
        return deleteItems;
    }

    public void setDeleteItems(DeleteItems deleteItems) {
        this.deleteItems = deleteItems;
    }

}
