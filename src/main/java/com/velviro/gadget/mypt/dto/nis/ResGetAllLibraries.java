package com.velviro.gadget.mypt.dto.nis;

import o0.c_2;

public class ResGetAllLibraries extends NisAPIResponse {
    /**
     * The annotation string "GetAllLibraries" starts with a capital G, unlike the field.
     */
    @c_2("GetAllLibraries")
    private GetAllLibraries getAllLibraries;

    public GetAllLibraries getGetAllLibraries() {
        return getAllLibraries;
    }

    public void setGetAllLibraries(GetAllLibraries getAllLibraries) {
        this.getAllLibraries = getAllLibraries;
    }
}
