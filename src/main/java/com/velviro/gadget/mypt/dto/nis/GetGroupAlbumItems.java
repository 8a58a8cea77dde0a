package com.velviro.gadget.mypt.dto.nis;

/**
 * GetGroupAlbumItems payload: one page of the items of a group.
 */
public class GetGroupAlbumItems extends ItemsCommonResponse {
}
