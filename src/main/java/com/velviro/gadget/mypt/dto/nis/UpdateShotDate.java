package com.velviro.gadget.mypt.dto.nis;

/**
 * アイテムの撮影日付変更のレスポンス
 */
public class UpdateShotDate extends CommonResponse {

}
