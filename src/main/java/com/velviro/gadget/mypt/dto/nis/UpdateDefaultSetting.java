package com.velviro.gadget.mypt.dto.nis;

/**
 * アルバムの初期表示の設定変更のレスポンス
 */
public class UpdateDefaultSetting extends CommonResponse {

}
