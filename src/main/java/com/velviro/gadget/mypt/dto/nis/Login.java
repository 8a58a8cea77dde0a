/*
 * Holds a login's type and token on top of the CommonResponse fields. Neither field has
 * @SerializedName, so Gson matches them by field name.
 */
package com.velviro.gadget.mypt.dto.nis;

public class Login extends CommonResponse {
    private String loginType;
    private String tokenId;

    public String getLoginType() {
        return loginType;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }
}
