/*
 * Builds endpoint URLs on the configured base URL under "/conf/api/" or "/api/". Requests are
 * signed with Digests.md5 of the API key, the secret and the auth token, joined by colons.
 */
package net.ellazo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import app.model.ApiConstants;
import app.util2.Digests;
import app.util2.ServerUrls;

public class ApiUrls {

    public static String signApiRequest(final String authToken) {
        return Digests.md5(String.format(Locale.US, "%s:%s:%s", ApiConstants.API_KEY, ApiConstants.apiSecret, authToken));
    }

    public static URL getConfUrl(final String name) throws MalformedURLException {
        return new URL(ServerUrls.getBaseUrl() + "/conf/api/" + name);
    }

    public static URL getApiUrl(final String name) throws MalformedURLException {
        return new URL(ServerUrls.getBaseUrl() + "/api/" + name);
    }
}
