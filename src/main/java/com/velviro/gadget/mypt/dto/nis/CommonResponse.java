package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the inner NIS payloads ({"GetAlbums":{"code":...}}): the NIS result code such as
 * "NSSCS00001".
 */
public class CommonResponse {
    @SerializedName("code")
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
