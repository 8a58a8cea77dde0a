package com.velviro.gadget.mypt.dto.nis;

/**
 * アイテムコメント変更レスポンス
 */
public class UpdateComment extends CommonResponse {

}
