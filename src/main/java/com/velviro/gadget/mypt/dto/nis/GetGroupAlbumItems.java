package com.velviro.gadget.mypt.dto.nis;

/**
 * GetGroupAlbumItems payload: one page of the items of a group and their total count, as GetAllItems.
 */
public class GetGroupAlbumItems extends GetAllItems {
}
