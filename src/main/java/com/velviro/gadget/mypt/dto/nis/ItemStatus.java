package com.velviro.gadget.mypt.dto.nis;

import o0.c_2;

public class ItemStatus {
    @c_2("itemId")
    private String itemId;
    /**
     * The annotation string is "returnValue", not "value". This field is read by getValue.
     */
    @c_2("returnValue")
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
