/*
 * Holds the login state: email and auth token are read from and written to the store returned by
 * MyptApplication.getPreferences(), while the already-logged-in flag lives in the
 * SharedPreferences passed by the caller. Callers load through the constructor, change fields with
 * the setters, then call save to persist them; the setters alone write nothing.
 */
package app.model2;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velviro.gadget.mypt.MyptApplication;

public class AuthPreferences {
    private boolean alreadyLoggedIn;
    private String authToken;
    private String email;

    public AuthPreferences(SharedPreferences appPrefs) {
        SharedPreferences myptPrefs = MyptApplication.getPreferences();
        this.email = myptPrefs.getString("accountInfoEmail", null);
        this.authToken = myptPrefs.getString("authToken", null);
        this.alreadyLoggedIn = appPrefs.getBoolean("alreadyLoggedIn", false);
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public String getEmail() {
        return this.email;
    }

    public boolean isAlreadyLoggedIn() {
        return this.alreadyLoggedIn;
    }

    public boolean hasCredentials() {
        // True only when both values are non-empty; for example, a set email with a null or ""
        // token gives false.
        return (TextUtils.isEmpty(this.email) || TextUtils.isEmpty(this.authToken)) ? false : true;
    }

    public void setAlreadyLoggedIn(boolean alreadyLoggedIn) {
        this.alreadyLoggedIn = alreadyLoggedIn;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Two editors are needed because the values span two stores; apply writes each in the
     * background, and the two writes are independent of each other.
     */
    public void save(SharedPreferences prefs) {
        SharedPreferences.Editor e = prefs.edit();
        SharedPreferences myptPreferences = MyptApplication.getPreferences();
        SharedPreferences.Editor myPrefs = myptPreferences.edit();
        myPrefs.putString("accountInfoEmail",this.email);
        myPrefs.putString("authToken",this.authToken);
        e.putBoolean("alreadyLoggedIn", this.alreadyLoggedIn);
        e.apply();
        myPrefs.apply();
    }
}
