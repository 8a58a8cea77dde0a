/*
 * Holds total and used storage as doubles parsed from JSON. It exposes them as whole numbers and
 * derives a usage percentage through ValueFormatter.
 */
package com.velviro.gadget.mypt.dto.nis;

import app.util2.ValueFormatter;

import com.google.gson.annotations.SerializedName;

public class GetUserCapacity extends CommonResponse {
    @SerializedName("entireStorage")
    private double entireStorage; // 総ストレージ容量
    @SerializedName("usedStorage")
    private double usedStorage; // 使用済みストレージ容量

    /**
     * The cast truncates toward zero, so 1536.9 becomes 1536.
     */
    public long getEntryStorage() {
        return (long) entireStorage;
    }

    public long getUsedStorage() {
        return (long) usedStorage;
    }

    public int getUsedStoragePercentage() {
        // Works on the unrounded doubles, not on the truncated getter values.
        return ValueFormatter.percentOf(usedStorage, entireStorage);
    }

    public void setEntryStorage(long entireStorage) {
        this.entireStorage = entireStorage;
    }

    public void setUsedStorage(long usedStorage) {
        this.usedStorage = usedStorage;
    }
}
