/*
 * Extends Library with an ApiResult.ItemGroupKey fixed at construction. There is no setter, so the
 * key cannot change afterwards.
 */
package com.velviro.gadget.mypt.dto.nis;

import app.model.ApiResult;

public class LibraryForSelectAlbum extends Library {

    private ApiResult.ItemGroupKey selectAlbumOption;

    public LibraryForSelectAlbum(ApiResult.ItemGroupKey itemGroupKey){
        selectAlbumOption = itemGroupKey;
    }

    public ApiResult.ItemGroupKey getSelectAlbumOption() {
        return selectAlbumOption;
    }
}
