/*
 * Keeps the soft token enable flag and a status code in SharedPreferences. The constructor loads
 * both, the setters change only the in-memory copy, and update writes both back. The error and
 * fault codes live only in memory and are never stored.
 */
package com.velviro.gadget.mypt.dto.ga;

import android.content.SharedPreferences;

/**
 * ソフトウェアトークン機能使用有無 dto
 */
public class GetCheckSoftTokenEnable {
    private static final String PREFERENCE_KEY_GET_CHECK_SOFT_TOKEN_ENABLE = "getCheckSoftTokenEnable";
    private static final String PREFERENCE_KEY_STATUS_CODE = "statusCode";

    private int statusCode;
    private String errorCode;
    private String faultCode;

    private String softTokenEnableFlg;

    public GetCheckSoftTokenEnable(SharedPreferences preferences) {
        // When nothing is stored, the flag reads as "1" and the status code as 1, so a fresh
        // install sees those values.
        softTokenEnableFlg = preferences.getString(PREFERENCE_KEY_GET_CHECK_SOFT_TOKEN_ENABLE, "1");
        statusCode = preferences.getInt(PREFERENCE_KEY_STATUS_CODE, 1);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getFaultCode() {
        return faultCode;
    }

    public String getSoftTokenEnableFlg() {
        return softTokenEnableFlg;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setFaultCode(String faultCode) {
        this.faultCode = faultCode;
    }

    public void setSoftTokenEnableFlg(String softTokenEnableFlg) {
        this.softTokenEnableFlg = softTokenEnableFlg;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void update(SharedPreferences preferences) {
        // commit writes synchronously, so the values are on disk when update returns. The key
        // statusCode is also written by GetRefreshMdata and GetProfile, so if they share one
        // preferences file the last writer wins.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFERENCE_KEY_GET_CHECK_SOFT_TOKEN_ENABLE, softTokenEnableFlg);
        editor.putInt(PREFERENCE_KEY_STATUS_CODE, statusCode);
        editor.commit();
    }
}
