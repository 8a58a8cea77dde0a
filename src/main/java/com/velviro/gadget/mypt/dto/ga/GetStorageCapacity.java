/*
 * Response adding two integer storage capacity values to the shared status and fault codes; both
 * read 0 until they are set.
 */
package com.velviro.gadget.mypt.dto.ga;

public class GetStorageCapacity extends CommonResponse {
    private int storageCapacity0;
    private int storageCapacity2;

    public int getStorageCapacity0() {
        return storageCapacity0;
    }

    public int getStorageCapacity2() {
        return storageCapacity2;
    }

    public void setStorageCapacity0(int storageCapacity0) {
        this.storageCapacity0 = storageCapacity0;
    }

    public void setStorageCapacity2(int storageCapacity2) {
        this.storageCapacity2 = storageCapacity2;
    }
}
