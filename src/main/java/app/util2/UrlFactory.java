package app.util2;

import android.content.Context;
import android.net.Uri;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import app.model.ApiConstants;
import app.model2.OpenSessionInfo;
import app.model2.MediaItem;
import app.model2.MediaObject;
import net.ellazo.ApiUrls;

/**
 * Addresses of the XML API and of the web pages the app opens. The XML requests go to the
 * manage URL (uploads to the upload URL) that OpenSession returned, signed with the session
 * token: "?apiKey=…&neosSessToken=…&apiSig=md5(apiKey:apiSecret:token)".
 */
public class UrlFactory {


    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext.getApplicationContext();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String language() {
        return context != null ? context.getString(R.string.lang) : Locale.getDefault().getLanguage();
    }

    private static String signedQuery() {
        OpenSessionInfo openSession = DataCache.getOpenSession();
        String token = openSession == null ? null : openSession.getSessionToken();
        return "apiKey=" + encode(ApiConstants.API_KEY) + "&neosSessToken=" + encode(token)
                + "&apiSig=" + ApiUrls.signApiRequest(token);
    }

    private static String withQuery(String base, String query) {
        return base + (base.indexOf('?') < 0 ? "?" : "&") + query;
    }

    /**
     * A session URL from OpenSession (stored with "https://" forced), its host part replaced by the
     * mypt.server.url setting when that is set.
     */
    private static String sessionUrl(String url) {
        String server = System.getProperty("mypt.server.url");
        return server == null || url == null ? url : url.replaceFirst("^[a-zA-Z]+://[^/]+", server);
    }

    private static String manageUrl() {
        OpenSessionInfo openSession = DataCache.getOpenSession();
        String url = sessionUrl(openSession == null ? null : openSession.getManageUrl());
        return url != null ? url : ServerUrls.getBaseUrl() + "/api/manage";
    }

    /** Manage URL of the session for an XML request (the XML travels as the body). */
    public static URL getAuthenticatedUrl(String xml) throws MalformedURLException {
        return new URL(withQuery(manageUrl(), signedQuery()));
    }

    /** Upload URL of the session for an upload request. */
    public static URL getAlternateApiUrl(String xml) throws MalformedURLException {
        OpenSessionInfo openSession = DataCache.getOpenSession();
        String url = sessionUrl(openSession == null ? null : openSession.getUploadUrl());
        return new URL(withQuery(url != null ? url : ServerUrls.getBaseUrl() + "/api/upload", signedQuery()));
    }

    /** Turns the stored auth key into an auth token. */
    public static URL getRefreshTokenUrl(String authKey) throws MalformedURLException {
        return new URL(ServerUrls.getBaseUrl() + "/api/GetAuthToken?apiKey=" + encode(ApiConstants.API_KEY)
                + "&authKey=" + encode(authKey));
    }

    /** Opens a session (manage, upload and video URLs and the session token) with an auth token. */
    public static URL getAuthSessionUrl(String authToken) throws MalformedURLException {
        return new URL(ServerUrls.getBaseUrl() + "/api/OpenSession?apiKey=" + encode(ApiConstants.API_KEY)
                + "&authToken=" + encode(authToken) + "&apiSig=" + ApiUrls.signApiRequest(authToken));
    }

    /** Settings file of the share pad. */
    public static URL getMptPadXmlUrl() throws MalformedURLException {
        return new URL(ServerUrls.getBaseUrl() + "/conf/mptpad.xml");
    }

    /** Service state (maintenance) file. */
    public static URL getMaintenanceUrl() throws MalformedURLException {
        return new URL(ServerUrls.getBaseUrl() + "/conf/maintenance.xml");
    }

    /** Shortens a share URL (form post). */
    public static URL getShortUrl() throws MalformedURLException {
        return new URL(ServerUrls.getBaseUrl() + "/api/ShortUrl");
    }

    /** The thumbnail URL the list object holds at position. */
    public static URL getUrlAt(MediaObject item, int position) throws MalformedURLException {
        return new URL(item.getTags()[position]);
    }

    /** Image of the photo at position of an album, in the given image type. */
    public static URL getPhotoUrl(MediaItem album, int position, int size) throws MalformedURLException {
        return new URL(withQuery(manageUrl() + "/image", "albumId=" + encode(album.getKey())
                + "&index=" + position + "&size=" + size + "&" + signedQuery()));
    }

    /** State of the movie made from an album, on the video server of the session. */
    public static URL getVideoUrl(MediaItem album) throws MalformedURLException {
        OpenSessionInfo openSession = DataCache.getOpenSession();
        String url = sessionUrl(openSession == null ? null : openSession.getVideoServerUrl());
        return new URL(withQuery(url != null ? url : ServerUrls.getBaseUrl() + "/api/video",
                "key=" + encode(album.getKey()) + "&" + signedQuery()));
    }

    private static Uri page(String path, String country) {
        Uri.Builder builder = Uri.parse(ServerUrls.getBaseUrl() + path).buildUpon().appendQueryParameter("lang", language());
        if (country != null) {
            builder.appendQueryParameter("country", country);
        }
        return builder.build();
    }

    public static Uri getInfoUri(String country) {
        return page("/info/", country);
    }

    /** lang null: the language of the app. */
    public static Uri getPrivacyPolicyUri(String lang, String country) {
        return lang == null ? page("/privacy/", country) : Uri.parse(ServerUrls.getBaseUrl() + "/privacy/").buildUpon()
                .appendQueryParameter("lang", lang).appendQueryParameter("country", country).build();
    }

    public static Uri getTermsUri(String lang, String country) {
        return lang == null ? page("/terms/", country) : Uri.parse(ServerUrls.getBaseUrl() + "/terms/").buildUpon()
                .appendQueryParameter("lang", lang).appendQueryParameter("country", country).build();
    }

    public static Uri getCookieNoticeUri(String lang, String country) {
        return lang == null ? page("/cookie/", country) : Uri.parse(ServerUrls.getBaseUrl() + "/cookie/").buildUpon()
                .appendQueryParameter("lang", lang).appendQueryParameter("country", country).build();
    }

    public static Uri getEulaUri() {
        return page("/eula/", null);
    }

    /** Terms of the usage data the app sends when the user agrees. */
    public static Uri getFirebaseTermsUri() {
        return page("/usage-data/", null);
    }

    /** Account registration; withPlan opens the plan choice. */
    public static Uri getRegisterUri(boolean withPlan) {
        Uri uri = page("/register/", null);
        return withPlan ? uri.buildUpon().appendQueryParameter("plan", "1").build() : uri;
    }

    public static Uri getLoginUri() {
        return page("/login/", null);
    }

    public static Uri getIntegratedLandingUri() {
        return page("/landing/", null);
    }

    public static Uri getForgotPasswordUri() {
        return page("/password/", null);
    }

    /** The page where the user deletes the account. */
    public static Uri getDeleteAccountUri() {
        return page("/delete-account/", null);
    }
}
