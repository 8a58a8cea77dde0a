/*
 * Keeps a data string and a session token in a SharedPreferences file named after the account, so
 * each account name has its own pair; the no-argument constructor starts with both null.
 */
package app.model2;

import android.content.Context;
import android.content.SharedPreferences;

public class AuthSession {
    private String data;
    private String sessionToken;

    public AuthSession() {
    }

    public AuthSession(Context context, String accountName) {
        SharedPreferences prefs = context.getSharedPreferences(accountName, 0);
        this.data = prefs.getString("mData", null);
        this.sessionToken = prefs.getString("nisSessionToken", null);
    }

    public String getData() {
        return this.data;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void save(Context context, String accountName) {
        SharedPreferences.Editor e = context.getSharedPreferences(accountName, 0).edit();
        e.putString("mData", this.data);
        e.putString("nisSessionToken", this.sessionToken);
        // commit writes synchronously, so the values are stored by the time save returns.
        e.commit();
    }
}
