package com.velviro.gadget.mypt.dto.nis;

/**
 * アイテム削除結果のDTO。内容は保持しない。
 */
public class DeleteItems extends CommonResponse {
}
