/*
 * Caches the user's profile in SharedPreferences. The constructor loads the nickname, language,
 * country, account type, terms agreement flag and item deletion flag from the preferences it is
 * given, but it loads the user ID from the application-wide preferences returned by
 * MyptApplication.getPreferences(). update writes those values back to the same two stores, plus
 * the status, error and fault codes. Mail address, time zone and storage capacity are held only in
 * memory.
 */
package com.velviro.gadget.mypt.dto.ga;

import android.content.SharedPreferences;

import com.velviro.gadget.mypt.MyptApplication;

public class GetProfile {
    private static final String PREFERENCE_KEY_ERROR_CODE = "errorCode";
    /**
     * Used only with MyptApplication.getPreferences(), never with the preferences passed to the
     * constructor or to update.
     */
    private static final String PREFERENCE_KEY_FN_USER_ID = "ProfilefnUserId";
    private static final String PREFERENCE_KEY_NICKNAME = "nickname";
    private static final String PREFERENCE_KEY_LANGUAGE = "language";
    private static final String PREFERENCE_KEY_COUNTRY = "country";
    private static final String PREFERENCE_KEY_ACCOUNT_TYPE = "accountType";
    private static final String PREFERENCE_KEY_TERMS_AGREE_FLG = "termsAgreeFlg";
    /**
     * Same key name that GetMemberInfo uses, so if both are given the same preferences they read
     * and overwrite one shared flag.
     */
    private static final String PREFERENCE_KEY_ITEM_DEL_FLG = "itemDelFlg";
    /**
     * The status, error and fault code keys are written by update but not read by the constructor,
     * so a new instance starts with 0 and null for these.
     */
    private static final String PREFERENCE_KEY_STATUS_CODE = "statusCode";
    private static final String PREFERENCE_KEY_TERMS_FAULT_CODE = "faultCode";

    private String fnUserId;
    private String nickname;
    private String mailAddress;
    private String country;
    private String language;
    private String timeZone;

    private String storageCapacity;
    private int accountType;
    private String termsAgreeFlg;
    private String itemDelFlg;

    private int statusCode;
    private String errorCode;
    private String faultCode;

    public GetProfile(SharedPreferences preferences) {
        fnUserId = MyptApplication.getPreferences().getString(PREFERENCE_KEY_FN_USER_ID, null);
        nickname = preferences.getString(PREFERENCE_KEY_NICKNAME, null);
        language = preferences.getString(PREFERENCE_KEY_LANGUAGE, null);
        country = preferences.getString(PREFERENCE_KEY_COUNTRY, null);
        // Missing values load as null for the strings, 0 for the account type and "0" for the
        // terms flag.
        accountType = preferences.getInt(PREFERENCE_KEY_ACCOUNT_TYPE, 0);
        termsAgreeFlg = preferences.getString(PREFERENCE_KEY_TERMS_AGREE_FLG, "0");
        itemDelFlg = preferences.getString(PREFERENCE_KEY_ITEM_DEL_FLG, null);


    }

    public int getAccountType() {
        return accountType;
    }

    public String getCountry() {
        return country;
    }

    public String getFnUserId() {
        return fnUserId;
    }

    public String getItemDelFlg() {
        return itemDelFlg;
    }

    public String getLanguage() {
        return language;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public String getNickname() {
        return nickname;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStorageCapacity() {
        return storageCapacity;
    }

    public String getTermsAgreeFlg() {
        return termsAgreeFlg;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setFnUserId(String fnUserId) {
        this.fnUserId = fnUserId;
    }

    public void setItemDelFlg(String itemDelFlg) {
        this.itemDelFlg = itemDelFlg;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setStorageCapacity(String storageCapacity) {
        this.storageCapacity = storageCapacity;
    }

    public void setTermsAgreeFlg(String termsAgreeFlg) {
        this.termsAgreeFlg = termsAgreeFlg;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void update(SharedPreferences preferences) {
        // Two editors are needed because the user ID lives in a different preferences store, and
        // each is applied separately, so the two writes do not land as one atomic step.
        SharedPreferences.Editor editor = preferences.edit();
        SharedPreferences.Editor preferenceUserId = MyptApplication.getPreferences().edit();
        preferenceUserId.putString(PREFERENCE_KEY_FN_USER_ID, fnUserId);
        editor.putString(PREFERENCE_KEY_NICKNAME, nickname);
        editor.putString(PREFERENCE_KEY_LANGUAGE, language);
        editor.putString(PREFERENCE_KEY_COUNTRY, country);
        editor.putInt(PREFERENCE_KEY_ACCOUNT_TYPE, accountType);
        editor.putString(PREFERENCE_KEY_TERMS_AGREE_FLG, termsAgreeFlg);
        editor.putString(PREFERENCE_KEY_ITEM_DEL_FLG, itemDelFlg);
        editor.putInt(PREFERENCE_KEY_STATUS_CODE, statusCode);
        editor.putString(PREFERENCE_KEY_ERROR_CODE, errorCode);
        editor.putString(PREFERENCE_KEY_TERMS_FAULT_CODE, faultCode);

        // apply updates the in-memory preferences at once and writes to disk in the background,
        // unlike the commit calls elsewhere, so update returns before the data is on disk.
        editor.apply();
        preferenceUserId.apply();
    }
}
