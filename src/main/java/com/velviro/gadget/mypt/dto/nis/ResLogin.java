/*
 * Holds the login result; lacking SerializedName, Gson by default reads it from JSON key Login.
 */
package com.velviro.gadget.mypt.dto.nis;

/**
 * ログインのレスポンスクラス
 */
public class ResLogin extends NisAPIResponse {

    private Login Login;

    public Login getLogin() {
        return Login;
    }

    public void setLogin(Login Login) {
        this.Login = Login;
    }

}
