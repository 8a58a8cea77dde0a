/*
 * Carries the root libraries, their count and a sort order, each bound to its JSON key. Every
 * value is returned as stored, with no flattening or check between the count and the list.
 */
package com.velviro.gadget.mypt.dto.nis;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class GetRootLibrary extends CommonResponse {
    @SerializedName("library")
    private List<Library> rootLibraryList; // ライブラリリスト
    @SerializedName("libraryCount")
    private int libraryCount; // ライブラリリスト数
    @SerializedName("sortOrder")
    private String sortOrder;

    public int getLibraryCount() {
        return libraryCount;
    }

    /**
     * Returns the stored list itself, which is null when the response had no "library" key.
     */
    public List<Library> getRootLibraryList() {
        return rootLibraryList;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * The count is stored as given and never compared with the list's size.
     */
    public void setLibraryCount(int count) {
        this.libraryCount = count;
    }

    public void setRootLibraryList(List<Library> rootLibraryList) {
        this.rootLibraryList = rootLibraryList;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }
}
