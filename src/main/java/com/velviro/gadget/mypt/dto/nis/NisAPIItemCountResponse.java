/*
 * Adds an existence flag, an item count and an item id to the base status response, for the
 * item-listing responses that extend it.
 */
package com.velviro.gadget.mypt.dto.nis;

public class NisAPIItemCountResponse extends NisAPIResponse {
    private boolean existItemFlg;
    private int itemCount;
    private String itemId;

    /**
     * Returns false when the flag was never set, the same as a reported false.
     */
    public boolean checkExistItem() {
        return this.existItemFlg;
    }

    public int getItemCount() {
        return itemCount;
    }

    public String getItemId() {
        return itemId;
    }

    public void setExistItemFlg(boolean existItemFlg) {
        this.existItemFlg = existItemFlg;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
