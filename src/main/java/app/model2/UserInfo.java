/*
 * Holds a user's ID, screen name, locale, gold status, terms agreement and share token, built from
 * a parsed XML element or from preferences and saved back. The ID and share token go to the
 * application-wide store from MyptApplication.getPreferences(), and the rest go to the private
 * file named by name.
 */
package app.model2;

import android.content.Context;
import android.content.SharedPreferences;

import com.velviro.gadget.mypt.MyptApplication;

import org.xmlpull.v1.XmlPullParser;

public class UserInfo {

    private boolean agreedNewTerm;
    private String country;
    private boolean gold;
    private String language;
    private String screenName;
    private String shareToken;
    private String userId;

    public UserInfo(Context context, String name) {
        // Mode 0 is the value of Context.MODE_PRIVATE.
        SharedPreferences preferences = context.getSharedPreferences(name, 0);
        SharedPreferences globalPreferences = MyptApplication.getPreferences();
        // Read under userInfoFnUserId, a different key from the one AccountInfo uses for its user
        // ID in the same store, so the two do not overwrite each other.
        this.userId = globalPreferences.getString("userInfoFnUserId", null);
        this.screenName = preferences.getString("screenName", null);
        this.country = preferences.getString("country", null);
        this.language = preferences.getString("language", null);
        this.gold = preferences.getBoolean("isGold", false);
        this.agreedNewTerm = preferences.getBoolean("agreedNewTerm", false);
        this.shareToken = globalPreferences.getString("shareToken", null);
    }

    public UserInfo(XmlPullParser parser) {
        this.userId = parser.getAttributeValue(null, "userId");
        this.screenName = parser.getAttributeValue(null, "screenName");
        this.country = parser.getAttributeValue(null, "country");
        this.language = parser.getAttributeValue(null, "language");
        // Only the exact string true sets gold. A missing attribute gives null and so false, as
        // does TRUE.
        this.gold = "true".equals(parser.getAttributeValue(null, "goldFlg"));
        // Here the agreement flag is the string 1, not true; anything else, including a missing
        // attribute, yields false.
        this.agreedNewTerm = "1".equals(parser.getAttributeValue(null, "termsAgreeFlg"));
        this.shareToken = parser.getAttributeValue(null, "shareToken");
    }

    public String getCountry() {
        return this.country;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getScreenName() {
        return this.screenName;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getShareToken() {
        return this.shareToken;
    }

    public boolean isGold() {
        return this.gold;
    }

    public void save(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(name, 0);
        SharedPreferences.Editor globalEditor = MyptApplication.getPreferences().edit();
        SharedPreferences.Editor editor = preferences.edit();
        globalEditor.putString("userInfoFnUserId", this.userId);
        editor.putString("screenName", this.screenName);
        editor.putString("country", this.country);
        editor.putString("language", this.language);
        editor.putBoolean("isGold", this.gold);
        editor.putBoolean("agreedNewTerm", this.agreedNewTerm);
        globalEditor.putString("shareToken", this.shareToken);
        // The two applies are separate, so the named file and the application-wide store are
        // updated independently.
        editor.apply();
        globalEditor.apply();
    }
}
