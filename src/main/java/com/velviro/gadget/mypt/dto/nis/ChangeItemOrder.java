package com.velviro.gadget.mypt.dto.nis;

/**
 * アイテム並び替え結果のDTO。内容は保持しない。
 */
public class ChangeItemOrder extends CommonResponse {
}
