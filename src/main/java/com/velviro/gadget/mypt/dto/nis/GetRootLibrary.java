package com.velviro.gadget.mypt.dto.nis;

import java.util.List;

import json.JsonName;

public class GetRootLibrary extends CommonResponse {
    @JsonName("library")
    private List<Library> rootLibraryList; // ライブラリリスト
    @JsonName("libraryCount")
    private int libraryCount; // ライブラリリスト数
    @JsonName("sortOrder")
    private String sortOrder;

    public int getLibraryCount() {
        return libraryCount;
    }

    /**
     * Returned as stored, so it can be null. libraryCount is read separately and is not computed
     * from this list.
     */
    public List<Library> getRootLibraryList() {
        return rootLibraryList;
    }

    public String getSortOrder() {
        return sortOrder;
    }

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
