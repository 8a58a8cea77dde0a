package com.velviro.gadget.mypt.dto.nis;

/**
 * ライブラリ並び替え結果のDTO。内容は保持しない。
 */
public class ChangeLibraryOrder extends CommonResponse {
}
