package com.velviro.gadget.mypt.dto.nis;

import selection.AlbumSelector;

/**
 * A Library that also carries the ItemGroupKey passed to its constructor. No setter exists, so the
 * key is fixed for the object's life.
 */
public class LibraryForSelectAlbum extends Library {

    private AlbumSelector.ItemGroupKey selectAlbumOption;

    public LibraryForSelectAlbum(AlbumSelector.ItemGroupKey itemGroupKey){
        selectAlbumOption = itemGroupKey;
    }

    public AlbumSelector.ItemGroupKey getSelectAlbumOption() {
        return selectAlbumOption;
    }
}
