package com.velviro.gadget.mypt.dto.nis;

/**
 * アルバムの表紙設定変更のレスポンス
 */
public class UpdateCoverItem extends CommonResponse {

}
