/*
 * Carries a list of libraries and a separate count, each bound to its JSON key and returned
 * exactly as stored.
 */
package com.velviro.gadget.mypt.dto.nis;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class GetAllLibraries extends CommonResponse {
    @SerializedName("library")
    private List<Library> library; // ライブラリリスト
    @SerializedName("libraryCount")
    private int libraryCount; // ライブラリリスト数

    public List<Library> getLibrary() {
        return library;
    }

    public int getLibraryCount() {
        return libraryCount;
    }

    public void setLibrary(List<Library> library) {
        this.library = library;
    }

    public void setLibraryCount(int libraryCount) {
        this.libraryCount = libraryCount;
    }
}
