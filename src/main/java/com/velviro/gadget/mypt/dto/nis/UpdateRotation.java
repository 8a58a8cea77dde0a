package com.velviro.gadget.mypt.dto.nis;

/**
 * アイテムの回転設定のレスポンス
 */
public class UpdateRotation extends ItemStatusCommonResponse {

}
