package com.velviro.gadget.mypt.dto.nis;

/**
 * システムエラーのレスポンスクラス
 */
public class SystemError extends CommonResponse {

}
