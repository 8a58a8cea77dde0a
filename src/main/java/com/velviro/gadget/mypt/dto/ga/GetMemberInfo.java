/*
 * Holds member account details filled in through setters, on top of the shared status and fault
 * codes. Only the item deletion flag is tied to SharedPreferences: the constructor loads it,
 * update saves it, and getItemDelFlg falls back to "0" when it is unset. Every other field starts
 * at null or 0 and exists only in memory.
 */
package com.velviro.gadget.mypt.dto.ga;

import android.content.SharedPreferences;

public class GetMemberInfo extends CommonResponse{
    private static final String PREFERENCE_KEY_ITEM_DEL_FLG = "itemDelFlg";

    private String fnUserId;
    private String nickname;
    private String mailAddress;
    private String country;
    private String language;
    private String timeZone;

    private int storageUpdateFlg;
    private String storageCapacity;
    private int accountType;
    private int termsAgreeFlg;
    private String registDate;

    /**
     * May be null when nothing was stored or when null was set; read it through getItemDelFlg to
     * get the fallback.
     */
    private String itemDelFlg;
    private String encryptFnUserId;

    /**
     * Fallback value that getItemDelFlg returns when itemDelFlg is null.
     */
    final static private String existItem = "0";

    /**
     * Restores only itemDelFlg; a missing key leaves the field null rather than "0".
     */
    public GetMemberInfo(SharedPreferences preferences) {
        itemDelFlg = preferences.getString(PREFERENCE_KEY_ITEM_DEL_FLG, null);
    }

    public int getAccountType() {
        return accountType;
    }

    public String getCountry() {
        return country;
    }

    public String getEncryptFnUserId() {
        return encryptFnUserId;
    }

    public String getFnUserId() {
        return fnUserId;
    }

    public String getItemDelFlg() {
        // Never returns null, because a null field yields existItem, so callers cannot tell a
        // stored "0" from no stored value.
        return (null != itemDelFlg) ? itemDelFlg : existItem;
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

    public String getRegistDate() {
        return registDate;
    }

    public String getStorageCapacity() {
        return storageCapacity;
    }

    public int getStorageUpdateFlg() {
        return storageUpdateFlg;
    }

    public int getTermsAgreeFlg() {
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

    public void setEncryptFnUserId(String encryptFnUserId) {
        this.encryptFnUserId = encryptFnUserId;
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

    public void setRegistDate(String registDate) {
        this.registDate = registDate;
    }

    public void setStorageCapacity(String storageCapacity) {
        this.storageCapacity = storageCapacity;
    }

    public void setStorageUpdateFlg(int storageUpdateFlg) {
        this.storageUpdateFlg = storageUpdateFlg;
    }

    public void setTermsAgreeFlg(int termsAgreeFlg) {
        this.termsAgreeFlg = termsAgreeFlg;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void update(SharedPreferences preferences) {
        // Stores the raw field, not the fallback. A null value passed to putString removes the
        // key, so the next constructor reads null again. commit blocks until the write finishes.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFERENCE_KEY_ITEM_DEL_FLG, this.itemDelFlg);
        editor.commit();
    }
}
