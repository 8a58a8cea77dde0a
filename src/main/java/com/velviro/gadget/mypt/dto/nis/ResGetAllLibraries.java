/*
 * Wraps the GetAllLibraries payload read from the GetAllLibraries key; status and SystemError come
 * from the base class.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

public class ResGetAllLibraries extends NisAPIResponse {
    @SerializedName("GetAllLibraries")
    private GetAllLibraries getAllLibraries;

    public GetAllLibraries getGetAllLibraries() {
        return getAllLibraries;
    }

    public void setGetAllLibraries(GetAllLibraries getAllLibraries) {
        this.getAllLibraries = getAllLibraries;
    }
}
