/*
 * Keeps an mData string and a status code in SharedPreferences. The constructor loads them, the
 * setters change only the in-memory copy, and update writes both with commit. Error and fault
 * codes are held in memory only.
 */
package com.velviro.gadget.mypt.dto.ga;

import android.content.SharedPreferences;

/**
 * mData保存 dto
 */
public class GetRefreshMdata {
    private static final String PREFERENCE_KEY_M_DATA = "mData";
    private static final String PREFERENCE_KEY_STATUS_CODE = "statusCode";

    private int statusCode;
    private String errorCode;
    private String faultCode;

    private String mdata;

    public GetRefreshMdata(SharedPreferences preferences) {
        // A missing mData loads as null and a missing status code loads as 1.
        mdata = preferences.getString(PREFERENCE_KEY_M_DATA, null);
        statusCode = preferences.getInt(PREFERENCE_KEY_STATUS_CODE, 1);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getFaultCode() {
        return faultCode;
    }

    public String getMData() {
        return mdata;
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

    public void setMData(String mdata) {
        this.mdata = mdata;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void update(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        // A null mdata makes putString remove the key, so the next load yields null again; the
        // statusCode key is shared with the other preference-backed classes.
        editor.putString(PREFERENCE_KEY_M_DATA, mdata);
        editor.putInt(PREFERENCE_KEY_STATUS_CODE, statusCode);
        editor.commit();
    }
}
