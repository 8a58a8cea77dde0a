package app.util2;

import com.velviro.gadget.mypt.datastore.DataCache;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;

import app.model2.AuthSession;
import okhttp3.Request;

/**
 * Builders for the service requests. The session token of the JSON API travels as the cookie
 * "tokenId"; requests made with HttpURLConnection get it from the default CookieHandler that
 * prepare() fills.
 */
public class HttpRequestBuilder {

    static final String SESSION_COOKIE = "tokenId";

    private static String sessionToken() {
        AuthSession session = DataCache.getNisSession();
        return session == null ? null : session.getSessionToken();
    }

    /**
     * A request builder that carries the session cookie when a session is open.
     */
    public static Request.Builder newBuilder() {
        Request.Builder builder = new Request.Builder();
        String token = sessionToken();
        if (token != null) {
            builder.header("Cookie", SESSION_COOKIE + "=" + token);
        }
        return builder;
    }

    public static Request.Builder builder() {
        return newBuilder();
    }

    public static Request.Builder newRequestBuilder() {
        return newBuilder();
    }

    /**
     * Puts the session cookie into the default CookieHandler (installed here when there is none),
     * for the HttpURLConnection requests that follow.
     */
    public static synchronized void prepare() {
        CookieHandler handler = CookieHandler.getDefault();
        if (!(handler instanceof CookieManager)) {
            handler = new CookieManager();
            CookieHandler.setDefault(handler);
        }
        String token = sessionToken();
        if (token != null) {
            HttpCookie cookie = new HttpCookie(SESSION_COOKIE, token);
            cookie.setPath("/");
            cookie.setVersion(0);
            ((CookieManager) handler).getCookieStore().add(URI.create(ServerUrls.getBaseUrl()), cookie);
        }
    }
}
