package com.velviro.gadget.mypt.dto.nis;

/**
 * アルバム内の初期表示ソート変更のレスポンス
 */
public class UpdateDefaultItemSort extends CommonResponse {

}
