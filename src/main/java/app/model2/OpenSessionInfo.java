/*
 * Holds a session token and server URLs, built either from a parsed XML element's attributes or
 * from stored preferences, and saved back to preferences. The token lives in the application-wide
 * store from MyptApplication.getPreferences(), and the URLs live in the private file named by
 * name.
 */
package app.model2;

import android.content.Context;
import android.content.SharedPreferences;

import com.velviro.gadget.mypt.MyptApplication;

import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class OpenSessionInfo {

    private static final Pattern httpPattern = Pattern.compile("http://");

    private String manageUrl;
    private String sessionToken;
    private String shareUrl;
    private String uploadUrl;
    private String videoServerUrl;

    public OpenSessionInfo(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.sessionToken = MyptApplication.getPreferences().getString("sessionToken", null);
        this.manageUrl = preferences.getString("manageUrl", null);
        this.videoServerUrl = preferences.getString("videoServerUrl", null);
        this.uploadUrl = preferences.getString("uploadUrl", null);
        this.shareUrl = preferences.getString("shareUrl", null);
    }

    public OpenSessionInfo(XmlPullParser parser) {
        this.sessionToken = parser.getAttributeValue(null, "neosSessToken");
        this.manageUrl = httpPattern.matcher(parser.getAttributeValue(null, "neosManageUrl")).replaceFirst("https://");
        // The video server and share URLs are stored as given, without the https rewrite.
        this.videoServerUrl = parser.getAttributeValue(null, "neosVideoServerUrl");
        this.uploadUrl = httpPattern.matcher(parser.getAttributeValue(null, "neosUploadUrl")).replaceFirst("https://");
        this.shareUrl = parser.getAttributeValue(null, "shareMpfUrl");
    }

    public String getManageUrl() {
        return manageUrl;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getVideoServerUrl() {
        return videoServerUrl;
    }

    /**
     * The two editors are applied separately, so the token and the URLs are written independently.
     */
    public void save(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor globalEditor = MyptApplication.getPreferences().edit();
        SharedPreferences.Editor editor = preferences.edit();
        globalEditor.putString("sessionToken", this.sessionToken);
        editor.putString("manageUrl", this.manageUrl);
        editor.putString("videoServerUrl", this.videoServerUrl);
        editor.putString("uploadUrl", this.uploadUrl);
        editor.putString("shareUrl", this.shareUrl);
        editor.apply();
        globalEditor.apply();
    }
}
